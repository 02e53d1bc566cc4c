/*
 * Runs a fixed-rate frame loop on its own thread for a full-screen canvas. Each frame advances the
 * state under lock, repaints and waits for the paint to finish, then updates the sprite scene.
 * States 0 and 1 play two timed splash sequences that build, animate and then clear scene layers,
 * counting frames in _index. From state 2 on, each frame checks key repeat and calls the subclass
 * update(). Key callbacks from the UI thread record the held key under the same lock, so they
 * never run inside a frame step. startLoop must be called once to begin, and release ends the loop
 * by clearing _t.
 */
package app.screen;

import app.engine.SceneManager;

import app.engine.Sprite;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 基础图像画板
 * 可添加App Sprite,建立于com.nokia.mid.uiFullCanvas
 */
public abstract class BaseGameCanvas extends FullCanvas
	implements GameScreen, Runnable {

	/**
	 * Layered scene drawn by paint and updated after each frame; it is null after release.
	 */
	protected volatile SceneManager sprites = null;

	/**
	 * The loop keeps running only while this equals the running thread, so setting it to null
	 * stops run() after its current frame.
	 */
	protected volatile Thread _t = null;

	/**
	 * Held around key handling, the per-frame step and update, so key callbacks never overlap
	 * update().
	 */
	protected Object lock = null;

	// -255 means no key is held
	private int _tmpRptKey = -255;

	/**
	 * Frames counted since the held key was pressed or last repeated.
	 */
	private int _tmpRptCount = 0;

	/**
	 * 渲染延时，默认为100毫秒
	 */
	private int _delay = 100;

	/**
	 * 0 and 1 are the splash sequences, 2 and above the game proper; release sets -1.
	 */
	private int state = 0;

	/**
	 * Splash images, loaded on the first frame of states 0 and 1 and dropped when each state ends.
	 */
	Image bkIcon,logo;
	/**
	 * Frames elapsed in the current state. Each state change sets it to 0, and the frame's final
	 * increment then makes it 1, which is the frame on which the next splash builds its layers.
	 */
	int _index=0;
	public BaseGameCanvas(int initialState) {
		sprites = new SceneManager();
		_t = new Thread(this);
		lock = new Object();
		// A negative start state is clamped to 0, the first splash.
		state = Math.max(initialState, 0);
		keyRepeatTime = 300;
	}

	public void startLoop() {
		// A Thread can be started only once, so a second call throws IllegalThreadStateException.
		_t.start();
	}

	public void setState(int state) {
		// A negative state is ignored, but the frame counter is still reset.
		if (state >= 0)
			this.state = state;
		_index=0;
	}

	public int getState() {
		return state;
	}

	public boolean setFrameDelay(int delay) {
		if (delay > 0) {
			_delay = delay;
			return true;
		} else
			return false;
	}

	/**
	 * key press time threshold to trigger a repeat key event on same key
	 */
	private int keyRepeatTime;

	/**
	 * Only values above 100 ms are accepted; repeat fires once frames times _delay reaches the
	 * threshold.
	 */
	public boolean setRepeatThreshold(int autoTime) {
		if (autoTime > 100) {
			keyRepeatTime = autoTime;
			return true;
		} else
			return false;
	}

	/**
	 * 绘制景物
	 */
	final protected void paint(Graphics g) {

		// A true paintBackground skips the sprite layer; paintContent is drawn either way. The
		// scene is read once, as release may clear sprites while this paints.
		SceneManager scene = sprites;
		if (!paintBackground(g) && scene != null) {
			for (int i = 0; i < scene.getLayerCount(); i++) {
				Sprite s = scene.getLayer(i, false);
				if (s != null) {
					s.draw(g);
				}
			}
		}
		paintContent(g);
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
		// currentThread is captured once, so the test fails as soon as release or a subclass
		// replaces _t.
		for (Thread currentThread = Thread.currentThread(); currentThread == _t;) {

			try {
				long time = System.currentTimeMillis();
				synchronized (lock) {
					
					if(state==0){
						 // On the second frame of state 0, this adds three sprites: a full-screen
						 // fill, the first image centred above where the second will sit (hidden
						 // for now), and the second image.
						 if(_index==1)
						  {
							 try{
								  Sprite bkCsl=new Sprite("BKCLS", 0, new Integer(0xffffff) , this.getWidth(), this.getHeight(),1, true); 
								  bkCsl.drawFrame(0, 0, this.getWidth(),  this.getHeight(), 0, 0, 0);
								  sprites.addLayer(bkCsl);
								    
								  bkIcon = Image.createImage("/icons/ml0.png");
								  logo= Image.createImage("/icons/ml1.png");
						    	  Sprite sprite = new Sprite("M2", 1, bkIcon, this.getWidth(), this.getHeight(), 3, false);
						    	  sprite.drawFrame(0, 0,  bkIcon.getWidth(),  bkIcon.getHeight(), (this.getWidth()-bkIcon.getWidth())/2, (this.getHeight()-bkIcon.getHeight()-logo.getHeight())/2, 0);
						   	      sprite.setVisible(false, 0);
						    	  sprites.addLayer(sprite);
						    	  
						    	   sprite = new Sprite("M1", 1, logo, this.getWidth(), this.getHeight(), 2, false);
						    	   sprites.addLayer(sprite);
						    	  }catch(Exception e){
						    		  e.printStackTrace();
						    	  }
						    	  
						    	 
						  }
						 
							   Sprite  sprite = sprites.getLayer(2, true);
							   // Reveals the second image left to right over frames 0 to 10, since
							   // its drawn width is logo width * _index / 10; a 90 px logo shows
							   // 27 px at frame 3 and all 90 px at frame 10.
							   if(_index<11)
							   {
								   if(sprite!=null){
								   sprite.drawFrame(0, 0, logo.getWidth()*(_index)/(10), logo.getHeight(), (this.getWidth()-logo.getWidth())/2, (this.getHeight()-bkIcon.getHeight()-logo.getHeight())/2+bkIcon.getHeight(), 0);
								   sprite.setVisible(true, -1);
								   }
							   }
							   else if(_index==11)
								   sprites.getLayer(3, true).setVisible(true, 1);
							   else if(_index>15)
							   {
								   // Reached at frame 16, after frame 11 showed the layer fetched
								   // with 3 and frames 12 to 15 held still; the images are dropped
								   // and state 1 begins.
								   state++;
								   bkIcon=null;
								   logo=null;
								   _index=0;
							   }
						     
					}
					else if(state==1){
						   Sprite sprite;
						   
						   if(_index<25)
						   {
							   // Frame 1 of state 1 clears the scene and builds a full-screen
							   // fill, a picture at the top left, a logo at 7/13 of the height,
							   // and a ball strip cut into six frames placed over the logo.
							   if(_index==1)
							   {
								   try{
								   sprites.clear();
								   Sprite p_Sprite = new Sprite("CLS", 0, new Integer(0xffffff) , this.getWidth(), this.getHeight(),1,false); 
								   p_Sprite.drawFrame(0, 0, this.getWidth(),  this.getHeight(), 0, 0, 0);
								   sprites.addLayer(p_Sprite);
								   
								   bkIcon = Image.createImage("/icons/ml2.png");
								   logo= Image.createImage("/icons/logo.png");
						    	   p_Sprite = new Sprite("M3", 1, bkIcon, this.getWidth(), this.getHeight(), 2, true);
						    	   p_Sprite.drawFrame(0, 0,  bkIcon.getWidth(),  bkIcon.getHeight(), 0, 0, 0);
						    	   sprites.addLayer(p_Sprite);
						    	   
						    	   p_Sprite = new Sprite("LY1", 1, logo, this.getWidth(), this.getHeight(), 3, true);
						    	   p_Sprite.drawFrame(0, 0, logo.getWidth(), logo.getHeight(), (this.getWidth()-logo.getWidth())/2, 7*this.getHeight()/13, 0);
						    	   sprites.addLayer(p_Sprite);
						    	   										   
						    	   // bkIcon is reused for the ball strip, so later frames slice it
						    	   // by bkIcon.getWidth()/6.
						    	   bkIcon = Image.createImage("/icons/ball.png");
						    	   sprite = new Sprite("LY2", 1, bkIcon, this.getWidth(), this.getHeight(), 4, false);
						    	   sprite.drawFrame(0, 0, bkIcon.getWidth()/6, bkIcon.getHeight(), (this.getWidth()-logo.getWidth())/2+20, 7*this.getHeight()/13+10, 0);
						    	   sprite.setVisible(true, -1);
						    	   sprites.addLayer(sprite);
						    	   }catch(Exception e){
						    		   e.printStackTrace();
						    	   }
							   }
							   else
							   {
								  sprite = this.sprites.getLayer(4, true);
								  if(sprite!=null){
								  // Frames 2 to 24 cycle the ball strip, using slice _index % 6;
								  // at frame 8, slice 2 of a 240 px strip starts at x 80.
								  sprite.drawFrame(bkIcon.getWidth()/6*((_index)%6), 0, bkIcon.getWidth()/6, bkIcon.getHeight(), (this.getWidth()-logo.getWidth())/2+20, 7*this.getHeight()/13+10, 0);
								  }
							   }
						   }
						   else{
							   // Frame 25 ends the splash, and the scene is emptied before state 2
							   // takes over.
							   bkIcon=null;
							   logo=null;
							   sprites.clear();
							   state++;
							   _index=0;
						   }
						   
					}
					else if (state >= 2) {
						// Key repeat is only checked once both splashes are over.
						checkKeyRepeat();
						update();
					}
					_index++;
				}
				// Repaint and the blocking serviceRepaints run outside the lock, so the UI thread
				// is not left waiting on the lock while this thread waits for it to paint.
				this.repaint();
				this.serviceRepaints();
				synchronized (lock) {
					if (this.sprites != null) {
						this.sprites.update();
					}
				}

				// Pads each frame to _delay: with the default 100 ms, a 30 ms frame waits 70 ms,
				// while a frame at or over the delay only yields.
				int time_diff = (int) (System.currentTimeMillis() - time);
				if (time_diff < _delay)
					synchronized (this) {
						this.wait(_delay - time_diff);
					}
				else
					Thread.yield();
			} catch (InterruptedException _ex) {
			}
		}
	}

	/**
	 * check whether need to send a key repeat event
	 */
	private boolean checkKeyRepeat() {
		// With the default 100 ms delay and 300 ms threshold, onKeyRepeat fires on the third frame
		// of a hold and on every third frame after that.
		if (_tmpRptKey != -255) {
			_tmpRptCount++;
			if (_tmpRptCount * _delay >= keyRepeatTime) {
				onKeyRepeat(_tmpRptKey);
				_tmpRptCount = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Called while a key is held, each time the hold time reaches
	 * keyRepeatTime.
	 */
	public abstract void onKeyRepeat(int keyCode);

	/**
	 * restarts the key repeat timer
	 */
	public void resetKeyHold() {

		// The held key stays recorded, so the next repeat comes only after a full threshold.
		_tmpRptCount = 0;
	}

	/**
	 * get keyRepeatCode
	 */
	public int getPendingKey() {
		// Returns -255 when no key is held.
		return this._tmpRptKey;
	}

	public void release() {
		// Destroys the scene, clears _t to end the loop after its current frame and drops the
		// splash images; the state becomes -1, a value setState cannot set.
		if (sprites != null) {
			sprites.destroy();
		}
		sprites = null;
		_t = null;
		bkIcon = null;
		logo = null;
		state = -1;
	}

	public abstract void update();

	public abstract void onEvent(Object source);

	public abstract boolean paintBackground(Graphics g);

	public abstract void paintContent(Graphics g);

	public abstract void onKeyReleased(int keyCode);

	public abstract void onKeyPressed(int keyCode);
}
