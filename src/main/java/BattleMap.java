import app.engine.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world's maps, and the layer that draws the current one: 24x24 tiles of the cell image,
 * chosen by terrain, in the 176x175 area above the hotbar.
 */
public class BattleMap extends Sprite {

	/** Terrain from this value on blocks the way; off the map reads as blocked. */
	public static final byte BLOCKED = 7;

	/** A cell no unit stands on. */
	public static final byte FREE = -10;

	public static final String[] mapNames = { "战神村", "黑色荒地", "荒野小径", "幽暗山道",
			"北郡", "耳语丛林", "雷霆部落", "落日平原", "花果镇", "飞云谷", "风蚀峡谷",
			"热风沙漠", "黑铁要塞", "冰封雪原", "北极之地", "训练场" };

	/** Which of the two songs each map plays; music plays on maps whose id is a multiple of 4. */
	public static final int[] songIndex = { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 };

	/**
	 * Passages between maps, {mapA, mapB, posA, posB} with pos = tileX << 16 | tileY; the rows
	 * for map m sit at index m / 2 or later.
	 */
	public static final int[][] exits = { { 0, 1, 6 << 16, 6 << 16 | 17 },
			{ 1, 2, 6 << 16, 6 << 16 | 15 }, { 2, 3, 6 << 16, 6 << 16 | 15 },
			{ 3, 4, 6 << 16, 6 << 16 | 13 }, { 4, 5, 6 << 16, 6 << 16 | 17 },
			{ 5, 6, 6 << 16, 6 << 16 | 15 }, { 6, 7, 6 << 16, 6 << 16 | 15 },
			{ 7, 8, 6 << 16, 6 << 16 | 13 }, { 8, 9, 6 << 16, 6 << 16 | 15 },
			{ 9, 10, 6 << 16, 6 << 16 | 15 }, { 10, 11, 6 << 16, 6 << 16 | 17 },
			{ 11, 12, 6 << 16, 6 << 16 | 13 }, { 12, 13, 6 << 16, 6 << 16 | 15 },
			{ 13, 14, 6 << 16, 6 << 16 | 11 } };

	/** The four towns, mapId << 16 | enabled; saved with the game. */
	public static int[] destinations;

	/** Where travel puts the hero in each town: {x << 16 | y, direction}. */
	public static final int[][] entryPoints = { { 6 << 16 | 12, -2 }, { 6 << 16 | 10, -2 },
			{ 6 << 16 | 10, -2 }, { 6 << 16 | 10, -2 } };

	/**
	 * Terrain of each map, a row a string, a digit a cell: 0 grass, 1 road, 2 sand, 3 snow, 4
	 * forest floor, 5 stone floor, 6 bridge; 7 trees, 8 water, 9 rock block the way.
	 */
	private static final String[][] terrain = new String[16][];

	/**
	 * Sprite records of each map, 6 bytes each. A monster is {type 1-6, x, y, level, 0, 0}; an
	 * NPC is {type, x, y, sheet column, npc, stage}.
	 */
	private static final byte[][] sprites = new byte[16][];

	/** [0]: sprites of each map; [1]: first sprite of each map, counted over all maps. */
	public static final int[][] spriteRanges = new int[2][17];

	static {
		terrain[0] = new String[] {
				"77777717777777",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70011111111007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"77777777777777" };
		sprites[0] = new byte[] { 53, 3, 4, 0, 1, 1, 54, 10, 4, 1, 2, 1, 55, 3, 10, 2, 5, 1,
				57, 10, 10, 4, 10, 1 };
		terrain[1] = new String[] {
				"9999991999999999",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9449941444444449",
				"9449941444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444499449",
				"9444441444499449",
				"9444441444444449",
				"9499441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9999991999999999" };
		sprites[1] = new byte[] {
				1, 2, 2, 1, 0, 0, 1, 9, 2, 1, 0, 0, 1, 12, 3, 1, 0, 0, 1, 2, 8, 1, 0, 0,
				1, 9, 6, 1, 0, 0, 1, 13, 7, 1, 0, 0, 1, 3, 10, 1, 0, 0, 1, 9, 13, 1, 0, 0,
				2, 8, 9, 4, 0, 0, 2, 13, 13, 4, 0, 0, 2, 2, 15, 4, 0, 0, 2, 10, 15, 4, 0, 0,
				2, 4, 7, 4, 0, 0, 2, 12, 1, 4, 0, 0 };
		terrain[2] = new String[] {
				"7777771777777777",
				"7000001000000007",
				"7000001000000007",
				"7000001000770007",
				"7000001000770007",
				"7000001000000007",
				"7000001000000007",
				"7000001000000007",
				"7000001000000007",
				"7077001000000007",
				"7077001000000007",
				"7000001000000007",
				"7000001000000007",
				"7000001000000007",
				"7000001000000007",
				"7777771777777777" };
		sprites[2] = new byte[] {
				1, 2, 3, 6, 0, 0, 2, 9, 2, 7, 0, 0, 5, 12, 7, 8, 0, 0, 2, 3, 6, 8, 0, 0,
				5, 8, 11, 9, 0, 0, 1, 12, 12, 10, 0, 0, 5, 4, 13, 10, 0, 0, 2, 10, 9, 9, 0, 0 };
		terrain[3] = new String[] {
				"9999991999999999",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9999441444444449",
				"9999441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444444449",
				"9444441444449999",
				"9444441444449999",
				"9444441444444449",
				"9444441444444449",
				"9999991999999999" };
		sprites[3] = new byte[] {
				2, 2, 2, 12, 0, 0, 5, 9, 3, 13, 0, 0, 6, 12, 5, 14, 0, 0, 5, 3, 9, 15, 0, 0,
				2, 9, 8, 16, 0, 0, 6, 11, 13, 17, 0, 0, 5, 2, 13, 18, 0, 0,
				6, 13, 2, 18, 0, 0 };
		terrain[4] = new String[] {
				"77777717777777",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"71111111111117",
				"70000010000007",
				"70000010000007",
				"70000010008807",
				"70000010008807",
				"70000010000007",
				"77777717777777" };
		sprites[4] = new byte[] {
				54, 3, 4, 1, 2, 2, 53, 10, 4, 0, 3, 1, 55, 3, 10, 5, 9, 1 };
		terrain[5] = new String[] {
				"777777177777777777",
				"744444144444444447",
				"744444144444774447",
				"747744144444774447",
				"747744144444444447",
				"744444144444444447",
				"744444144444444447",
				"744444144444444447",
				"744444144444444447",
				"744444144444444447",
				"744444144444444447",
				"744444144444444447",
				"744444144774444447",
				"744444144774444447",
				"744444144444444447",
				"744444144444444447",
				"744444144444444447",
				"777777177777777777" };
		sprites[5] = new byte[] {
				5, 2, 7, 20, 0, 0, 6, 9, 3, 20, 0, 0, 5, 15, 5, 20, 0, 0, 6, 10, 8, 20, 0, 0,
				5, 2, 11, 20, 0, 0, 6, 13, 10, 20, 0, 0, 5, 4, 15, 20, 0, 0,
				6, 12, 15, 20, 0, 0, 5, 15, 13, 20, 0, 0, 6, 8, 6, 20, 0, 0,
				72, 14, 8, 0, 9, 2, 55, 16, 8, 6, 9, 3 };
		terrain[6] = new String[] {
				"9999991999999999",
				"9000001000000009",
				"9000001000099009",
				"9000001000099009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9099001000000009",
				"9099001000000009",
				"9000001000000009",
				"9000001000000009",
				"9999991999999999" };
		sprites[6] = new byte[] {
				55, 9, 6, 7, 3, 2, 6, 2, 3, 24, 0, 0, 5, 9, 2, 25, 0, 0, 4, 13, 6, 25, 0, 0,
				6, 3, 8, 26, 0, 0, 5, 10, 10, 25, 0, 0, 4, 12, 13, 26, 0, 0,
				6, 4, 14, 24, 0, 0 };
		terrain[7] = new String[] {
				"777777177777777777",
				"722222122222222227",
				"722222122222222227",
				"722222122222222227",
				"722222122222222227",
				"722222122222772227",
				"722222122222772227",
				"722222122222222227",
				"722222122222222227",
				"722222122222222227",
				"720022122222222227",
				"720022122222222227",
				"722222122222222227",
				"722222122222222227",
				"722222122222222227",
				"777777177777777777" };
		sprites[7] = new byte[] {
				5, 2, 2, 28, 0, 0, 6, 9, 2, 28, 0, 0, 5, 14, 2, 28, 0, 0, 6, 3, 6, 28, 0, 0,
				5, 9, 9, 28, 0, 0, 6, 15, 9, 28, 0, 0, 4, 2, 13, 30, 0, 0, 4, 9, 13, 30, 0, 0,
				6, 14, 12, 30, 0, 0, 5, 11, 6, 30, 0, 0, 4, 16, 4, 30, 0, 0 };
		terrain[8] = new String[] {
				"77777717777777",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"70000010000007",
				"71111111111117",
				"70000010000007",
				"70000010000007",
				"70770010000007",
				"70770010000007",
				"70000010000007",
				"77777717777777" };
		sprites[8] = new byte[] {
				53, 10, 4, 0, 4, 1, 52, 3, 4, 1, 0, 0 };
		terrain[9] = new String[] {
				"9999991999999999",
				"9000001000000009",
				"9000001000000009",
				"9000001000099009",
				"9000001000099009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9888886888888889",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9000001000000009",
				"9999991999999999" };
		sprites[9] = new byte[] {
				54, 3, 11, 1, 7, 1, 71, 9, 4, 0, 7, 1, 6, 2, 2, 32, 0, 0, 5, 13, 11, 33, 0, 0,
				4, 10, 12, 34, 0, 0, 6, 2, 5, 33, 0, 0 };
		terrain[10] = new String[] {
				"9999991999999999",
				"9222221222222229",
				"9222221222222229",
				"9222221222222229",
				"9999221222222229",
				"9999221222222229",
				"9222221222222229",
				"9222221222222229",
				"9222221222222229",
				"9222221222299999",
				"9222221222299999",
				"9222221222222229",
				"9222221222222229",
				"9222221222222229",
				"9222221222222229",
				"9999991999999999" };
		sprites[10] = new byte[] {
				5, 8, 2, 35, 0, 0, 6, 12, 3, 36, 0, 0, 4, 2, 7, 37, 0, 0, 5, 9, 7, 38, 0, 0,
				6, 3, 12, 39, 0, 0, 4, 12, 12, 40, 0, 0, 3, 9, 13, 38, 0, 0 };
		terrain[11] = new String[] {
				"999999199999999999",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222222229",
				"922222122222992229",
				"922222122222992229",
				"922222122222222229",
				"922222122222222229",
				"999999199999999999" };
		sprites[11] = new byte[] {
				3, 2, 2, 46, 0, 0, 3, 9, 2, 46, 0, 0, 3, 14, 2, 46, 0, 0, 3, 3, 6, 46, 0, 0,
				3, 10, 6, 46, 0, 0, 3, 15, 7, 46, 0, 0, 3, 2, 10, 46, 0, 0,
				3, 9, 10, 46, 0, 0, 3, 14, 11, 49, 0, 0, 3, 3, 14, 49, 0, 0,
				3, 9, 14, 49, 0, 0, 3, 15, 15, 49, 0, 0, 3, 12, 4, 49, 0, 0,
				3, 5, 12, 49, 0, 0 };
		terrain[12] = new String[] {
				"99999919999999",
				"95555515555559",
				"95555515559959",
				"95555515559959",
				"95555515555559",
				"95555515555559",
				"95555515555559",
				"91111111111119",
				"95555515555559",
				"95555515555559",
				"95555515555559",
				"95555515555559",
				"95555515555559",
				"99999919999999" };
		sprites[12] = new byte[] {
				53, 3, 4, 0, 6, 1, 56, 3, 10, 3, 5, 2, 52, 10, 10, 1, 0, 0 };
		terrain[13] = new String[] {
				"7777771777777777",
				"7333331333333337",
				"7333331333333337",
				"7333331333388337",
				"7333331333388337",
				"7333331333333337",
				"7333331333333337",
				"7333331333333337",
				"7333331333333337",
				"7333331333333337",
				"7377331333333337",
				"7377331333333337",
				"7333331333333337",
				"7333331333333337",
				"7333331333333337",
				"7777771777777777" };
		sprites[13] = new byte[] {
				5, 2, 2, 50, 0, 0, 6, 8, 3, 51, 0, 0, 4, 13, 7, 52, 0, 0, 5, 3, 6, 53, 0, 0,
				6, 9, 10, 54, 0, 0, 4, 12, 12, 55, 0, 0, 3, 4, 13, 53, 0, 0 };
		terrain[14] = new String[] {
				"8888888888888888888388",
				"8333331333333333333338",
				"8333331333333333333338",
				"8388331333333333333338",
				"8388331333333333333338",
				"8333331333333333333338",
				"8333331333333333333338",
				"8333331333333333333338",
				"8333331333333333333338",
				"8333331333333333333338",
				"8333331333333333333338",
				"8888881888888888888888" };
		sprites[14] = new byte[] {
				73, 17, 4, 0, 10, 1, 5, 3, 7, 56, 0, 0, 6, 9, 3, 57, 0, 0, 4, 11, 7, 58, 0, 0,
				3, 14, 2, 59, 0, 0, 6, 8, 9, 60, 0, 0, 5, 14, 9, 55, 0, 0 };
		terrain[15] = new String[] {
				"7777777777",
				"7000000007",
				"7000000007",
				"7000000007",
				"7000000007",
				"7000000007",
				"7000000007",
				"7000000007",
				"7000000007",
				"7777777777" };
		sprites[15] = new byte[] { 56, 7, 2, 3, 8, 1 };
		for (int m = 0; m < sprites.length; m++) {
			spriteRanges[0][m] = sprites[m] == null ? 0 : sprites[m].length / 6;
			spriteRanges[1][m + 1] = spriteRanges[1][m] + spriteRanges[0][m];
		}
	}

	public int mapId, mapWidth, mapHeight, scrollX, scrollY;

	/** Terrain per cell, row-major. */
	public byte[] terrainCells;

	/** Unit marks per cell: FREE, -1 the hero, 0-49 a monster's index, -type an NPC. */
	public byte[] tileMap;

	/** The current map's sprite records, with room for the 2 a summoner adds. */
	public byte[] spriteData;

	/** High 16 bits: frames left to show the target's bar; low 16: the target sprite. */
	public int hudTarget;

	/** Shows the units' levels. */
	public boolean showOverlay;

	public BattleMap(Image cells) {
		super("map", 3, cells, screenWidth, screenHeight - 33, 0, false);
		destinations = new int[] { 0 << 16 | 1, 4 << 16, 8 << 16, 12 << 16 };
	}

	/** Makes map id current; entering a town enables it as a destination. */
	public void loadMap(int id) {
		String[] rows = terrain[id];
		int columns = rows[0].length();
		mapId = id;
		mapWidth = columns * 24;
		mapHeight = rows.length * 24;
		terrainCells = new byte[columns * rows.length];
		tileMap = new byte[terrainCells.length];
		for (int i = 0; i < terrainCells.length; i++) {
			terrainCells[i] = (byte) (rows[i / columns].charAt(i % columns) - '0');
			tileMap[i] = FREE;
		}
		spriteData = new byte[sprites[id].length + 2 * 6];
		System.arraycopy(sprites[id], 0, spriteData, 0, sprites[id].length);
		if (id % 4 == 0) {
			destinations[id / 4] |= 1;
		}
	}

	/** The cell holding pixel (x, y), or -1 off the map. */
	private int cellIndex(int x, int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return -1;
		}
		return y / 24 * (mapWidth / 24) + x / 24;
	}

	/** The unit mark or the terrain of the cell holding pixel (x, y). */
	public byte tileAt(int x, int y, boolean units) {
		int cell = cellIndex(x, y);
		if (cell < 0) {
			return units ? FREE : BLOCKED;
		}
		return units ? tileMap[cell] : terrainCells[cell];
	}

	/** The cell holding pixel (x, y) becomes to where it holds from. */
	public void replaceCell(int x, int y, byte from, byte to, boolean units) {
		int cell = cellIndex(x, y);
		byte[] cells = units ? tileMap : terrainCells;
		if (cell >= 0 && cells[cell] == from) {
			cells[cell] = to;
		}
	}

	/** Scrolls the view step pixels toward the game action, inside the map. */
	public void handleAction(int step, int gameAction) {
		if (gameAction == Canvas.UP) {
			scrollY -= step;
		} else if (gameAction == Canvas.DOWN) {
			scrollY += step;
		} else if (gameAction == Canvas.LEFT) {
			scrollX -= step;
		} else if (gameAction == Canvas.RIGHT) {
			scrollX += step;
		}
		scrollX = Math.max(0, Math.min(scrollX, mapWidth - screenWidth));
		scrollY = Math.max(0, Math.min(scrollY, mapHeight - screenHeight));
	}

	/** A map that is not ready is drawn again. */
	public void setReady(boolean ready) {
		setVisible(!ready, 1);
	}

	protected void render(Graphics g) {
		int columns = mapWidth / 24;
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		for (int y = scrollY / 24; y < mapHeight / 24 && y * 24 < scrollY + height; y++) {
			for (int x = scrollX / 24; x < columns && x * 24 < scrollX + width; x++) {
				g.setClip(x * 24 - scrollX, y * 24 - scrollY, 24, 24);
				g.clipRect(0, 0, width, height);
				g.drawImage((Image) image, (x - terrainCells[y * columns + x]) * 24 - scrollX,
						y * 24 - scrollY, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, width, height);
	}

	/** Frees the current map; with images, the tiles too. Destinations stay. */
	public void release(boolean images) {
		terrainCells = null;
		tileMap = null;
		spriteData = null;
		if (images) {
			image = null;
		}
	}
}
