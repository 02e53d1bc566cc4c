/*
 * Shows a scrolling help text popup. The constructor adds a fixed footer and starts a thread that
 * splits the text into lines that fit beside the scroll bar, packing each line's start and length
 * into one int. render draws according to redrawMode: 2 repaints the title and bottom bars as well
 * as the body, 1 repaints only the body and scroll bar, and every render resets it to 0. Keys
 * scroll one line at a time between 0 and maxScroll and are ignored while a full redraw is
 * pending.
 */
package app.screen.popup;

import app.engine.Releasable;

import app.engine.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen extends Sprite implements Releasable, Runnable {
	
	private StringBuffer textBuffer; 

	private Font titleFont; 

	private Font bodyFont; 

	// length in the high 16 bits, start offset in the low 16 bits
	private int[] lineOffsets = new int[200]; 

	/**
	 * Highest first-line index: the number of lines beyond what fits between the two 20 px bars,
	 * never below 0.
	 */
	private int maxScroll; 

	private int scrollOffset; 

	/**
	 * 2 means a full redraw is pending, 1 the body only, and 0 nothing to draw.
	 */
	private int redrawMode;

	private static final int scrollThumbHeight = 30; 

	private int scrollBarWidth = 8; 

	private int lineCount = 0;

	public HelpScreen(String text, int width, int height) {
		super("help", 3, "Help", width, height,0xfffff2,false);
		
		// A 240 px width gives a 12 px bar.
		this.scrollBarWidth=width/20;
		
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		
		bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		
		if (text != null){
			// Three leading spaces indent the first line.
			textBuffer = new StringBuffer("   " + text);
			
		} else {
			textBuffer = new StringBuffer();
		}
		textBuffer.append("\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u5ba2\u670dEmail\uff1aservice@help.example\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n  ");
		
		this.scrollOffset = 0;
		this.redrawMode = 0;
		// Wrapping runs in the background, so render and onKey work on whatever lines exist so
		// far.
		new Thread(this).start();
	}

	public void run() {
		this.wrapText();
	}

	private void wrapText() {
		int lineStart = 0;
		int lineBreak = 0;
		int firstLine = 0;

		try {
			int i;
			for (i = 0; (i < this.textBuffer.length()) && (textBuffer != null); ++i) {
				int char_c = this.textBuffer.charAt(i);
				// A newline becomes a space and closes the line, with that space included.
				if (char_c == '\n') {
					this.textBuffer.setCharAt(i, ' ');
					lineBreak = 1;
				} else if (lineStart != i
						&& this.bodyFont.stringWidth(this.textBuffer.toString().substring(lineStart, i)) >= this.width
								- this.scrollBarWidth - 12) {
					lineBreak = 1;
					// When the line is too wide, it ends before char i, and the step back makes
					// the loop test char i again as the start of the next line.
					--i;
				}

				if (lineBreak != 0) {
					ensureCapacity();
					// A 14-char line starting at offset 30 is stored as 14 << 16 | 30, so starts
					// and lengths must stay under 65536 to fit.
					this.lineOffsets[(this.lineCount++)] = ((i - lineStart + 1) << 16|lineStart);
					lineStart = i + 1;

					lineBreak = 0;
					// With 60 lines, a 320 px height and a 14 px font, this gives 60 - 280 / 14 =
					// 40.
					this.maxScroll = (this.lineCount - (this.height - 40)
							/ this.bodyFont.getHeight());
					if (this.maxScroll <= 0) {
						this.maxScroll = 0;
					} else if (firstLine == 0) {					
						firstLine = 1;
						this.redrawMode = 2;
						this.setVisible(true, 1);
					}
				}
			}
			// Any text after the last break becomes a final line.
			if (lineStart < this.textBuffer.length()) {
				ensureCapacity();
				this.lineOffsets[(this.lineCount++)] = ((i - lineStart + 1) << 16|lineStart);
			}

			this.maxScroll = (this.lineCount - (this.height - 40)
					/ this.bodyFont.getHeight());
			if (this.maxScroll <= 0) {
				this.maxScroll = 0;
			}
			this.redrawMode = 2;
			this.setVisible(true, 1);
		} catch (Exception e) {
		}
	}

	/**
	 * grows lineOffsets by 200 entries when it is full
	 */
	private void ensureCapacity() {
		// Grows when at most one slot is free: at 199 lines out of 200, the array becomes 400.
		if (this.lineCount + 1 >= this.lineOffsets.length) {
			int[] grown = new int[this.lineOffsets.length + 200];
			System.arraycopy(this.lineOffsets, 0, grown, 0,
					this.lineOffsets.length);
			this.lineOffsets = grown;
		}
	}

	public void render(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		// The title and bottom bars are drawn only on a full redraw, the title twice, one pixel
		// apart.
		if (this.redrawMode >= 2) {
			g.setFont(titleFont);
			int titleHeight = titleFont.getHeight();
			g.setColor(14078934);

			g.fillRect(0, 0, this.width, 20);
			g.setColor(0);
			g.drawString("\u7528\u6237\u6307\u5357", this.width / 2 + 1, 11
					- titleHeight / 2, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0xff);
			g.drawString("\u7528\u6237\u6307\u5357", this.width / 2, 10
					- titleHeight / 2, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0xffffff);
			g.fillRect(0, this.height - 20, this.width, 20);
			g.setColor(0);
			g.drawString("\u8fd4\u56de", this.width - 4, this.height
					- (20 - titleHeight) / 2, Graphics.BOTTOM
					| Graphics.RIGHT);

		}

		if (this.redrawMode >= 1) {
			
			g.setFont(bodyFont);
			g.setColor(15723503);
			g.fillRect(0, 20, this.width, this.height - 20 - 20);

			g.setColor(0);
			// One fewer than visibleLines is drawn: with 280 px and a 14 px font, 20 fit and 19
			// are shown.
			int visibleLines = (this.height - 20 - 20)
					/ this.bodyFont.getHeight();
			for (int i = this.scrollOffset; (i < this.scrollOffset
					+ visibleLines - 1)
					&& (i < this.lineCount); ++i) {
				try {
					// The end index is (length + packed) & 0xFFFF, because + binds before &; this
					// equals start + length while that stays under 65536, and a bad range throws
					// so that line is skipped.
					g.drawString(this.textBuffer.toString().substring(
							this.lineOffsets[i] & 0xFFFF,
							(this.lineOffsets[i] >> 16)+this.lineOffsets[i] & 0xFFFF),
							0, 20 + (i - this.scrollOffset)
									* this.bodyFont.getHeight(), Graphics.TOP|Graphics.LEFT);
				} catch (Exception e) {
				}
			}

			g.setColor(0);
			g.fillRect(this.width - this.scrollBarWidth, 20,
					this.scrollBarWidth, this.height - 20 - 20);
			g.setColor(0xff6500);
			for (int i = 20; i < this.height - 20; i += 2) {
				g.drawLine(this.width - this.scrollBarWidth, i, this.width, i);
			}

			g.setColor(0xff0000);
			if (this.maxScroll > 0) {
				// The 30 px thumb travels the track as scrollOffset goes from 0 to maxScroll; with
				// 280 px between the bars and maxScroll 10, offset 5 puts it at 5 * 250 / 10 + 20
				// = 145.
				g.fillRect(this.width - this.scrollBarWidth, this.scrollOffset
						* (this.height - 20 - 20 - scrollThumbHeight) / this.maxScroll + 20,
						this.scrollBarWidth, scrollThumbHeight);
			}
		}
		// Reset, so the next render draws nothing until a key or the wrapper asks again.
		this.redrawMode = 0;
	}

	public int onKey(final int key, int c) {
		// Every key, -7 included, is ignored until a pending full redraw has been rendered.
		if (this.redrawMode >= 2) {
			return 0;
		}

		if (key == -7) {
			return 1;
		}
		switch (c) {
		case Canvas.UP:
			if (this.scrollOffset > 0) {
				--this.scrollOffset;
				this.redrawMode = 1;
				this.setVisible(true, 1);
			}
			break;
		case Canvas.DOWN:
			if (this.scrollOffset < this.maxScroll) {
				++this.scrollOffset;
				this.redrawMode = 1;
				this.setVisible(true, 1);
			}
			break;
		}
		return 0;
	}

	public void release() {
		if (textBuffer != null) {
			// Empties the buffer before dropping the reference.
			while (textBuffer.length() > 0) {
				textBuffer.deleteCharAt(0);
			}
		}
		textBuffer=null;
		titleFont = null;
		bodyFont = null;
		lineOffsets=null;
	}

}
