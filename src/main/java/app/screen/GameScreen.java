/*
 * Callbacks a game screen supplies: a per-frame update, events such as a menu reporting itself,
 * two-stage painting, and key handlers.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

public interface GameScreen {

	abstract public void update();

	abstract public void onEvent(Object source);

	abstract public boolean paintBackground(Graphics g);

	abstract public void paintContent(Graphics g);

	abstract public void onKeyReleased(int keyCode);

	abstract public void onKeyPressed(int keyCode);

	abstract public void onKeyRepeat(int keyCode);

}
