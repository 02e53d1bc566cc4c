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
	public static final int[][] exits = {};

	/** The four towns, mapId << 16 | enabled; saved with the game. */
	public static int[] destinations;

	/** Where travel puts the hero in each town: {x << 16 | y, direction}. */
	public static final int[][] entryPoints = { { 6 << 16 | 12, -2 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 } };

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
	public byte[] occupancy;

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
		occupancy = new byte[columns * rows.length];
		tileMap = new byte[occupancy.length];
		for (int i = 0; i < occupancy.length; i++) {
			occupancy[i] = (byte) (rows[i / columns].charAt(i % columns) - '0');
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
		return units ? tileMap[cell] : occupancy[cell];
	}

	/** The cell holding pixel (x, y) becomes to where it holds from. */
	public void replaceCell(int x, int y, byte from, byte to, boolean units) {
		int cell = cellIndex(x, y);
		byte[] cells = units ? tileMap : occupancy;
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
				g.drawImage((Image) image, (x - occupancy[y * columns + x]) * 24 - scrollX,
						y * 24 - scrollY, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, width, height);
	}

	/** Frees the current map; with images, the tiles too. Destinations stay. */
	public void release(boolean images) {
		occupancy = null;
		tileMap = null;
		spriteData = null;
		if (images) {
			image = null;
		}
	}
}
