/*
 * Checks `BattleMap` on its own, with no view. Cells are 24 pixels, and `tileAt` takes pixel
 * coordinates. Its last argument picks the unit layer (true) or the terrain layer (false). Off-map
 * pixels read `BLOCKED` in terrain and `FREE` in units. The static `destinations` and
 * `spriteRanges` tables are shared by every map loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map's rules: its cells, off the map, and the view's scrolling inside it.
 */
public class MapTest {

	/**
	 * The map is built with a null owner, so the tests only exercise loading and cell rules.
	 */
	private final BattleMap map = new BattleMap(null);

	@Test
	public void cellsHoldTerrainAndUnitsAndOffTheMapIsBlockedAndEmpty() {
		map.loadMap(0);
		// Map 0 is 14 by 16 cells of 24 pixels each.
		assertEquals(14 * 24, map.mapWidth);
		assertEquals(16 * 24, map.mapHeight);
		assertEquals(7, map.tileAt(0, 0, false));
		// Pixel (167, 23) is the last pixel of cell (6, 0).
		assertEquals(1, map.tileAt(6 * 24 + 23, 23, false));
		assertEquals(BattleMap.FREE, map.tileAt(50, 50, true));
		assertEquals(BattleMap.BLOCKED, map.tileAt(-1, 50, false));
		assertEquals(BattleMap.BLOCKED, map.tileAt(50, map.mapHeight, false));
		assertEquals(BattleMap.FREE, map.tileAt(map.mapWidth, 50, true));

		// Pixel (50, 50) is cell (2, 2), and (48, 71) also falls in cell (2, 2).
		map.replaceCell(50, 50, BattleMap.FREE, (byte) -1, true);
		assertEquals(-1, map.tileAt(48, 71, true));
		// The cell now holds -1, not the expected old value 3, so nothing is replaced.
		map.replaceCell(50, 50, (byte) 3, (byte) -10, true);
		assertEquals(-1, map.tileAt(50, 50, true));
		// An off-map pixel must be ignored without throwing.
		map.replaceCell(-5, 50, BattleMap.FREE, (byte) -1, true);
	}

	@Test
	public void loadingAMapCopiesItsSpritesWithRoomForSummonsAndEnablesTowns() {
		// a new game knows only 战神村
		assertEquals("[1, 262144, 524288, 786432]", java.util.Arrays.toString(BattleMap.destinations));
		BattleMap.destinations[0] = 0;
		// Loading map 15 leaves the cleared entry off, while loading map 0 enables it again.
		map.loadMap(15);
		assertEquals(0, BattleMap.destinations[0]);
		map.loadMap(0);
		assertEquals(1, BattleMap.destinations[0]);
		int count = BattleMap.spriteRanges[1][1] - BattleMap.spriteRanges[1][0];
		// `spriteData` has six ints per unit, plus 12 spare ints that hold two more six-int
		// records.
		assertEquals(count * 6 + 12, map.spriteData.length);
		assertEquals(53, map.spriteData[0]);
	}

	@Test
	public void theViewScrollsTowardTheActionAndStaysInsideTheMap() {
		map.loadMap(0);
		// `handleAction` scrolls by the given distance in the given direction. The scroll is
		// clamped to 0 and to the map size less the 176 by 208 screen.
		map.handleAction(20, javax.microedition.lcdui.Canvas.RIGHT);
		map.handleAction(30, javax.microedition.lcdui.Canvas.DOWN);
		assertEquals(20, map.scrollX);
		assertEquals(30, map.scrollY);
		map.handleAction(400, javax.microedition.lcdui.Canvas.RIGHT);
		map.handleAction(400, javax.microedition.lcdui.Canvas.DOWN);
		assertEquals(map.mapWidth - 176, map.scrollX);
		assertEquals(map.mapHeight - 208, map.scrollY);
		map.handleAction(400, javax.microedition.lcdui.Canvas.LEFT);
		map.handleAction(400, javax.microedition.lcdui.Canvas.UP);
		assertEquals(0, map.scrollX);
		assertEquals(0, map.scrollY);
	}

	@Test
	public void everyMapFillsTheScreenAndItsUnitsStandOnOpenGround() {
		for (int id = 0; id < BattleMap.mapNames.length; id++) {
			map.loadMap(id);
			assertTrue(BattleMap.mapNames[id], map.mapWidth >= 9 * 24 && map.mapHeight >= 9 * 24);
			int units = BattleMap.spriteRanges[1][id + 1] - BattleMap.spriteRanges[1][id];
			// The loop also bounds each map at 50 units. Record fields 1 and 2 give a unit's cell,
			// which must be below `BLOCKED` in terrain.
			assertTrue(units <= 50);
			for (int i = 0; i < units; i++) {
				assertTrue(BattleMap.mapNames[id] + " unit " + i,
						map.tileAt(map.spriteData[i * 6 + 1] * 24, map.spriteData[i * 6 + 2] * 24,
								false) < BattleMap.BLOCKED);
			}
		}
		// the summoner of map 14 calls its summons to (19, 0) and (20, 2)
		map.loadMap(14);
		assertTrue(map.tileAt(19 * 24, 0, false) < BattleMap.BLOCKED);
		assertTrue(map.tileAt(20 * 24, 2 * 24, false) < BattleMap.BLOCKED);
	}
}
