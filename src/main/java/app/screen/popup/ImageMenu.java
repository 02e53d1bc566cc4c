/*
 * Draws a vertical menu from one image whose left half holds every item stacked in label order and
 * whose right half holds the same items highlighted. Each slot is clipped out of the image, then
 * the selected slot is drawn over from the right half. Up and down move the selection with
 * wraparound, while key -6 and fire report the menu to its listener.
 */
package app.screen.popup;

import app.engine.Releasable;

import app.engine.Sprite;

import app.screen.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageMenu extends Sprite implements Releasable {

	protected int originX;
	protected int originY;

	/**
	 * Controls whether render draws anything; it is separate from the inherited two-argument
	 * setVisible called after key moves.
	 */
	protected boolean visible;

	protected String[] labels;

	protected Image itemImage;

	protected int itemWidth;
	
	protected int itemHeight;

	protected volatile int gap;

	protected volatile int selectedIndex = 0;

	private GameScreen listener;

	public ImageMenu(int originX,int originY, Image _itemImg,
			String[] labels, GameScreen listener) {
		super("menu", 3, "ImageMenu", 0, 0, 0xfffff1,false);
		this.originX=originX;
		this.originY=originY;
		this.listener = listener;
		this.visible = true;
		this.itemImage = _itemImg;
		this.labels = labels;
		// A 120x90 image with three labels gives 60x30 items; with no labels, itemHeight stays 0.
		itemWidth=_itemImg.getWidth()/2;
		if(labels!=null&&labels.length>0)
		   itemHeight=itemImage.getHeight()/labels.length;
		this.gap=0;
	}

	public final void setListener(GameScreen listener) {
		this.listener = listener;
	}

	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void render(Graphics g) {
		if (visible && this.labels != null) {
			int x = this.originX;
			int y = this.originY;
			for (int i = 0; i < this.labels.length; i++) {
			    g.setClip(x, y, itemWidth, itemHeight);
			    // Shifts the image up by i item heights so row i lands in the clipped slot; slots
			    // are spaced itemHeight + gap apart.
			    g.drawImage(itemImage, x, y-i*itemHeight,
						Graphics.TOP | Graphics.LEFT);
				y += this.itemHeight+this.gap;
			}
			
			// the right half of the image holds the highlighted items
			g.setClip(x, originY+selectedIndex*(gap+itemHeight), itemWidth, itemHeight);
			// With 30 px items, gap 5 and selection 2, the slot is at originY + 70 and the image
			// is drawn at originY + 10, shifted left by itemWidth so the highlighted half shows.
			g.drawImage(itemImage, x-itemWidth, originY+selectedIndex*(gap+itemHeight)-selectedIndex*itemHeight,
						Graphics.TOP | Graphics.LEFT);
		}

	}

	public int onKey(final int key, int c) {
		// Key -6 and FIRE both report the menu itself through onEvent.
		if (key == -6) {
			listener.onEvent(this);
			return 0;
		}
		if (key == -7) {
			// Key -7 returns 1, every other key 0.
			return 1;
		}
		switch (c) {
		case Canvas.UP:
			// Up from the first item wraps to the last, and down from the last wraps to the first.
			if (selectedIndex > 0)
				selectedIndex--;
			else
				selectedIndex = this.labels.length - 1;
			this.setVisible(true, 1);

			break;
		case Canvas.DOWN:
			if (selectedIndex < this.labels.length - 1)
				selectedIndex++;
			else
				selectedIndex = 0;
			this.setVisible(true, 1);
			break;
		case Canvas.FIRE:
			listener.onEvent(this);
			break;
		}
		this.setVisible(true, 1);
		return 0;
	}


	public int getItemWidth() {
		if (itemImage != null)
			return this.itemImage.getWidth() / 2;
		else
			return 0;
	}

	public int getImageHeight() {
		if (itemImage != null)
			return this.itemImage.getHeight();
		else
			return 0;
	}

	public void release() {
		labels = null;
		itemImage = null;
		listener = null;
		System.gc();
	}

	public final void setGap(int _gap) {
		this.gap = _gap;
	}

	public final String getSelectedLabel() {
		// Locks on the labels array itself.
		synchronized (labels) {
			return labels[selectedIndex].toString();
		}
	}
}
