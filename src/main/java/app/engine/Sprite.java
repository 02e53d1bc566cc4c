package app.engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a scene. Type 0 fills its region with the Integer colour in image, type 1 draws a
 * region of the Image in image, type 3 is drawn by its subclass in render.
 *
 * The screen keeps what was drawn last, so a layer is drawn only while it asks to be:
 * setVisible(true, n) asks for n more draws (-1: every draw), setVisible(false, n) hides it, and
 * each draw spends one.
 */
public class Sprite {

	/** The screen the layers are laid out on. */
	public static final int screenWidth = 176, screenHeight = 208;

	/** Nokia's FLIP_HORIZONTAL: drawFrame mirrors the region. */
	public static final int FLIP_HORIZONTAL = 0x2000;

	public Object image;

	public Font font;

	/** The area the sprite draws in, from the screen's top left corner. */
	public int width, height;

	public int frameDelay, clipHeight, visibleHeight;

	protected String name;

	private int type;

	/** Changed only by SceneManager.setDepth, which keeps the scene's order. */
	int id;

	private volatile int drawsLeft;

	private int srcX, srcY, regionWidth, regionHeight, destX, destY, transform;

	public Sprite(String name, int type, Object image, int width, int height, int id,
			boolean shown) {
		this.name = name;
		this.type = type;
		this.image = image;
		this.width = width;
		this.height = height;
		this.id = id;
		drawFrame(0, 0, width, height, 0, 0, 0);
		this.drawsLeft = shown ? 1 : 0;
	}

	public void draw(Graphics g) {
		if (type != 3) {
			drawSprite(g);
		} else if (drawsLeft != 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			render(g);
			spendDraw();
		}
	}

	/**
	 * Draws the current region of image, if a draw is still asked for, and leaves the clip on the
	 * sprite's area.
	 */
	public void drawSprite(Graphics g) {
		g.setClip(0, 0, width, height);
		if (drawsLeft != 0) {
			g.clipRect(destX, destY, regionWidth, regionHeight);
			if (image instanceof Integer) {
				g.setColor(((Integer) image).intValue());
				g.fillRect(destX, destY, regionWidth, regionHeight);
			} else if ((transform & FLIP_HORIZONTAL) != 0) {
				g.drawRegion((Image) image, srcX, srcY, regionWidth, regionHeight,
						javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, destX, destY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage((Image) image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, width, height);
			spendDraw();
		}
	}

	private void spendDraw() {
		if (drawsLeft > 0) {
			drawsLeft--;
		}
	}

	/**
	 * Sets the region of image that drawSprite draws, (sx, sy) to (sx + w, sy + h), and puts it
	 * at (dx, dy).
	 */
	public void drawFrame(int sx, int sy, int w, int h, int dx, int dy, int transform) {
		this.srcX = sx;
		this.srcY = sy;
		this.regionWidth = w;
		this.regionHeight = h;
		this.destX = dx;
		this.destY = dy;
		this.transform = transform;
	}

	/** Drawing of type 3 sprites. */
	protected void render(Graphics g) {
	}

	public void setVisible(boolean shown, int draws) {
		drawsLeft = shown ? draws : 0;
	}

	public boolean isVisible() {
		return drawsLeft != 0;
	}

	/** The draws still asked for. */
	public int getMoveProgress() {
		return drawsLeft;
	}

	public int getId() {
		return id;
	}
}
