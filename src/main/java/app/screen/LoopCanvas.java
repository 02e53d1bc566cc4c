/*
 * Runs a fixed-rate frame loop on its own thread for a full-screen canvas. Each frame handles key
 * repeat and the subclass update() under lock, then repaints and waits for the paint, then updates
 * the sprite scene, padding the frame to _delay milliseconds. Key callbacks and paint share the
 * same lock, and paint draws only visible layers. startLoop begins the loop once, and release ends
 * it by clearing _t.
 */
package app.screen;

import app.engine.SceneManager;

import app.engine.Sprite;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * 简单画板
 * 可无条件动画播放
 * 建立于com.nokia.mid.uiFullCanvas
 */
public abstract class LoopCanvas extends FullCanvas implements GameScreen,
		Runnable {

	protected volatile SceneManager sprites = null;

	protected volatile Thread _t = null;

	/**
	 * Shared by the loop, the key callbacks and paint, so none of them overlaps another.
	 */
	protected volatile Object lock = null;

	// -255 means no key is held
	private int _tmpRptKey = -255;

	private int _tmpRptCount = 0;

	/**
	 * 渲染延时，默认为100毫秒
	 */
	private int _delay = 100;

	public LoopCanvas() {
		sprites = new SceneManager();
		_t = new Thread(this);
		lock = new Object();
	}

	public void startLoop() {
		_t.start();
	}

	public boolean setFrameDelay(int delay) {
		if (delay > 0) {
			_delay = delay;
			return true;
		} else
			return false;
	}
	
	/**
	 * 绘制景物
	 */
	final protected void paint(Graphics g) {
		// Paint also takes the lock, so the scene is never drawn while sprites.update() is
		// running.
		synchronized (lock) {
			if (!paintBackground(g) && sprites != null) {
				for (int i = 0; i < sprites.getLayerCount(); i++) {
					Sprite s = sprites.getLayer(i, false);
					if (s != null && s.isVisible()) {
						s.draw(g);
					}
				}
			}
			paintContent(g);
		}
	}

	/**
	 * 按键响应
	 * @param keyCode
	 */
	final protected void keyPressed(int keyCode) {
		synchronized (lock) {
			_tmpRptCount = 0;
			_tmpRptKey = keyCode;
			onKeyPressed(keyCode);
		}
	}

	final protected void keyReleased(int keyCode) {
		synchronized (lock) {
			_tmpRptKey = -255;
			_tmpRptCount = 0;
			onKeyReleased(keyCode);
		}
	}

	/**
	 * 更改景物并绘制画面
	 */
	final public void run() {
		// Stops after the current frame once release clears _t.
		for (Thread currentThread = Thread.currentThread(); currentThread == _t;) {

			try {
				long time = System.currentTimeMillis();
				synchronized (lock) {
					checkKeyRepeat();
					update();
				}
				this.repaint();
				this.serviceRepaints();
				synchronized (lock) {
					if (this.sprites != null) {
						this.sprites.update();
					}
				}
				// At the default delay, a 40 ms frame waits 60 ms.
				long time_diff =  (System.currentTimeMillis() - time);
				if (time_diff < _delay)
					synchronized (this) {
						this.wait(_delay - time_diff);
					}
				else
					Thread.yield();
			} catch (InterruptedException _ex) {
				// An interrupt only prints its trace, and the loop keeps going.
				_ex.printStackTrace();
			}
		}
	}

	/**
	 * check whether need to send a key repeat event
	 */
	private boolean checkKeyRepeat() {
		if (_tmpRptKey != -255) {
			_tmpRptCount++;
			// The repeat threshold is fixed at 200 ms, so at the default delay it fires on every
			// second frame of a hold.
			if (_tmpRptCount * _delay >= 200) {
				onKeyRepeat(_tmpRptKey);
				_tmpRptCount = 0;
				return true;
			}
		}
		return false;
	}

	public void release() {
		if (sprites != null) {
			sprites.destroy();
		}
		sprites = null;
		_t = null;
	}

	public abstract void update();

	public abstract void paintContent(Graphics g);

	public abstract void onKeyReleased(int keyCode);

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyRepeat(int keyCode);

	public abstract boolean paintBackground(Graphics g);

	public abstract void onEvent(Object source);
}
