package app.screen.example;

import app.engine.Sprite;
import app.screen.BaseGameCanvas;
import app.screen.popup.AboutScreen;
import app.screen.popup.HelpScreen;
import app.screen.popup.ImageMenu;

import javax.microedition.lcdui.Graphics;

/**
 * The example's menu: up and down choose, select or the left soft key opens; the right soft key
 * closes the help and about screens.
 */
class MenuCanvas extends BaseGameCanvas {

	private final ScreenExample midlet;

	private ImageMenu menu = null;

	/** The open HelpScreen or AboutScreen, or null. */
	private Sprite popup = null;

	MenuCanvas(ScreenExample midlet) {
		super(0);
		this.midlet = midlet;
	}

	public void update() {
		if (menu == null) {
			menu = new ImageMenu(58, 50, ScreenExample.image("/icons/menu.png"),
					new String[] { "帮助", "关于", "动画", "退出" }, this);
			menu.setGap(6);
			sprites.addLayer(menu);
		}
		if (popup == null) {
			menu.setVisible(true, 1);
		}
	}

	/** Clears the screen under the menu; the logo and intro keep what they drew. */
	public boolean paintBackground(Graphics g) {
		if (menu != null && popup == null) {
			ScreenExample.clear(g, this);
		}
		return false;
	}

	public void paintContent(Graphics g) {
	}

	public void onEvent(Object source) {
		String label = menu.getSelectedLabel();
		if (label.equals("帮助")) {
			popup = new HelpScreen("上、下键选择菜单项，按住则连续移动；确定键或左软键打开，右软键返回。"
					+ "帮助：显示本说明，上、下键滚动。关于：显示制作名单，名单自动滚动。"
					+ "动画：播放小球动画，右软键返回菜单。退出：结束示例，关闭本程序。"
					+ "本示例演示 app.screen 库：BaseGameCanvas 先放标志和开场，ImageMenu 做菜单，"
					+ "HelpScreen 与 AboutScreen 做文字屏，LoopCanvas 做循环动画。",
					getWidth(), getHeight());
			sprites.addLayer(popup);
		} else if (label.equals("关于")) {
			AboutScreen about = new AboutScreen(new String[] { "app.screen 示例" }, getWidth(),
					getHeight(), this);
			popup = about;
			sprites.addLayer(about);
			about.startAnimation();
		} else if (label.equals("动画")) {
			midlet.show(new AnimationCanvas(midlet, this));
		} else {
			midlet.quit();
		}
	}

	public void onKeyPressed(int keyCode) {
		if (popup == null) {
			menu.onKey(keyCode, getGameAction(keyCode));
			return;
		}
		int closed = popup instanceof HelpScreen
				? ((HelpScreen) popup).onKey(keyCode, getGameAction(keyCode))
				: ((AboutScreen) popup).onKey(keyCode, getGameAction(keyCode));
		if (closed == 1) {
			sprites.removeLayer(popup.getId(), true);
			popup = null;
		}
	}

	public void onKeyReleased(int keyCode) {
	}

	/** A held up or down key does again what its press did. */
	public void onKeyRepeat(int keyCode) {
		if (getGameAction(keyCode) == UP || getGameAction(keyCode) == DOWN) {
			onKeyPressed(keyCode);
		}
	}
}
