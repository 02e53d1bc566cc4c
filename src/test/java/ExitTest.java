import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出 ends the MIDlet; in a JVM of its own, as no MIDlet is left after it.
 */
public class ExitTest {

	@Test
	public void quitInTheGameEndsTheMidlet() {
		Game game = new Game();
		game.startInVillage();
		game.press(Game.LEFT_SOFT, Game.UP, Game.SELECT);
		Game.await("the MIDlet ends", () -> MIDletBridge.getMIDletContext(Game.midlet) == null);
		assertEquals(-1, game.view.getState());
	}
}
