/*
 * Tests `SceneManager` ordering and `Sprite` drawing directly. The device is booted once, before
 * all the tests, so that images and graphics can be made. Layers are kept sorted by id. `getLayer`
 * looks a layer up by id when its flag is true and by index when it is false. A sprite's second
 * `setVisible` argument counts the draws left, and -1 keeps the sprite shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.SceneManager;
import app.engine.Sprite;

/**
 * The scene's rules: layers in id order, depth changes, and drawing only while asked.
 */
public class SceneTest {

	@BeforeClass
	public static void device() {
		Game.boot();
	}

	private static Sprite layer(int id) {
		// A 176 by 208 layer filled with 0xFF0000, with the given id, not shown until asked.
		return new Sprite("L" + id, 0, new Integer(0xFF0000), 176, 208, id, false);
	}

	private static int[] ids(SceneManager scene) {
		int[] ids = new int[scene.getLayerCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = scene.getLayer(i, false).getId();
		}
		return ids;
	}

	@Test
	public void layersKeepIdOrderThroughAddsAndDepthChanges() {
		SceneManager scene = new SceneManager();
		scene.addLayer(layer(4641));
		scene.addLayer(layer(257));
		scene.addLayer(layer(0));
		scene.addLayer(layer(256));
		assertEquals("[0, 256, 257, 4641]", java.util.Arrays.toString(ids(scene)));
		// `setDepth` renames a layer's id, and the list re-sorts: 256 becomes 512 and 257 becomes
		// 511.
		scene.setDepth(256, 512);
		scene.setDepth(257, 511);
		assertEquals("[0, 511, 512, 4641]", java.util.Arrays.toString(ids(scene)));
		assertEquals(512, scene.getLayer(512, true).getId());
		assertNull(scene.getLayer(256, true));
		// Index 4 is past the last of four layers, so the lookup gives null.
		assertNull(scene.getLayer(4, false));
	}

	@Test
	public void removingAndDestroyingReleaseOnlyWhenAsked() {
		SceneManager scene = new SceneManager();
		PopupMenu kept = new PopupMenu(null), released = new PopupMenu(null);
		kept.setItems(new String[] { "a" });
		scene.addLayer(kept);
		// Removing with false keeps the popup's items. `destroy` releases every layer, which
		// clears `items`.
		scene.removeLayer(kept.getId(), false);
		assertEquals(0, scene.getLayerCount());
		assertEquals("a", kept.getSelected());
		released.setItems(new String[] { "a" });
		scene.addLayer(released);
		scene.addLayer(layer(1));
		scene.destroy();
		assertEquals(0, scene.getLayerCount());
		assertNull(Game.get(released, "items"));
	}

	private static int drawn(Sprite sprite, Image screen) {
		// Clears the screen to black and draws the sprite once. Then it returns the colour at (10,
		// 10) without alpha.
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		sprite.draw(g);
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 10, 10, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void aLayerIsDrawnOnlyWhileItAsksToBe() {
		Image screen = Image.createImage(176, 208);
		Sprite shown = new Sprite("S", 0, new Integer(0xFF0000), 176, 208, 1, true);
		// Made shown, the sprite is drawn once. That draw uses up its count, so the next draw
		// leaves black.
		assertEquals(0xFF0000, drawn(shown, screen));
		assertEquals(0, shown.getMoveProgress());
		assertEquals(0, drawn(shown, screen));

		// A count of 2 is spent one per draw: after one draw 1 is left, and `setVisible(false, 1)`
		// hides the sprite at once.
		shown.setVisible(true, 2);
		assertEquals(0xFF0000, drawn(shown, screen));
		assertEquals(1, shown.getMoveProgress());
		shown.setVisible(false, 1);
		assertFalse(shown.isVisible());
		assertEquals(0, drawn(shown, screen));

		shown.setVisible(true, -1);
		// With -1 the sprite stays shown through any number of draws.
		drawn(shown, screen);
		assertEquals(0xFF0000, drawn(shown, screen));
		assertTrue(shown.isVisible());
	}

	@Test
	public void drawSpriteDrawsTheRegionAtItsPlaceAndMirrors() {
		// Columns 0 to 23 are green and 24 to 35 blue. Columns 36 to 47 stay as a new mutable MIDP
		// image starts, white.
		Image sheet = Image.createImage(48, 24);
		Graphics g = sheet.getGraphics();
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 24, 24);
		g.setColor(0x0000FF);
		g.fillRect(24, 0, 12, 24);
		Image screen = Image.createImage(176, 208);
		Sprite unit = new Sprite("U", 1, sheet, 176, 175, 256, false);
		int[] row = new int[30];

		// Sheet columns 24 to 47 land at screen x 5: blue on 5 to 16, white on 17 to 28, and x 4
		// untouched.
		unit.drawFrame(24, 0, 24, 24, 5, 0, 0);
		unit.setVisible(true, 1);
		drawn(unit, screen);
		screen.getRGB(row, 0, 30, 0, 0, 30, 1);
		assertEquals(0, row[4] & 0xFFFFFF);
		assertEquals(0x0000FF, row[5] & 0xFFFFFF);
		assertEquals(0x0000FF, row[16] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[17] & 0xFFFFFF);

		// Mirrored, the same region puts the white on 5 to 16 and the blue on 17 to 28.
		unit.drawFrame(24, 0, 24, 24, 5, 0, Sprite.FLIP_HORIZONTAL);
		unit.setVisible(true, 1);
		drawn(unit, screen);
		screen.getRGB(row, 0, 30, 0, 0, 30, 1);
		assertEquals(0xFFFFFF, row[5] & 0xFFFFFF);
		assertEquals(0x0000FF, row[17] & 0xFFFFFF);
		assertEquals(0x0000FF, row[28] & 0xFFFFFF);
	}
}
