import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game's view once, shows it and runs its thread.
 */
public class TheMidlet extends MIDlet {

	private GameView view = null;

	protected void startApp() {
		if (view == null) {
			view = new GameView(this);
			view.startThread();
		}
		Display.getDisplay(this).setCurrent(view);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (view != null) {
			view.releaseResources();
			view = null;
		}
	}

	/** Ends the game: the menus' exit and 退出. */
	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
