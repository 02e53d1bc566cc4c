import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs TheMidlet in MicroEmulator's headless 176x208 device and plays its game by keys.
 */
class Game {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, STAR = 42;

	static TheMidlet midlet;

	final GameView view;

	/** Starts the emulator and TheMidlet, once a JVM. */
	static void boot() {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176",
					"208", "TheMidlet" });
			midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
			await("TheMidlet shows its view", () -> shown() instanceof GameView);
		}
	}

	static Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * A new game at 10 ms a frame: first TheMidlet's own view, then new ones in its place, shown
	 * and started as startApp does.
	 */
	Game() {
		if (midlet == null) {
			boot();
			view = (GameView) shown();
		} else {
			((GameView) shown()).releaseResources();
			view = new GameView(midlet);
			Display.getDisplay(midlet).setCurrent(view);
			view.startThread();
		}
		view.setFrameDelay(10);
		await("the main menu", () -> view.getState() == 7 && field("menu") != null);
	}

	static void await(String what, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			Assert.assertTrue("waited for " + what, System.currentTimeMillis() < end);
			pause(5);
		}
	}

	static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases each key, a few frames apart. */
	void press(int... keys) {
		for (int key : keys) {
			view.keyPressed(key);
			view.keyReleased(key);
			pause(60);
		}
	}

	/** Chooses the item that is index steps down a menu. */
	void choose(int index) {
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	<T> T field(String name) {
		return get(view, name);
	}

	/**
	 * Sends the hero to cell (x, y) of a map, as a passage does, facing direction: he arrives
	 * after the fade and goes on one step.
	 */
	void goTo(int mapId, int x, int y, int direction) {
		synchronized (field("lock")) {
			set("targetMapId", mapId);
			set("tileX", x);
			set("tileY", y);
			hero().direction = direction;
			view.setState(24);
		}
		await("map " + mapId, () -> view.getState() == 3 && map().mapId == mapId);
	}

	void set(String name, int value) {
		try {
			Field f = GameView.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(view, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object of, String name) {
		for (Class<?> c = of.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(of);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	BattleMap map() {
		return field("map");
	}

	BattleUnit hero() {
		return field("hero");
	}

	ScreenPanel dialog() {
		return field("dialog");
	}

	/** Pages the open dialog until it closes. */
	void closeDialog() {
		ScreenPanel open = dialog();
		for (int i = 0; i < 20 && dialog() == open; i++) {
			press(SELECT);
		}
		Assert.assertNotSame("the dialog closes", open, dialog());
	}

	/** Walks into the NPC ahead and chooses an item of its popup, which opens that screen. */
	void talk(int direction, int item, String mode) {
		heroCell();
		press(direction);
		Assert.assertNotNull("an NPC's popup", field("popup"));
		choose(item);
		await(mode, () -> dialog() != null && mode.equals(dialog().mode));
	}

	/** Leaves the open screen with the right soft key. */
	void backToTheGame() {
		press(RIGHT_SOFT);
		await("the game", () -> view.getState() == 3 && dialog() == null);
	}

	/** The hero's cell, x << 16 | y, once a step begun in the last frames has ended. */
	int heroCell() {
		pause(30);
		await("the hero stands in a cell", () -> hero().frame == 0 && hero().state == 0);
		return hero().posX / 24 << 16 | hero().posY / 24;
	}

	/** Starts a new game and skips the tutorial into 战神村. */
	void startInVillage() {
		choose(0);
		await("the opening text", () -> view.getState() == 8);
		press(RIGHT_SOFT);
		await("the tutorial's first dialog", () -> view.getState() == 10 && dialog() != null);
		closeDialog();
		press(STAR);
		await("战神村", () -> view.getState() == 3 && map().mapId == 0 && hero().frame == 0);
	}

	/** The screen's colour at (x, y). */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
				.getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
