import app.engine.Sprite;
import app.screen.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of text items over the game, 14 pixels a row; the chosen item is reported to the
 * listener's onEvent. It is drawn on every draw while it is open, over the units' labels.
 */
public class PopupMenu extends Sprite implements app.engine.Releasable {

	private static final int ROW_HEIGHT = 14;

	private String[] items = new String[0];

	private int selectedIndex = 0;

	private int x, y;

	private GameScreen listener;

	public PopupMenu(GameScreen listener) {
		super("popup", 3, "PopupMenu", 0, 0, 0xfffff0, true);
		this.listener = listener;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public void setItems(String[] items) {
		this.items = items;
		selectedIndex = 0;
		setVisible(true, -1);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		setVisible(true, -1);
	}

	public String getSelected() {
		return items[selectedIndex];
	}

	/** Up and down move the selection and wrap; the left soft key or FIRE chooses it. */
	public void handleAction(int key, int gameAction) {
		if (key == -6 || gameAction == Canvas.FIRE) {
			listener.onEvent(this);
			return;
		}
		if (gameAction == Canvas.UP) {
			selectedIndex = (selectedIndex + items.length - 1) % items.length;
		} else if (gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % items.length;
		}
	}

	protected void render(Graphics g) {
		int top = y + (height - items.length * ROW_HEIGHT) / 2;
		g.setFont(font);
		g.setColor(0x1A1364);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFFF00);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0xFF9A32);
		g.fillRect(x + 2, top + selectedIndex * ROW_HEIGHT, width - 4, ROW_HEIGHT);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < items.length; i++) {
			g.drawString(items[i], x + 5, top + i * ROW_HEIGHT, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void release() {
		items = null;
		listener = null;
	}
}
