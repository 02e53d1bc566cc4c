package app.screen.example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The example of the app.screen library: a BaseGameCanvas shows its logo and intro, then an
 * ImageMenu opens a HelpScreen, an AboutScreen and a LoopCanvas animation.
 */
public class ScreenExample extends MIDlet {

	private MenuCanvas menu = null;

	protected void startApp() {
		if (menu == null) {
			menu = new MenuCanvas(this);
			menu.startLoop();
		}
		show(menu);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (menu != null) {
			menu.release();
		}
	}

	void show(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}

	void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	static Image image(String name) {
		try {
			return Image.createImage(name);
		} catch (java.io.IOException e) {
			throw new RuntimeException(name);
		}
	}

	/** Paints the canvas white. */
	static void clear(Graphics g, Canvas canvas) {
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}
}
