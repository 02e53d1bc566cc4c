/*
 * Animates the ball strip six frames in turn, centred on the canvas. The constructor adds one
 * region-drawing sprite and starts the loop; update moves its region to the next sixth of the
 * strip and asks for a draw over the white background.
 */
package app.screen.example;

import app.engine.Sprite;
import app.screen.LoopCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The example's animation: the six frames of the ball strip in turn; the right soft key goes
 * back.
 */
class AnimationCanvas extends LoopCanvas {

	private final ScreenExample midlet;

	private final Displayable back;

	private final Image ball = ScreenExample.image("/icons/ball.png");

	private final Sprite sprite;

	private int frame = 0;

	AnimationCanvas(ScreenExample midlet, Displayable back) {
		this.midlet = midlet;
		this.back = back;
		// Created hidden, so nothing is drawn until update asks for it.
		sprite = new Sprite("ball", 1, ball, getWidth(), getHeight(), 1, false);
		sprites.addLayer(sprite);
		startLoop();
	}

	public void update() {
		// Each frame is a sixth of the strip: a 120-pixel strip gives w = 20, and frame 3 starts
		// at x 60.
		int w = ball.getWidth() / 6;
		frame = (frame + 1) % 6;
		sprite.drawFrame(frame * w, 0, w, ball.getHeight(), (getWidth() - w) / 2,
				(getHeight() - ball.getHeight()) / 2, 0);
		// Each draw spends the sprite's one asked-for draw, so this is needed again every update.
		sprite.setVisible(true, 1);
	}

	public boolean paintBackground(Graphics g) {
		ScreenExample.clear(g, this);
		return false;
	}

	public void paintContent(Graphics g) {
	}

	public void onEvent(Object source) {
	}

	public void onKeyPressed(int keyCode) {
		if (keyCode == -7) {
			release();
			midlet.show(back);
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyRepeat(int keyCode) {
	}
}
