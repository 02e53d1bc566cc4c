/*
 * Runs the library's example MIDlet under MicroEmulator's Headless launcher on a 176 by 208
 * device. The MIDlet, its canvas and its menu are kept in static fields for all tests. Before each
 * test, the example is launched again only if a test has quit it. Then any help or about layer is
 * closed with key -7, and the selection is moved up with key -1 until it reaches 帮助. Layer ids
 * 0xfffff1, 0xfffff2 and 0xfffff3 are the menu, help and about layers. Keys -1, -2, -5 and -7 move
 * up, move down, select and close.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.screen.popup.AboutScreen;
import app.screen.popup.HelpScreen;
import app.screen.popup.ImageMenu;

/**
 * The library's example, played by keys in MicroEmulator's headless device.
 */
public class ScreenExampleTest {

	private static MIDlet midlet;

	private static BaseGameCanvas canvas;

	private static ImageMenu menu;

	private static Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Polls every 5 ms and fails with the label if 20 seconds pass.
	 */
	private static void await(String what, java.util.function.BooleanSupplier done)
			throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static void press(BaseGameCanvas canvas, int... keys) throws InterruptedException {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			// 60 ms after each key lets the canvas handle it before the next one.
			Thread.sleep(60);
		}
	}

	/** Presses and releases key at once; false, to go on waiting. */
	private static boolean tap(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		// Returning false lets `done || tap(key)` press the key on each poll until `done` holds.
		return false;
	}

	private static int field(Object of, String name) {
		try {
			// Only fields declared by the object's own class are found, not inherited ones.
			java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(of);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts the example at 10 ms a frame, again once a test has quit it, closes a screen a failed
	 * test left open and chooses 帮助.
	 */
	@Before
	public void boot() throws InterruptedException {
		// The context is null once the example has ended, as it does at the end of the quit test.
		if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176",
					"208", "app.screen.example.ScreenExample" });
			midlet = MIDletBridge.getCurrentMIDlet();
			await("the menu canvas", () -> shown() instanceof BaseGameCanvas);
			canvas = (BaseGameCanvas) shown();
			canvas.setFrameDelay(10);
			await("the menu", () -> canvas.sprites.getLayer(0xfffff1, true) != null);
			menu = (ImageMenu) canvas.sprites.getLayer(0xfffff1, true);
		}
		// && binds before ||, so -7 is tapped while either the help layer or the about layer is
		// still open.
		await("no screen open", () -> canvas.sprites.getLayer(0xfffff2, true) == null
				&& canvas.sprites.getLayer(0xfffff3, true) == null || tap(-7));
		await("帮助", () -> menu.getSelectedLabel().equals("帮助") || tap(-1));
	}

	@Test
	public void theMenuOpensHelpAboutAndTheAnimationAndQuits() throws InterruptedException {
		// From 帮助, -2 selects 关于, and -5 opens it.
		press(canvas, -2, -5);
		assertEquals("关于", menu.getSelectedLabel());
		assertTrue(canvas.sprites.getLayer(0xfffff3, true) instanceof AboutScreen);
		press(canvas, -7);
		assertNull(canvas.sprites.getLayer(0xfffff3, true));

		press(canvas, -1, -5);
		assertTrue(canvas.sprites.getLayer(0xfffff2, true) instanceof HelpScreen);
		// the help screen takes keys once its text is laid out
		await("the help closes", () -> {
			// The key is pressed without a release on each poll until the help layer is gone.
			canvas.keyPressed(-7);
			return canvas.sprites.getLayer(0xfffff2, true) == null;
		});

		// Two steps down from 帮助 reach the third of the four entries, the animation. After the
		// return, one more step reaches the last entry, which quits.
		press(canvas, -2, -2, -5);
		await("the animation", () -> shown() instanceof LoopCanvas);
		LoopCanvas animation = (LoopCanvas) shown();
		assertNotNull(animation.sprites.getLayer(1, true));
		animation.keyPressed(-7);
		await("the menu again", () -> shown() == canvas);

		press(canvas, -2, -5);
		await("the example ends", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	@Test
	public void theHelpScrollsDownToItsLastLineAndUpToItsFirst() throws InterruptedException {
		press(canvas, -5);
		HelpScreen help = (HelpScreen) canvas.sprites.getLayer(0xfffff2, true);
		// taps until the text is laid out and scrolled to its end
		await("the last line", () -> field(help, "maxScroll") > 0
				&& field(help, "scrollOffset") == field(help, "maxScroll") || tap(-2));
		press(canvas, -2, -2);
		assertEquals(field(help, "maxScroll"), field(help, "scrollOffset"));
		await("the first line", () -> field(help, "scrollOffset") == 0 || tap(-1));
		press(canvas, -1, -1);
		assertEquals(0, field(help, "scrollOffset"));
		press(canvas, -7);
	}

	@Test
	public void theAboutScreensCreditsMoveOnWhileItIsOpen() throws InterruptedException {
		press(canvas, -2, -5);
		AboutScreen about = (AboutScreen) canvas.sprites.getLayer(0xfffff3, true);
		await("the next credit line", () -> field(about, "lineIndex") > 0);
		press(canvas, -7);
	}

	@Test
	public void aHelpScreenWithoutTextShowsItsFooterAndAnAboutScreenWithoutLinesItsOwnTwo()
			throws InterruptedException {
		// With null text, the help layout still holds at least five lines.
		HelpScreen help = new HelpScreen(null, canvas.getWidth(), canvas.getHeight());
		// a blank first line, then the footer's two contact lines, a blank one and the studio
		await("the footer laid out", () -> field(help, "lineCount") >= 5);
		help.release();
		AboutScreen about = new AboutScreen(new String[0], canvas.getWidth(),
				canvas.getHeight(), canvas);
		about.startAnimation();
		// With no credit lines, the about screen cycles through its own two, index 1 and then 0
		// again.
		await("the second credit line", () -> field(about, "lineIndex") == 1);
		await("the first one again", () -> field(about, "lineIndex") == 0);
		about.release();
	}

	@Test
	public void aHeldKeyMovesTheMenuAgainAndAShortPressOnce() throws InterruptedException {
		int from = field(menu, "selectedIndex");
		press(canvas, -2);
		// `_index` counts frames, and a short press must move the selection by exactly one step.
		int frame = canvas._index;
		// 60 frames of 10 ms: twice the repeat threshold of 300 ms
		await("60 frames", () -> canvas._index > frame + 60);
		assertEquals((from + 1) % 4, field(menu, "selectedIndex"));

		canvas.keyPressed(-2);
		// Held, the key steps on from (from + 1) to (from + 3) % 4 in the four-entry menu.
		await("a repeated step", () -> field(menu, "selectedIndex") == (from + 3) % 4);
		canvas.keyReleased(-2);
	}
}
