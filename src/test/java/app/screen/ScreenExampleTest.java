package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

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

	private MIDlet midlet;

	private Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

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
			Thread.sleep(60);
		}
	}

	@Test
	public void theMenuOpensHelpAboutAndTheAnimationAndQuits() throws InterruptedException {
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176",
				"208", "app.screen.example.ScreenExample" });
		midlet = MIDletBridge.getCurrentMIDlet();
		await("the menu canvas", () -> shown() instanceof BaseGameCanvas);
		BaseGameCanvas canvas = (BaseGameCanvas) shown();
		canvas.setFrameDelay(10);
		await("the menu", () -> canvas.sprites.getLayer(0xfffff1, true) != null);
		ImageMenu menu = (ImageMenu) canvas.sprites.getLayer(0xfffff1, true);

		press(canvas, -2, -5);
		assertEquals("关于", menu.getSelectedLabel());
		assertTrue(canvas.sprites.getLayer(0xfffff3, true) instanceof AboutScreen);
		press(canvas, -7);
		assertNull(canvas.sprites.getLayer(0xfffff3, true));

		press(canvas, -1, -5);
		assertTrue(canvas.sprites.getLayer(0xfffff2, true) instanceof HelpScreen);
		// the help screen takes keys once its text is laid out
		await("the help closes", () -> {
			canvas.keyPressed(-7);
			return canvas.sprites.getLayer(0xfffff2, true) == null;
		});

		press(canvas, -2, -2, -5);
		await("the animation", () -> shown() instanceof LoopCanvas);
		LoopCanvas animation = (LoopCanvas) shown();
		assertNotNull(animation.sprites.getLayer(1, true));
		animation.keyPressed(-7);
		await("the menu again", () -> shown() == canvas);

		press(canvas, -2, -5);
		await("the example ends", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
