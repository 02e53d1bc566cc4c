/*
 * Draws an about popup: a centred logo with a six-frame ball animation over it, and text lines
 * below that scroll one line at a time. Its own thread advances the ball frame every 100 ms and
 * moves the first shown line, wrapping back to the top. render reads those two counters. Key -7
 * returns 1 to the caller; every other key returns 0.
 */
package app.screen.popup;

import app.engine.Releasable;

import app.engine.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AboutScreen extends Sprite implements Runnable,Releasable{

	private Thread animThread = null;

	private String[] lines = null;
	
	public Image ballImage=null;
	
	public Image logoImage=null;

	private int animFrame = 0;
	
	private int lineIndex=0;
 
	public AboutScreen(String[] extraLines,int _w, int _h, Canvas canvas) { 
		super("about", 3, "About",_w, _h, 0xfffff3,false);
		
		// Two fixed lines frame the caller's lines, one before and one after.
		lines=new String[extraLines.length+2];
		
		lines[0]="\u76d1\u5236\uff1a\u5f20\u4e09";
		for(int i=0;i<extraLines.length;i++){
			lines[i+1]=extraLines[i];
		}
		lines[lines.length-1]="\u56fe\u5c42\u9a71\u52a8\uff1a\u674e\u56db";
		
		try {
			ballImage = Image.createImage("/icons/ball.png");
			logoImage = Image.createImage("/icons/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The ball strip becomes the sprite's own image; it stays null if loading failed.
		this.image=ballImage;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	public void render(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		
		int x=(this.width-logoImage.getWidth())/2;
		// The logo block is centred vertically as if it were 120 px tall.
		int y=(this.height-120)/2;
		if (logoImage != null) {
			g.drawImage(logoImage, x, y,
							Graphics.TOP | Graphics.LEFT);
		}
		
		x+=22;
		y+=10;
		if (ballImage != null) {
			// Clips to one sixth of the strip and shifts the strip left, so only frame animFrame
			// shows: a 240 px strip at frame 2 moves 80 px.
			g.setClip(x,y, ballImage.getWidth()/6, ballImage.getHeight());
			g.drawImage(ballImage, x-ballImage.getWidth()*this.animFrame/6,
					y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0,0, this.width, this.height);
		
		g.setFont(font);

		// The text starts 4 px below the logo.
		y+=logoImage.getHeight()+4;

		g.setColor(0);
		int strW=0;
		// Draws from lineIndex while each line ends above the bottom 20 px; with height 320, y 150
		// and 12 px lines, 12 lines fit.
		for(int i=lineIndex;i<lines.length&&(i-lineIndex+1)*font.getHeight()+y<this.height-20;i++)
		{
			strW=font.stringWidth(lines[i]);
			g.drawString(lines[i], (this.width-strW)/2, y+(i-lineIndex)
				* font.getHeight(), Graphics.TOP|Graphics.LEFT);
		}
		
		g.setColor(0xff0000);
		// Soft key label at the bottom right, underlined across the last 32 px.
		g.drawString("\u8fd4\u56de", this.width - 4, this.height - 3, Graphics.BOTTOM|Graphics.RIGHT);
		g.drawLine(this.width - 32, this.height - 2, this.width, this.height - 2);		
	}
	
	public int onKey(final int key,int c) {
		if (key == -7) {
			return 1; 
		}
		return 0;
	}
	
	public void release() {
		lines = null;
		animThread = null;
		ballImage=null;
		logoImage=null;
		System.gc();
	}

	public void startAnimation() {
		// Reuses the existing thread object if there is one; starting the same thread twice throws
		// IllegalThreadStateException.
		if (this.animThread == null) {
			this.animThread = new Thread(this);
		}
		this.animThread.start();
	}

	public void run() {
		int _index=0;
		// Ends once release clears animThread.
		for (Thread currentThread = Thread.currentThread(); currentThread == animThread;) {
			try {
				long time = System.currentTimeMillis();
				// animFrame runs from 0 to 5, one step per tick, so the text moves one line every
				// 12 ticks, about 1.2 s.
				if (++this.animFrame >= 6) {
					this.animFrame = 0;
					// scroll the text one line every second full animation cycle
					if(++_index>1)
					{
						_index=0;
						if (++this.lineIndex >= lines.length) {
							this.lineIndex = 0;
						}
					}
				}			
				setVisible(true, 1);
				long time_diff = (System.currentTimeMillis() - time);
				// Ticks are padded to 100 ms.
				if (time_diff < 100L)
					synchronized (this) {
						wait(100L - time_diff);
					}
				else
					Thread.yield();
			} catch (Exception _ex) { 
			}
		}
	}

}
