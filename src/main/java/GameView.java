/*
 * Runs a full-screen tile-map action RPG as a state machine. The thread in run ticks update, or
 * the splash and intro animators, about once per frameDelay milliseconds while it holds lock; it
 * then repaints, and paint draws every scene-manager layer before paintContent adds the HUD, the
 * marquee and the fade overlays. Key presses also run under lock and go through onKeyPressed,
 * which hands them to an open panel, popup or image menu first and otherwise moves the hero. The
 * map, the hero and the sprites array are shared by all stages, and a sprite's index is also the
 * byte written into its map cells, so tileAt values from 0 to 49 are used as indices into sprites.
 * Tutorial progress moves through phase, stepsLeft and pendingAction, and progress is saved to and
 * loaded from the record store "save100" as little-endian ints through the writePos cursor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.engine.SceneManager;
import app.engine.Sprite;
import app.screen.GameScreen;
import app.screen.popup.ImageMenu;

/**
 * The constructor only prepares the thread, images and music, so startThread must be called before
 * any state advances. The same object is passed to ImageMenu and PopupMenu as their GameScreen,
 * and onEvent reads the selected label from whichever of them is open.
 */
public class GameView extends FullCanvas implements Runnable, GameScreen {

	/*
	 * 屏幕状态：-1已释放，0闪屏，1片头，3游戏中，4面板，5、6切换地图，7主菜单，8开场，9结束画面，10-14教学，24-26渐变
	 */
	protected volatile SceneManager sceneManager=null;
	/**
	 * run keeps looping only while the running thread is this one, so releaseResources setting it
	 * to null ends the loop at its next check.
	 */
	protected volatile Thread gameThread=null;
	/**
	 * Held by keyPressed, keyReleased and each tick in run, so key handling and update never run
	 * at the same time; paint itself runs outside it.
	 */
	protected Object lock=null;

	/**
	 * -255 means no key is held. keyPressed stores the raw code and keyReleased restores -255,
	 * which update and isLongPress both test.
	 */
	private int keyCode=-255;// 记录的键值
	private int keyRepeatCount=0;// 长按次数
	private int frameDelay=100;// 帧间隔(毫秒)
	/**
	 * Values are listed in the comment above. setState ignores negative values, so only
	 * releaseResources sets -1.
	 */
	private int state=0;
	Image splashImage,introImage ;
	/**
	 * Ticks since the last setState call; the splash and intro animations are scripted against it.
	 */
	int frameCounter=0;
	private int keyRepeatTime;// 长按判断时长(毫秒)，默认300
	/**
	 * Fade step for states 24 to 26. update raises it by one per tick, and the fade ends when it
	 * reaches 16.
	 */
	private int screenWidth,screenHeight,effectPhase=0;
	private BattleMap map = null;

	private BattleUnit hero = null;
	private BattleUnit[] sprites;
	/**
	 * targetMapId, tileX and tileY say where the next map load places the hero, in 24-pixel tiles.
	 * The saved fields hold the respawn point that state 26 uses and saveGame writes.
	 */
	private int targetMapId = -1,tileX,tileY,savedDirection,savedMapId,savedTileX,savedTileY;

	private Image uiImage = null, itemImage;
	 private Image[] images = new Image[7];
	private  Image dropImage = null;
	 private Image bgImage = null;
	private Image lightImage = null;
	private Image dialogImage = null;
	private Image cellImage = null;
	 private Image totemImage = null, arrowImage = null;

	/**
	 * Ids for new layers start here. sortDrawOrder reuses this counter to hand out depths, so
	 * sprites created later continue numbering from the last depth given.
	 */
	private int nextSpriteId = 256;
	/**
	 * Cycles from 0 to 9 once per play tick; it picks the arrow and chevron animation frames.
	 */
	private int animFrame = 0;

	private PopupMenu popup = null;
	private ImageMenu menu ;
	private Image cursorImage = null;
	private ScreenPanel dialog = null;
	private String message = "";
	/**
	 * Pixels the marquee message has moved left; the message is cleared once this passes 400.
	 */
	private int messageTimer = 0;
	/**
	 * selectedSprite indexes sprites for the NPC that the current popup or talk panel is about,
	 * and is -1 when there is none. popupX and popupY hold the popup's screen position.
	 */
	private int selectedSprite = -1, popupX, popupY;

	private TheMidlet midlet;
	private Font font;
	/**
	 * Byte cursor shared by writeInt and readInt; it must be 0 before a save or load starts.
	 */
	public int writePos;
	/**
	 * subState is 0 at the main menu, 1 after the opening panel, 2 when continuing a save and 3
	 * once the new map is loaded. State 24 loads the save only for 2, and the fade covers the
	 * hotbar only below 3.
	 */
	private int subState;
	/**
	 * Static, so they outlive a GameView; resetGame zeroes them and the save record stores them.
	 * keyStats[0] >> 16 is compared with 7, 9 and 10 to trigger NPC changes, and keyStats[4] == 2
	 * makes loadSprites reapply those changes. flags[7] == 1 marks the tutorial as finished, and
	 * flags 6, 8 and 9 suppress the NPC types 71, 72 and 73.
	 */
	public static int[] keyStats = new int[] { 0, 0, 0, 0, 0 },
			flags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 , 0, 0};
	private static final int[] offsets;
	/**
	 * phase is the tutorial step and stepsLeft counts the inputs still needed in it; resetGame
	 * restores them to 0 and 100.
	 */
	private int phase = 0,stepsLeft = 100;

	/**
	 * Directions the hero is steered through in state 14, one entry each time it stands on a tile.
	 */
	private static final int[] actionKeys = new int[] { -3, -3, -1, -1, -1};
	private int dialogIndex = 0;
	/**
	 * Each row is a spawn point: tile column, tile row, and the value written as the summoned
	 * sprite's fourth data byte, which initGenericSprite passes to the BattleUnit constructor.
	 */
	private static final byte[][] summonPoints = { { 19, 0, 45 },
			{ 20, 2, 45 }};
	
	 /**
	  * Index of the sprite whose strike effect drawAttackEffect draws, or -1 when there is none.
	  */
	 private int lightSpriteIndex = -1;
	/**
	 * One-shot request for paintContent to draw the hotbar on the next paint.
	 */
	private boolean needRedraw = false;

	private Image bubbleImage=null,menuImage=null;
	private Image vignetteImage = null;

	private boolean needsPaint = true;

	/**
	 * Static so that the music setting is shared; loadGame sets it from the saved mode.
	 */
	private static boolean soundOn = true;
	/**
	 * Two looping MIDI tracks; BattleMap.songIndex maps a map id to one of them.
	 */
	private Skill[] songs = new Skill[2];
	private Skill[] soundEffects=null;

	private  int[] keyMap = new int[] { -3, 114 };// 0,'r'

	/**
	 * Loads the fixed UI images as slices of /M.png using the offsets table and prepares the
	 * songs. The thread is created but not started, and the size read here from getWidth and
	 * getHeight is kept for all later layout.
	 */
	public GameView(TheMidlet midlet) {
		sceneManager =new SceneManager();
		gameThread=new Thread(this);
		lock=new Object();
		setState(0);// 设置屏幕状态
		keyRepeatTime = 300;
		this.midlet = midlet;

		screenWidth = getWidth();
		screenHeight = getHeight();

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Each slice runs from one offsets entry to the next; for example, bgImage uses
		// offsets[11] to offsets[12].
		bgImage = loadImage("/M.png", offsets[11], offsets[12]);

		totemImage = loadImage("/M.png", offsets[9], offsets[10]);
		bubbleImage = loadImage("/M.png", offsets[13], offsets[14]);
		menuImage = loadImage("/M.png", offsets[14], offsets[15]);
		
		vignetteImage = loadImage("/M.png", offsets[15], offsets[16]);
		

		cursorImage = loadImage("/M.png", offsets[16], offsets[17]);
		arrowImage = loadImage("/M.png", offsets[17], offsets[18]);
		// The Skill objects here wrap the song resources at volume 50 with looping on.
		for (int i = 0; i < songs.length; i++) {
			songs[i] = new Skill("/song" + i + ".mid", "audio/midi");
			songs[i].volume = 50;
			songs[i].looping = true;
		}
		
	
	}

	/*
	 * 绘制菜单和画面
	 */
	public void paintContent(Graphics g) {
		// Draws what the layers cannot, after paint has drawn all of them: the one-shot hotbar,
		// then either the play HUD and marquee or the fade curtain.
		int state = getState();
		try {
			// The hotbar is redrawn only when needRedraw was set, after a panel closes or a new
			// map loads, and the flag is then cleared.
			if (needRedraw) {
				ScreenPanel.drawHotbar(g, 13, screenHeight - 27,
						hero, dialogImage, totemImage, bubbleImage, true);
				needRedraw = false;
			}
			// While a popup is open or a panel is up, the layers alone make up the screen.
			if (popup != null || state == 4) {
				return;
			}
			if (state == 3) {
				// Draws the hero's bars first, then the bars of the sprite packed in
				// map.hudTarget; drawHud skips the second once its frame count runs out.
				drawHud(g, -1);
				drawHud(g, map.hudTarget);
				hero.drawSkillEffect(g);

				// The arrow strip holds frames 40 pixels apart, and animFrame % 3 picks one. The
				// clip keeps the drawing above y = 175, so with a top of 160 only 15 rows show.
				if ((hero.statusFlags & 4) == 4 || hero.state == 0x12F) {
					g.setClip(hero.posX - map.scrollX - 8, hero.posY
							- map.scrollY - 30, 40, Math.min(30, 175
							- (hero.posY - map.scrollY - 30)));
					g.drawImage(arrowImage, hero.posX
							- map.scrollX - 8 - (animFrame % 3) * 40,
							hero.posY - map.scrollY - 30, Graphics.TOP | Graphics.LEFT);
				}

				// The text is drawn in black and then in white one pixel down and right as a
				// shadow. It starts at screenWidth - 8 and moves 3 pixels left per paint, so on a
				// 176-pixel screen it starts at x 168 and is cleared after 134 paints, when the
				// timer first exceeds 400.
				if (message != "") {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.drawString(
							message, screenWidth - 8 - messageTimer, screenHeight
									- 34, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(16777215);
					g.drawString(
							message, screenWidth - 8 - messageTimer + 1,
							screenHeight - 33, Graphics.BOTTOM | Graphics.LEFT);
					messageTimer += 3;
					if (messageTimer > 400) {
						message = "";
					}
				}

				if (map != null) {
					// Map 15 is the one initGame loads first, so the skip hint appears only there.
					if (map.mapId == 15) {
						g.setColor(16777215);
						g.drawString("按*键可跳过教学", 174, 2,
								Graphics.TOP | Graphics.RIGHT);
					}
				}
			} else if (state >= 24 && state <= 26) {
				// A 26-row strip of ARGB pixels, coloured from the state and effectPhase, is built
				// on every paint and stamped down the screen in bands. With a height of 208 that
				// makes 8 bands, and any rows below the last whole band are not covered.
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
					int[] rgb = new int[screenWidth * 26];
					for (int i = 0; i < rgb.length; i++) {
						if (state == 24) {
							rgb[i] = effectPhase * 268435456;
						} else {
							if (state == 26) {
								rgb[i] = effectPhase * 285147136;
							} else {
								rgb[i] = -268435456 - effectPhase * 268435456;
							}
						}
					}
					// Before the new map is loaded (subState below 3) the whole screen is covered.
					// Afterwards the bottom 33 rows, where the hotbar sits, are left out.
					if (subState < 3) {
						g.setClip(0, 0, screenWidth, screenHeight);
						for (int i = 0; i < screenHeight / 26; i++) {
							dg.drawPixels(rgb, true, 0, screenWidth, 0, i * 26,
									176, 26, 0, DirectGraphics.TYPE_INT_8888_ARGB);
						}
					} else {
						g.setClip(0, 0, screenWidth, screenHeight - 33);
						for (int i = 0; i < screenHeight / 26; i++) {
							dg.drawPixels(rgb, true, 0, screenWidth, 0, i * 26,
									176, 26, 0, DirectGraphics.TYPE_INT_8888_ARGB);
						}
					}
					// Only the fade-in on a new map shows the map's name, centred 50 pixels from
					// the top.
					if (state == 25) {
						g.setColor(16777215);
						g.drawString(BattleMap.mapNames[map.mapId], screenWidth / 2, 50,
								Graphics.TOP | Graphics.HCENTER);
						return;
					}

				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 处理菜单选择
	 */
	public void onEvent(Object st) {
		// Resets writePos so that a save triggered by this choice writes the record from byte 0.
		this.writePos = 0;
		String tmp;
		// The label comes from the main image menu when it is open, otherwise from the popup. Both
		// layers are then removed, so every label below runs with no menu on screen.
		if (menu != null) {
			tmp = menu.getSelectedLabel();
		} else {
			tmp = popup.getSelected();
		}
		if (popup != null) {
			sceneManager.removeLayer(popup.getId(), true);
		}
		if (menu != null) {
			sceneManager.removeLayer(menu.getId(), true);
		}
		popup = null;

		needsPaint = true;
		menu = null;
		// Returning to the main menu saves first, stops both songs and clears all run state
		// through resetGame.
		if (tmp.equals("主菜单")) {
			map.release(true);
			saveGame();
			for (int i = 0; i < songs.length; i++) {
				songs[i].stop();
			}
			resetGame();
			setState(7);// 主菜单
		} else {
			// The popup label shows the current setting, so choosing "音效开" turns sound off and
			// "音效关" turns it on. BattleUnit.mode follows the choice only while a hero exists.
			if (tmp.equals("音效开")) {
				if (hero != null) {
					BattleUnit.mode = 0;
				}
				soundOn = false;
				this.songs[BattleMap.songIndex[map.mapId]].stop();
			} else {
				if (tmp.equals("音效关")) {
					if (hero != null) {
						BattleUnit.mode = 1;
					}
					soundOn = true;
					// Music plays only on maps whose id is divisible by 4, the same test update
					// uses after a fade.
					if ((map != null) && (map.mapId % 4 == 0)) {
						this.songs[BattleMap.songIndex[map.mapId]].play();
					}
				} else {
					if (tmp.equals("保存")) {
						saveGame();
					} else {
						if (tmp.equals("退出")) {
							map.release(true);
							midlet.quit();
						} else {
							// "start" shows the opening panel in state 8; when it finishes, update
							// fades into the first map.
							if (tmp.equals("start")) {
								introImage = null;
								dialog = new ScreenPanel(hero, "开场",
										uiImage, null, null, null);
								setState(8);
							} else {
								// Opening the store with create set to false throws when no save
								// exists, so "continue" then only prints the error. Otherwise
								// subState 2 makes state 24 load the save.
								if (tmp.equals("continue")) {
									try {
										RecordStore.openRecordStore("save100",
												false).closeRecordStore();
										subState = 2;
										setState(24);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									if (tmp.equals("exit"))
										midlet.quit();
									else {
										// "继续" and "取消" only close the popup.
										if ((tmp.equals("继续"))
												|| (tmp.equals("取消")))
											;
										else {
											
											// Any other label opens a panel in that mode and
											// switches to state 4. "交谈" with a selected NPC shows
											// that NPC's text, chosen by its gold field, with a
											// portrait offset of facing * 24.
											introImage = null;
											if (dialog == null) {
												dialog = new ScreenPanel(hero,
														tmp, uiImage,
														dialogImage,
														totemImage, bubbleImage);
												
												setState(4);
												if ((tmp.equals("交谈")) && (selectedSprite > -1)) {
													dialog.showDialog(
															sprites[selectedSprite].gold,
															dropImage,
															sprites[selectedSprite].facing * 24,
															true);
													updateViews();
												}
											}
											
										}

									}
								}
							}
						}
					}
				}
			}
		}
		// Adds the panel created above, if there is one, as a scene layer.
		flushDialog();
	}

	/**
	 * Opens the tutorial panel for the current phase and sets how many inputs the phase needs. A
	 * "交谈" panel shows text 0x80000 | (phase + stageOffset), because + binds tighter than |; phase
	 * 2 with offset 7 gives 0x80009. No new panel is made while one is already open.
	 */
	private void startDialog(int stageOffset, String mode) {
		if (phase > 5) {
			flags[7] = 1;
		}
		if (dialog == null) {
			dialog = new ScreenPanel(hero, mode, uiImage, dialogImage,totemImage, bubbleImage);
			if (mode.equals("交谈")) {
				dialog.showDialog(0x80000 | phase + stageOffset, dropImage, 0, false);
			}
			flushDialog();
		}
		// Phase 0 needs six direction presses and later phases need one input. Phases 3 to 5 also
		// set pendingAction 3, so each return to state 3 makes update open the item or skill panel
		// again.
		switch (phase) {
		case 0:
			stepsLeft = 6;
			break;
		case 1:
			stepsLeft = 1;
			break;
		case 2:
			stepsLeft = 1;
			break;
		case 3:
			stepsLeft = 1;
			pendingAction = 3;
			break;
		case 4:
			stepsLeft = 1;
			pendingAction = 3;
			break;
		case 5:
			stepsLeft = 1;
			pendingAction = 3;
		}
	}

	/**
	 * Judges one key press for tutorial phases 0 to 5 and returns the next pendingAction. It
	 * returns 0 for progress within a phase, 1 when the phase advanced (update then shows the next
	 * talk text through state 10), 2 for a wrong key (state 11 shows the text at offset 7) and 100
	 * to leave an open panel alone.
	 */
	private int checkStep(int key) {
		int val = 0;
		switch (phase) {
		case 0:
			// Phase 0 counts only the four direction codes, -1 to -4.
			if ((key < -4) || (key > -1)) {
				val = 2;
			} else {
				stepsLeft -= 1;
			}
			break;
		case 1:
			// Phases 1 and 2 want the two soft keys that open the system popup (-6) and the game
			// popup (-7) in onKeyPressed.
			if (key == -6) {
				stepsLeft -= 1;
			} else {
				val = 2;
			}
			break;
		case 2:
			if (key == -7) {
				stepsLeft -= 1;
			} else {
				val = 2;
			}
			break;
		case 3:
			// Phase 3 also fills skill slot 5 with a fixed value once -6 or -5 is pressed.
			if ((key == -6) || (key == -5)) {
				stepsLeft -= 1;
				hero.skillSlots[5] = 0x360001;
			} else {
				val = 2;
			}
			break;
		case 4:
			// Phase 4 advances once both of the first two equipment slots are non-zero. Until
			// then, any key other than -7, -3 and -4 returns 100, so the panel keeps handling it.
			if ((key == -7) || (key == -3) || (key == -4)) {
				val = 2;
			} else {
				if ((hero.equippedItems[0] != 0)
						&& (hero.equippedItems[1] != 0)) {
					phase += 1;
					val = 1;
				} else {
					val = 100;
				}
			}
			break;
		case 5:
			if (key == -7) {
				val = 2;
			} else {
				val = 100;
			}
			// Phase 5 advances as soon as the sum of every skill slot except the last is non-zero,
			// whatever key was pressed.
			int tmp = 0;
			for (int i = 0; i < hero.skillSlots.length - 1; i++) {
				tmp += hero.skillSlots[i];
			}
			if (tmp != 0) {
				phase += 1;
				val = 1;
			}
		}

		// Phases 0 to 3 advance here when their count runs out; for example, six direction presses
		// in phase 0 take stepsLeft from 6 to 0.
		if (stepsLeft <= 0) {
			phase += 1;
			val = 1;
		}
		return val;
	}

	/**
	 * One game tick for the current state; run calls it under lock for every state from 2 upward.
	 */
	public void update() {
		int i;
		byte tmp;
		int state = getState();
		try {
			// Music stops whenever the state is outside 3 to 7. Any exception here is printed and
			// the tick carries on.
			if ((soundOn) && (map != null) && (this.songs[BattleMap.songIndex[map.mapId]] != null)
					&& ((state > 7) || (state < 3))) {
				this.songs[BattleMap.songIndex[map.mapId]].stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (state) {
		case 3:
			if (popup == null) {
				// Hero state 0 is idle, and frame 0 means the hero stands exactly on a tile, so
				// this is where a new step or action starts.
				if (this.hero.state == 0) {
					if (hero.frame == 0) {
						// Reads the map cell just ahead in the direction from rollDirection; a
						// value from 0 to 49 is an index into sprites.
						tmp = 
								this.map.tileAt(hero.offsetX(
										this.hero.rollDirection(), 4, true),
										this.hero.offsetY(
												this.hero.rollDirection(), 4, true), true);
						i = getKeyCode();
						// A held key repeats movement on every tick, except the number keys, which
						// onKeyPressed handles once. With no key held, the hero keeps acting on a
						// live sprite in front of it.
						if ((i != -255) && ((i < Canvas.KEY_NUM0) || (i > Canvas.KEY_NUM9))) {
							handleMove(i);
						} else if ((tmp > -1) && (tmp < 50)
								&& (this.sprites[tmp].hp > 0)) {
							handleMove(this.hero.rollDirection());
						}
					} else if ((hero.frame > 0) && (hero.getMoveProgress() == 0)) {
						// A step in progress continues only once the hero's move progress is back
						// to 0.
						handleMove(this.hero.rollDirection());
					}
				} else if (this.hero.state < 0) {
					// A negative hero state is the death countdown run by tickSprite, which leads
					// to state 26.
					tickSprite(this.hero, -1);
				} else if (this.hero.getMoveProgress() == 0) {
					// Any other state is an action, and its result is applied once the movement
					// has finished.
					i = hero.takeAction(this.hero.rollDirection(), -1);
					applyTile(this.hero, this.hero.rollDirection(), i);
				}
				updateSprites();
				this.map.setVisible(true, 1);
				if (this.hero.state > -1) {
					hero.setVisible(true, 1);
				}
				hero.updateTurn(this.hero, this.animFrame,
						this.sprites);
				// Moves the hero's log message into the marquee and restarts its scroll.
				if (hero.messageLog != "") {
					message = hero.messageLog;
					hero.messageLog = "";
					messageTimer = 0;
				}
				animFrame += 1;
				if (animFrame == 10) {
					animFrame = 0;
				}
				// Draw depths are re-sorted by y on the first frame of a hero step.
				if (this.hero.frame == 1) {
					sortDrawOrder();
				}
			}
			// Until the tutorial is finished, pendingAction picks the next tutorial state: 1 leads
			// to 10, 2 to 11, 3 to 12 in phases 3 and 4 or to 13 in phase 5, and 4 to 14. Value 4
			// is not cleared here because state 14 replaces it itself.
			if (flags[7] == 0) {
				if (pendingAction == 1) {
					setState(10);
					pendingAction = 0;
				} else if (pendingAction == 2) {
					setState(11);
					
					pendingAction = 0;
				} else if ((phase >= 3) && (phase <= 4) && (pendingAction == 3)) {
					setState(12);
					pendingAction = 0;
				} else if ((phase == 5) && (pendingAction == 3)) {
					setState(13);
					pendingAction = 0;
				} else if (pendingAction == 4) {
					setState(14);
				}
			}
			break;
		case 4:
			// The map panel receives the held key on every tick, not once per press.
			if ((dialog.mode.equals("地图")) && (getKeyCode() != -255)) {
				this.dialog.onKey(getKeyCode(), 0);
			}
			this.dialog.tick();
			break;
		case 5:
			// State 5 only waits one tick before state 6.
			setState(state + 1);
			break;
		case 6:
			// If a map exit or a teleport changed targetMapId, the screen fades out through state
			// 24; otherwise visibility is refreshed and play resumes.
			this.map.setReady(false);
				if (targetMapId != map.mapId) {
					setState(24);
				} else {
					updateViews();
					setState(3);
				}
			break;
		case 7:
			subState = 0;
			// The main menu is built once and afterwards only made visible again.
			if (menu == null) {
				menu = new ImageMenu(62, 104, this.menuImage, new String[] {
						"start", "continue", "帮助", "关于", "exit" }, this);
				menu.setGap(6);
				try {
					sceneManager.addLayer(menu);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				menu.setVisible(true, 1);
			}

			break;
		case 8:
			// When the opening panel reports 1, the panel is removed and the fade starts at step
			// 14, so it lasts two ticks instead of sixteen.
			if (this.dialog.tick() == 1) {
				sceneManager.removeLayer(dialog.getId(), true);
				dialog = null;
				setState(24);
				effectPhase = 14;
				subState = 1;
			}
			break;
		case 9:
			if (this.dialog.tick() == 1) {
				resetGame();
				setState(7);
			}
			break;
		case 10:
			startDialog(0, "交谈");
			break;
		case 11:
			startDialog(7, "交谈");
			break;
		case 12:
			startDialog(0, "物品");
			setState(4);
			break;
		case 13:
			startDialog(0, "技能");
			setState(4);
			break;
		case 14:
			// Each time the hero stands on a tile, the next direction is taken. After the fifth is
			// read, play resumes with pendingAction 1 without moving in that direction, so the
			// last entry only sets the facing.
			if (dialogIndex < actionKeys.length) {
				if (hero.frame == 0) {
					hero.direction = actionKeys[(dialogIndex++)];
				}
				if (dialogIndex == actionKeys.length) {
					pendingAction = 1;
					setState(3);
					sortDrawOrder();
				} else {
					handleMove(hero.direction);
					updateViews();
				}
			}
			break;
		// States 24 (fade out) and 25 (fade in) run 15 steps and finish on the sixteenth.
		case 24:
		case 25:
			effectPhase += 1;
			if (effectPhase < 16) {
				updateViews();
				// The new map's sprites are created on the first fade-in step, and the hotbar is
				// redrawn once.
				if ((state == 25) && (effectPhase == 1)) {
					loadSprites();
					needRedraw = true;
				}
			} else {
				effectPhase = 0;
				if (state == 24) {
					this.introImage = null;
					// When continuing a save, any hero layer left over is dropped before initGame
					// runs.
					if ((subState == 2) && (hero != null)) {
						this.sceneManager.removeLayer(hero.getId(), true);
						hero = null;
					}
					clearSprites();
					// initGame builds a map and a hero only when map is null. loadGame then
					// overwrites targetMapId and the tile, so the map loaded next is the saved
					// one.
					initGame();
					if (subState == 2) {
						loadGame();
					}
					map.loadMap(targetMapId);
					// moveTo takes the left x and the bottom y in pixels: tile (4, 7) gives x 96
					// and y 191.
					this.hero.moveTo(
							this.tileX * 24, (this.tileY + 1) * 24 - 1, -1);
					setState(state + 1);
					subState = 3;
				} else {
					setState(3);
					// While the tutorial is unfinished, pendingAction 4 starts the scripted walk
					// of state 14 on the next play tick.
					if (flags[7] == 0) {
						pendingAction = 4;
					}
					if ((soundOn) && (map != null) && (map.mapId % 4 == 0)) {
						this.songs[BattleMap.songIndex[map.mapId]].play();
					}

					// One step in the current direction starts as soon as play resumes.
					handleMove(hero.rollDirection());
				}
			}
			break;
		// State 26 fades out after the hero's death and respawns it at the saved point with full
		// hp, no energy or status, and four fifths of its experience and gold, rounded down by
		// integer division: 123 gold becomes 4 * 24 = 96.
		case 26:
			effectPhase += 1;
			if (effectPhase < 16) {
				updateViews();
			} else {
				hero.direction = savedDirection;
				targetMapId = savedMapId;
				tileX = savedTileX;
				tileY = savedTileY;
				effectPhase = 0;
				clearSprites();
				map.loadMap(targetMapId);
				hero.moveTo(tileX * 24, (
						tileY + 1) * 24 - 1, -1);
				hero.hp = hero.getMaxHp();
				hero.energy = 0;
				hero.state = 0;
				hero.statusFlags = 0;
				hero.experience= 4 * (hero.experience/ 5);
				hero.gold= 4 * (hero.gold/ 5);

				// The fade-in that follows also reloads the sprites.
				setState(25);
			}
			break;
		}


	}

	/**
	 * Request passed from tutorial input to update's state switch. Values 1 to 4 pick states 10 to
	 * 14 as traced there, 0 means nothing is pending, and 100 from checkStep matches none of them.
	 */
	private int pendingAction = 0;

	/**
	 * Creates the map, the hero and the sound effects only when no map exists, starting on map 15
	 * at tile (4, 7) facing -1. Images already loaded are kept and reused.
	 */
	private void initGame() {
		if (map == null) {
			if (cellImage == null) {
				cellImage = loadImage("/cellImg.png", 0, 0);
			}
			
			map = new BattleMap(cellImage);
			map.loadMap(15);
			map.showOverlay = true;

			if (uiImage == null) {
				uiImage = loadImage("/M.png", 0, offsets[1]);
			}
			hero = new BattleUnit(0, nextSpriteId++, map,
					uiImage, true, 1);
			
			if(itemImage==null) itemImage = loadImage("/M.png", offsets[ 10], offsets[ 11]);
			hero.spriteImage = itemImage;

			if (soundEffects == null) {

				soundEffects = new Skill[7];

				for (int i = 0; i < soundEffects.length; i++) {
					try {
						// Sound slot 4 reuses "/0.wav". A sound that fails to load is printed and
						// left null.
						if (i == 4) {
							soundEffects[i] = new Skill("/" + 0 + ".wav",
									"audio/x-wav");
						} else {
							soundEffects[i] = new Skill("/" + i + ".wav",
									"audio/x-wav");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			hero.sounds = soundEffects;
			this.savedMapId = 15;
			targetMapId = savedMapId;
			savedTileX = 4;
			tileX = savedTileX;
			savedTileY = 7;
			tileY = savedTileY;
			this.savedDirection = -1;
			this.hero.direction = this.savedDirection;
			try {
				// The map layer is added before the hero layer.
				this.sceneManager.addLayer(this.map);
				sceneManager.addLayer(hero);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (dialogImage == null)
				this.dialogImage = loadImage("/M.png", offsets[8], offsets[9]);

			soundOn = true;
			BattleUnit.mode = 1;
		}
	}

	public void onKeyReleased(int keyCode) {

	}

	/**
	 * Routes one key press in this order: tutorial checks, an open panel, a popup, the main menu,
	 * and finally play controls in state 3.
	 */
	public void onKeyPressed(int key) {
		try {
			int state = getState();
			// Keys are ignored during fades and the scripted walk.
			if ((state == 24) || (state == 25) || (state == 14)) {
				return;
			}

			// 按*键跳过教学
			if ((key == Canvas.KEY_STAR) && (phase <= 6) && (dialog == null)
					&& (dialogIndex >= 4)) {
				// '*' skips the tutorial, but only after the scripted walk has taken at least
				// four steps.
				phase = 6;
				flags[7] = 1;
			}
			// Tutorial input counts only in the play or panel states, and only after the scripted
			// walk has read at least four directions.
			if (((state == 3) || (state == 4)) && (dialogIndex >= 4)) {
				if ((dialog == null) && (popup == null) && (phase < 3)
						&& (phase >= 0)) {
					// In phases 0 to 2 the key is judged only when no panel or popup is open.
					pendingAction = checkStep(key);
				} else if ((dialog != null) && (phase >= 3) && (phase <= 5)
						&& ((dialog.mode.equals("物品")) || (dialog.mode.equals("技能")))) {
					// In phases 3 to 5, with the item or skill panel open, any result other than
					// 100 turns the key into -7 before the panel below sees it.
					pendingAction = checkStep(key);
					if (pendingAction != 100) {
						key = -7;
					}
				} else if ((dialog == null) && (phase == 6)
						&& (flags[7] == 1)) {
					// After the tutorial is finished or skipped, the next key sends the hero to
					// map 0 at tile (6, 12) facing -2 through a fade. phase moves to 7, so this
					// happens only once.
					savedMapId = 0;
					targetMapId = 0;
					savedTileX = 6;
					tileX = 6;
					savedTileY = 12;
					tileY = 12;
					savedDirection = (this.hero.direction = -2);
					key = -2;
					phase += 1;
					setState(24);
				}
			}
			// -7 does nothing on the main menu or the ending screen.
			if (((state == 7) || (state == 9)) && (key == -7)) {
				return;
			}
			int result;
			if (dialog != null) {
				String panelMode = this.dialog.mode;
				// A positive result from the panel closes it along with any popup, and the panel's
				// mode decides what follows.
				result = this.dialog.onKey(key, getGameAction(key));
				if (result > 0) {
					this.sceneManager.removeLayer(this.dialog.getId(), true);
					this.dialog = null;
					if (this.popup != null) {
						this.sceneManager.removeLayer(this.popup.getId(), true);
						this.popup = null;
					}
					// Closing the opening panel starts the fade two steps from its end, as state 8
					// does.
					if (panelMode.equals("开场")) {
						this.setState(24);
						this.effectPhase = 14;
						this.subState = 1;
					} else if ((panelMode.equals("交谈"))
							&& (this.flags[9] == 1)) {
						this.dialog = new ScreenPanel(this.hero, "结束",
								this.uiImage, null, null, null);
						this.setState(9);
						try {
							this.sceneManager.addLayer(this.dialog);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ((panelMode.equals("关于"))
							|| ((panelMode.equals("帮助")) && (this.subState == 0))) {
						this.setState(7);
					} else {
						// Every other panel returns to play through states 5 and 6 and redraws the
						// hotbar. Closing an NPC's talk panel may then change that NPC.
						this.needRedraw = true;
						this.setState(5);
						if (this.selectedSprite > -1) {
							// With flags[8] set, the NPC whose gold field holds this value is
							// removed from its map cell and from the scene.
							if ((this.flags[8] == 1)
									&& (this.sprites[this.selectedSprite].gold == 589827)) {
								this.map.replaceCell(
										this.sprites[this.selectedSprite].posX,
										this.sprites[this.selectedSprite].posY,
										(byte) -this.sprites[this.selectedSprite].unitType,
										BattleMap.FREE, true);
								this.sceneManager.removeLayer(
										this.sprites[this.selectedSprite].getId(),
										true);
								this.sprites[this.selectedSprite] = null;
							} else if ((keyStats[0] >> 16 == 9)
									&& (this.sprites[this.selectedSprite].unitType == 72)) {
								// A keyStats[0] >> 16 value of 9, 7 or 10 converts the matching
								// NPC type 72, 71 or 73 through initSprite9, initSprite7 or
								// initSprite8.
								this.initSprite9(this.selectedSprite);
							} else if ((keyStats[0] >> 16 == 7)
									&& (this.sprites[this.selectedSprite].unitType == 71)) {
								this.initSprite7(this.selectedSprite);
							} else if ((keyStats[0] >> 16 == 10)
									&& (this.sprites[this.selectedSprite].unitType == 73)) {
								initSprite8(this.selectedSprite);
							}
						}
					}

					this.selectedSprite = -1;
				}
				// 返回值不小于1000时表示传送到的地图
				if (result < 1000) {
					return;
				}
				// result - 1000 is the destination map, and map / 4 selects its entry point. The
				// point is packed as x << 16 | y. For example, 1008 means map 8 and entry point 2.
				int tmp = result - 1000;
				targetMapId = tmp;
				this.tileX = (this.map.entryPoints[(tmp / 4)][0] >> 16);
				this.tileY = (this.map.entryPoints[(tmp / 4)][0] & 0xFFFF);
				savedMapId = targetMapId;
				savedTileX = tileX;
				savedTileY = tileY;
				// The hero faces the direction stored with the entry point, and the point also
				// becomes the saved respawn point.
				this.savedDirection = (this.hero.direction = this.map.entryPoints[(tmp / 4)][1]);
				return;
			}

			// With no panel open, the key goes to the popup or the main menu, and visibility is
			// refreshed after either.
			if (popup != null) {
				this.popup.handleAction(key, getGameAction(key));
				if (sceneManager != null) {
					updateViews();
				}
			} else if (menu != null) {
				this.menu.onKey(key, getGameAction(key));
				if (sceneManager != null) {
					updateViews();
				}
			} else {
				if (state == 3) {
					String tmp = null;
					// -6 opens the system popup, whose sound item reads "音效开" while
					// BattleUnit.mode is 1. During the tutorial the popup sits 18 pixels higher.
					if ((key == -6) && (popup == null)) {
						openMenu();
						if ((this.hero != null) && (BattleUnit.mode == 1)) {
							tmp = "开";
						} else {
							tmp = "关";
						}
						popup.setItems(
								new String[] { "继续", "主菜单", "帮助", "音效" + tmp,
										"保存", "退出" });

						this.popup.setBounds(2, 58, 60, 116);

						if (flags[7] == 0) {
							this.popup.setBounds(2, 40, 60, 116);
						}
					} else if ((key == -7) && (this.popup == null)) {
						// -7 opens the game popup at the right edge of the screen.
						openMenu();
						this.popup.setItems(new String[] { "继续", "技能",
								"物品", "任务", "状态", "地图" });
						this.popup.setBounds(this.screenWidth - 60, 58, 60, 116);
						if (flags[7] == 0) {
							this.popup.setBounds(this.screenWidth - 60, 41, 60,
									116);
						}
					} else if ((key == Canvas.KEY_NUM0) && (map != null)) {
						map.showOverlay = (!map.showOverlay);
					}
					// Number keys 1 to 5 stop here when findReadySkill reports no ready skill.
					if ((key >= Canvas.KEY_NUM1) && (key <= Canvas.KEY_NUM5)) {
						if (this.hero.findReadySkill(key) < 0) {
							return;
						}
					}
					// A new move starts when the hero stands idle on a tile, or when it is in
					// state 1 and the key is not the direction it is already taking.
					if (((hero.frame == 0) && (hero.state == 0))
							|| ((this.hero.state == 1)
									&& ((key < -4) || (key > -1) || (this.hero.rollDirection() != key)))) {
						hero.frame = 0;
						hero.state = 0;
						handleMove(key);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates a popup that reports to this object and adds it as a layer; callers then fill in its
	 * items and bounds.
	 */
	private void openMenu() {
		this.popup = new PopupMenu(this);
		try {
			this.sceneManager.addLayer(this.popup);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the current panel as a layer if there is one; any error is printed.
	 */
	private void flushDialog() {
		if (dialog != null) {
			try {
				sceneManager.addLayer(dialog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs one hero action and reacts to its result. 0 is a move that may scroll the map and
	 * use stairs, -51 to -57 is contact with an NPC whose unitType is the negated value, and
	 * -1000000 returns to play through state 5.
	 */
	private void handleMove(int key) {
		// The position before the action is kept so that scrolling can be tested at both the old
		// and the new position.
		int brX = this.hero.posX;
		int tlY = hero.getTop();

		int action = hero.takeAction(key, -1);
		if (action == 0) {
			if ((canScroll(this.hero.posX, hero.getTop(), key))
					|| (canScroll(brX, tlY, key))) {
				this.map.handleAction(this.hero.moveStep, getGameAction(key));
			}
			// Exits are checked only once the hero has arrived on a tile.
			if ((this.hero.frame == 0) && (checkStairs())) {
				setState(24);
			}
		} else if ((action >= -57) && (action <= -51)) {
			// 与NPC交互，弹出选项
			this.openMenu();
			// k is the popup height: 68 for three items, changed by 14 per item more or fewer, so
			// 82 for four items and 54 for two.
			int k = 68;
			this.updateViews();
			if (action == -51) {
				this.popup.setItems(new String[] { "取消", "买", "卖" });
			} else if (action == -52) {
				this.popup.setItems(new String[] { "取消", "传送", "学习" });
			} else if (action == -53){
				this.popup.setItems(new String[] { "取消", "买", "卖", "交谈" });
				k += 14;
			} else if (action == -54) {
				this.popup.setItems(new String[] { "取消", "传送", "学习", "交谈" });
				k += 14;
			} else if ((action <= -55) && (action >= -57)) {
				this.popup.setItems(new String[] { "取消", "交谈" });
				k -= 14;
			}

			// The popup is anchored at the first sprite of the matching type, which also becomes
			// selectedSprite.
			for (int i = 0; i < this.sprites.length; i++) {
				if ((this.sprites[i] == null)
						|| (this.sprites[i].unitType != -action)) {
					continue;
				}
				this.selectedSprite = i;
				this.popupX = (this.sprites[i].posX - this.map.scrollX);
				this.popupY = (this.sprites[i].getTop() - this.map.scrollY);
				break;
			}

			// The popup is kept on screen and above the 35-pixel hotbar area. With a height of 208
			// and k of 82, a popupY of 120 is moved up to 91.
			if (this.popupX + 40 > this.screenWidth) {
				this.popupX = (this.screenWidth - 45);
			}

			if (this.popupY + k > this.screenHeight - 35) {
				this.popupY = (this.screenHeight - 35 - k);
			}

			this.popup.setBounds(this.popupX, this.popupY, 40, k);
		} else if (action == -1000000) {
			this.needRedraw = true;
			// State 5 also redraws the hotbar.
			this.setState(5);
		}
	}

	/**
	 * Finds an exit at the hero's tile. Each exits row links two maps, with their ids at [0] and
	 * [1] and their tiles packed as x << 16 | y at [2] and [3]; a match on side j sends the hero
	 * to side 1 - j. For example, pixel (150, 100) is tile (6, 4), packed as 0x60004. The scan
	 * starts at row mapId / 2.
	 */
	private boolean checkStairs() {
		int k = this.hero.posX / 24 << 16 | this.hero.posY / 24;
		for (int i = this.map.mapId / 2; i < BattleMap.exits.length; i++) {
			for (int j = 0; j < 2; j++) {
				if ((BattleMap.exits[i][j] != this.map.mapId)
						|| (BattleMap.exits[i][(j + 2)] != k)) {
					continue;
				}
				this.targetMapId = BattleMap.exits[i][(-j + 1)];
				this.tileX = (BattleMap.exits[i][(-j + 3)] >> 16);
				this.tileY = (BattleMap.exits[i][(-j + 3)] & 0xFFFF);
				// Only destinations whose id is divisible by 4 become the saved respawn point.
				if (this.targetMapId % 4 == 0) {
					this.savedMapId = this.targetMapId;
					this.savedTileX = this.tileX;
					this.savedTileY = this.tileY;
					this.savedDirection = this.hero.rollDirection();
				}

				return true;
			}

		}

		return false;
	}

	/**
	 * Tells whether a move with this key should scroll the map from the given position. The margin
	 * is half the screen in whole tiles: a width of 176 gives 176 / 24 = 7, then 7 / 2 = 3, or 72
	 * pixels. Horizontal keys -3 and -4 scroll only while x lies between 72 and mapWidth - 72 -
	 * frame width, and vertical keys -1 and -2 follow the same rule on y.
	 */
	private boolean canScroll(int posX, int posY, int key) {
		if ((posX >= this.screenWidth / 24 / 2 * 24)
				&& (posX <= this.map.mapWidth - this.screenWidth / 24 / 2 * 24 - hero.getFrameWidth())
				&& ((key == -3) || (key == -4))) {
			return true;
		}
		if ((posY >= this.screenHeight / 24 / 2 * 24)
				&& (posY <= this.map.mapHeight - this.screenHeight / 24 / 2 * 24 - hero.getFrameWidth())
				&& ((key == -1) || (key == -2))) {
			return true;
		}

		return false;
	}

	public void onKeyRepeat(int keyCode) {
	}

	/**
	 * On the main menu the vignette covers the whole screen. The result is always false, so paint
	 * still draws every layer.
	 */
	public boolean paintBackground(Graphics g) {
		g.setFont(font);
		if ((getState() == 7) && (this.vignetteImage != null)) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(this.vignetteImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			return false;
		}

		return false;
	}

	/**
	 * Drops all run state, destroys the scene and releases the images and sounds. Clearing
	 * gameThread ends run, and state -1 matches no branch there.
	 */
	public void releaseResources() {
		this.resetGame();
		if (this.sceneManager != null) {
			this.sceneManager.destroy();
		}
		for (int i = 0; i < images.length; i++) {
			this.images[i] = null;
		}
		
		this.map = null;
		this.gameThread = null;
		this.splashImage = null;
		this.introImage = null;
		this.state = -1;
		this.bgImage = null;
		this.uiImage = null;
		this.totemImage = null;
		this.dialogImage = null;
		this.dropImage = null;
		this.bubbleImage = null;
		this.cursorImage = null;

		this.vignetteImage = null;
		this.menuImage = null;
		this.menu = null;
		this.lightImage = null;
		this.itemImage = null;
		this.cellImage = null;
		this.arrowImage = null;
		this.songs = null;
		this.soundEffects = null;
	}

	/**
	 * Clears the run for a new game: layers, panels, tutorial progress and the static keyStats and
	 * flags. pendingAction 4 starts the scripted walk after the first fade into a map.
	 */
	private void resetGame() {
		this.selectedSprite = -1;
		this.map = null;
		this.hero = null;
		clearSprites();
		this.sceneManager.clear();
		this.dialog = null;
		this.popup = null;
		this.menu = null;
		this.needsPaint = true;
		this.stepsLeft = 100;
		this.phase = 0;
		this.pendingAction = 4;
		this.dialogIndex = 0;
		for (int i = 0; i < keyStats.length; i++) {
			keyStats[i] = 0;
		}
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}

		this.message = "";
		this.nextSpriteId = 256;
	}

	/**
	 * Removes each sprite's layer and forgets the array, so loadSprites must rebuild it before
	 * updateSprites or sortDrawOrder run.
	 */
	private void clearSprites() {
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				if (this.sprites[i] != null) {
					this.sceneManager.removeLayer(this.sprites[i].getId(), true);
				}
				this.sprites[i] = null;
			}
		}
		this.sprites = null;
		this.lightSpriteIndex = -1;
	}

	/**
	 * Builds sprites from the map's data, six bytes per sprite: type, tile column, tile row, a
	 * fourth value, and two bytes packed into gold as high << 16 | low. The fourth value is the
	 * facing for types 50 and up and is passed to BattleUnit for types below 50. Types 71 to 73
	 * are special NPCs that flags 6, 8 and 9 suppress, and a skipped entry leaves a null slot.
	 */
	private void loadSprites() {

		this.map.hudTarget = 0;
		// The count comes from consecutive entries of spriteRanges[1], so map n has
		// spriteRanges[1][n + 1] - spriteRanges[1][n] sprites.
		int j, i = BattleMap.spriteRanges[1][this.map.mapId];
		int k = BattleMap.spriteRanges[1][(this.map.mapId + 1)] - i;
		this.sprites = new BattleUnit[k];
		// Sprite ids follow the hero's id.
		this.nextSpriteId = (this.hero.getId() + 1);
		for (int m = 0; m < k; m++) {
			byte tmp = this.map.spriteData[(m * 6)];
			if (tmp == 71) {
				if (this.flags[6] != 0) {
					continue;
				}
				this.sprites[m] = new BattleUnit(tmp,
						this.nextSpriteId++, this.map, this.uiImage, false, 1);

				// For example, bytes 2 and 5 give gold 0x20005, the value the talk panels later
				// pass to showDialog.
				this.sprites[m].gold = ((this.map.spriteData[(m * 6 + 4)] << 16) | this.map.spriteData[(m * 6 + 5)]);
				// keyStats[4] == 2 means a conversion has already happened, so it is applied again
				// on every load of this map.
				if (keyStats[4] == 2) {
					initSprite7(m);
				}
			} else if (tmp == 72) {
				if (this.flags[8] != 0) {
					continue;
				}
				if (images[3] == null) {
					images[3] = loadImage("/M.png", offsets[4], offsets[5]);
				}
				this.sprites[m] = new BattleUnit(tmp,
						this.nextSpriteId++, this.map, images[3], false, 1);

				this.sprites[m].facing = 0;

				this.sprites[m].gold = ((this.map.spriteData[(m * 6 + 4)] << 16) | this.map.spriteData[(m * 6 + 5)]);
				// Type 72 is converted for any keyStats[4] of 2 or more; types 71 and 73 only for
				// exactly 2.
				if (keyStats[4] >= 2) {
					initSprite9(m);
				}
			} else if (tmp == 73) {
				if (this.flags[9] != 0) {
					continue;
				}
				if (this.images[6] == null) {
					this.images[6] = loadImage("/M.png", offsets[12],offsets[13]);
				}
				
				this.sprites[m] = new BattleUnit(tmp,
						this.nextSpriteId++, this.map, images[6], false, 1);

				this.sprites[m].gold = ((this.map.spriteData[(m * 6 + 4)] << 16) | this.map.spriteData[(m * 6 + 5)]);
				if (lightImage == null) {
					lightImage = loadImage("/M.png", offsets[18], offsets[19]);
				}
				// Type 73 gets a four-entry inventory, which updateSprites and drawAttackEffect
				// use after initSprite8 turns it into type 8.
				this.sprites[m].inventory = new int[4];
				if (this.keyStats[4] == 2) {
					initSprite8(m);
				}
				

			} else {
				// Types below 50 are ordinary units built by initGenericSprite. All other types
				// use the drop image and take the fourth byte as their facing.
				if (tmp < 50) {
					initGenericSprite(m);
				} else {
					

						if (this.dropImage == null) {
							this.dropImage = loadImage("/M.png",
									offsets[7], offsets[8]);
						}
						this.sprites[m] = new BattleUnit(tmp,
								this.nextSpriteId++, this.map, this.dropImage,
								false, 1);

						this.sprites[m].facing = this.map.spriteData[(m * 6 + 3)];

						this.sprites[m].gold = ((this.map.spriteData[(m * 6 + 4)] << 16) | this.map.spriteData[(m * 6 + 5)]);
				}
			}
			if (this.sprites[m] != null) {
				// Position in pixels: the left x is column * 24 and the bottom y is (row + 1) * 24
				// - 1.
				j = this.map.spriteData[(m * 6 + 1)] * 24;
				int bottom = (this.map.spriteData[(m * 6 + 2)] + 1) * 24 - 1;
				this.sprites[m].moveTo(j, bottom, m);
				try {
					this.sceneManager.addLayer(this.sprites[m]);
				} catch (Exception ex) {
					System.out.println("Fun<CounstructSp> " + ex.toString());
				}
			}
		}

		// With flags[8] set, the first sprite whose gold has this value is removed from its cell
		// and from the scene, and the method returns there.
		if (this.flags[8] == 1) {
			for (int m = 0; m < k; m++) {
				if ((this.sprites[m] == null)
						|| (this.sprites[m].gold != 589827)) {
					continue;
				}
				this.map.replaceCell(this.sprites[m].posX, this.sprites[m].posY,
						(byte) -this.sprites[m].unitType, BattleMap.FREE, true);
				this.sceneManager.removeLayer(this.sprites[m].getId(), true);
				this.sprites[m] = null;
				return;
			}
		}
	}

	/**
	 * Runs one tick for every live sprite, then sets its visibility by whether it overlaps the
	 * play area, which is the screen minus the bottom 33 rows. Dying sprites are ticked only while
	 * visible.
	 */
	private void updateSprites() {
		for (int i = 0; i < this.sprites.length; i++) {
			if (this.sprites[i] == null) {
				continue;
			}
			this.sprites[i].updateTurn(this.hero, this.animFrame, null);
			// A type 8 sprite counts energy up each tick. When energy reaches animTimings[2][1]
			// and the sprite is on screen, it summons if none of its summon slots is occupied;
			// otherwise it marks the hero's position and strikes there later.
			if ((this.sprites[i].unitType == 8) && (this.sprites[i].hp > 0)) {
				if (this.sprites[i].energy++ == BattleUnit.animTimings[2][1]) {
					this.sprites[i].frame = 1;
					int j = this.sprites[i].posX;
					int tlY = this.sprites[i].getTop();
					if (rectsOverlap(
							j, tlY, this.sprites[i].getFrameWidth(), this.sprites[i].getFrameHeight(),
							this.map.scrollX, this.map.scrollY, this.screenWidth,this.screenHeight - 33)) {
						// 首次召唤时扩充精灵数组，留出召唤物位置
						if (this.sprites[i].equippedItems == null) {
							// Runs once per summoner. It adds summonPoints.length slots at the end of
							// sprites, and equippedItems records which of those slots is occupied,
							// with -1 meaning free.
							sprites[i].equippedItems = new int[summonPoints.length];
							for (int k = 0; k < summonPoints.length; k++) {
								this.sprites[i].equippedItems[k] = -1;
							}
							BattleUnit[] grown = new BattleUnit[this.sprites.length
									+ this.sprites[i].equippedItems.length];
							System.arraycopy(this.sprites, 0, grown, 0,
									this.sprites.length);
							this.sprites = grown;
						}
						// k is the first reserved slot at the tail of sprites. Slot k + j pairs
						// with spawn point summonPoints[j].
						int k = this.sprites.length - summonPoints.length;
						// Counts the leading free slots; j reaches the slot count only when every
						// slot is free.
						j = 0;
						while ((j < this.sprites[i].equippedItems.length)
								&& (this.sprites[i].equippedItems[j] == -1)) {
							j++;
						}

						if (j >= this.sprites[i].equippedItems.length) {
							for (j = 0; j < this.sprites[i].equippedItems.length; j++) {
								// A summon appears only in a free slot whose spawn cell is free.
								// Its type byte is 5 or 6 at random, and its last two data bytes
								// are 6.
								if ((this.sprites[i].equippedItems[j] == -1)
								&& (this.map.tileAt(summonPoints[j][0] * 24,
										(summonPoints[j][1] + 1) * 24 - 1, true) == BattleMap.FREE)) {
									this.map.spriteData[(k + j) * 6] = (byte) (Math
											.abs(BattleUnit.random.nextInt()) % 2 + 5);
									for (int m = 0; m < 3; m++) {
										this.map.spriteData[((k + j) * 6 + m + 1)] = summonPoints[j][m];
									}
									this.map.spriteData[((k + j) * 6 + 4)] = 6;
									this.map.spriteData[((k + j) * 6 + 5)] = 6;
									initGenericSprite(k + j);
									// The summon starts with bgImage and state 10000, a countdown
									// that later swaps in the image for its own type.
									this.sprites[(k + j)].image = bgImage;

									this.sprites[(k + j)]
											.moveTo(summonPoints[j][0] * 24,
													(summonPoints[j][1] + 1) * 24 - 1, k
															+ j);

									this.sprites[i].equippedItems[j] = (k + j);
									this.sprites[(k + j)].state = 10000;
								
								try {
									this.sceneManager.addLayer(this.sprites[(k + j)]);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

						this.sprites[i].energy = 0;
					} else {
						// With a summon still alive, the sprite records the hero's position for
						// drawAttackEffect instead of summoning.
						this.sprites[i].state = 1;
						this.sprites[i].inventory[0] = this.hero.posX;
						this.sprites[i].inventory[1] = this.hero.posY;
						this.lightSpriteIndex = i;
					}
				}
			} else if (this.sprites[i].energy > BattleUnit.animTimings[2][1] + 6) {
				// The strike lands six ticks after the mark, if the mark is still set, and the
				// cycle restarts.
				this.sprites[i].energy = 0;
				this.sprites[i].state = 0;
				if (this.lightSpriteIndex > -1) {
					this.sprites[i].strike(this.hero);
				}
				this.lightSpriteIndex = -1;
			} else {
				// Between those points frame is 0, and summon slots whose sprite has been removed
				// are freed.
				this.sprites[i].frame = 0;
				if (this.sprites[i].equippedItems != null) {
					for (int k = 0; k < this.sprites[i].equippedItems.length; k++) {
						if ((this.sprites[i].equippedItems[k] <= 0)
								|| (this.sprites[this.sprites[i].equippedItems[k]] != null)) {
							continue;
						}
						this.sprites[i].equippedItems[k] = -1;
					}
				}

			}
			} else if ((this.sprites[i].unitType < 50)
					|| ((this.sprites[i].unitType >= 71) && (this.sprites[i].unitType <= 73))) {
			// A summon's countdown from 10000 ends on its 24th tick, when state is 10023 before
			// the increment. The summon then takes images[unitType - 1].
			if (this.sprites[i].state >= 10000) {
				if (this.sprites[i].state++ > 10022) {
					this.sprites[i].state = 0;
					this.sprites[i].image = this.images[(this.sprites[i].unitType - 1)];
				}
			} else if ((this.sprites[i].frame != 0)
					|| (this.sprites[i].isNear(i, this.hero) != 1)) {
				// While a step is under way, or when isNear does not return 1, units below 50
				// wander at move step 4 unless status bit 2 is set. An action starts only if
				// chooseAction does not return 7 for the rolled direction.
				if ((this.sprites[i].unitType < 50)) {
					if (((this.sprites[i].statusFlags & 0x2) == 0)
							&& (this.sprites[i].frame == 0)) {
						this.sprites[i].moveStep = 4;
					}
					int m = this.sprites[i].rollDirection();
					if ((this.sprites[i].frame > 0)
							|| ((this.sprites[i].frame == 0) && (this.sprites[i].chooseAction(m, i) != 7))) {
						int action = this.sprites[i].takeAction(m, i);
						applyTile(this.sprites[i], m, action);
					}
				}
			} else if (((this.sprites[i].unitType == 71) && (keyStats[0] >> 16 == 7))
					|| ((this.sprites[i].unitType == 72) && (keyStats[0] >> 16 == 9))
					|| ((this.sprites[i].unitType == 73) && (keyStats[0] >> 16 == 10))) {
				// When isNear returns 1 and the NPC's type matches the keyStats[0] >> 16 value,
				// its talk panel opens, with the type 72 flag passed to showDialog, and play
				// pauses in state 4.
				this.dialog = new ScreenPanel(this.hero, "交谈",
						this.uiImage, this.dialogImage, this.totemImage, this.bubbleImage);
				
				this.dialog.showDialog(this.sprites[i].gold,
						(Image) this.sprites[i].image, 0,
						this.sprites[i].unitType == 72);
				
				this.selectedSprite = i;
				flushDialog();
				this.setState(4);
			} else if (this.sprites[i].unitType < 50) {
				// When isNear returns 1, other units below 50 step toward the hero at move step 8.
				int m = i;
				int k = chooseDirection(m);
				if ((this.sprites[m].statusFlags & 0x2) == 0) {
					this.sprites[m].moveStep = 8;
				}
				this.sprites[m].takeAction(k, m);
			}
			}

			if (!rectsOverlap(
					this.sprites[i].posX, this.sprites[i].getTop(),
					this.sprites[i].getFrameWidth(), this.sprites[i].getFrameHeight(),
					this.map.scrollX, this.map.scrollY, this.screenWidth, this.screenHeight - 33)) {
				this.sprites[i].setVisible(false, 1);
			} else {
				this.sprites[i].setVisible(true, 1);
				if (this.sprites[i].state < 0) {
					tickSprite(this.sprites[i], i);
				}
			}
		}

	}

	/**
	 * Tests two rectangles for overlap using inclusive end coordinates, so rectangles that only
	 * touch do not count. For (0, 0, 10, 10) against (10, 0, 5, 5), the right edge 9 lies below
	 * the left edge 10, so the result is false.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1,
			int h1, int x2, int y2, int w2, int h2) {
		int i = Math.max(x1, x2);
		int j = Math.max(y1, y2);
		int k = Math.min(x1 + w1 - 1, x2 + w2 - 1);
		int m = Math.min(y1 + h1 - 1, y2 + h2 - 1);
		if ((k < i) || (m < j)) {
			return false;
		}
		return true;
	}

	/**
	 * Picks a direction for sprite n toward the hero along the axis with the larger distance,
	 * where -4 and -2 lead to larger x and y and -3 and -1 to smaller. If chooseAction returns 7
	 * for that direction, the other axis is tried, then random rolls. After eight rejected rolls
	 * the method returns 57.
	 */
	private int chooseDirection(int n) {
		int direction;
		if (Math.abs(this.sprites[n].posX - this.hero.posX) > Math
				.abs(this.sprites[n].posY - this.hero.posY)) {
			if (this.hero.posX >= this.sprites[n].posX) {
				direction = -4;
			} else {

				direction = -3;
			}
			if (this.sprites[n].chooseAction(direction, n) == 7) {
				if (this.hero.posY >= this.sprites[n].posY) {
					direction = -2;
				} else {
					direction = -1;
				}

			}
		} else {
			if (this.hero.posY >= this.sprites[n].posY) {
				direction = -2;
			} else {
				direction = -1;
			}
			if (this.sprites[n].chooseAction(direction, n) == 7) {
				if (this.hero.posX >= this.sprites[n].posX) {
					direction = -4;
				} else {
					direction = -3;
				}

			}
		}

		for (int checkCount = 0; this.sprites[n].chooseAction(direction, n) == 7;) {
			direction = this.sprites[n].rollDirection();
			if (++checkCount > 8)
				return 57;
		}
		return direction;
	}

	/**
	 * Orders the hero and every live sprite by posY with a bubble sort, then gives them
	 * consecutive depths, so those lower on screen get larger depths. The base is 512 when the
	 * hero's id is below 512 and 256 otherwise, and nextSpriteId ends just after the last depth
	 * given.
	 */
	private void sortDrawOrder() {
		int n,i, j, m, k = this.sprites.length + 1;
		int[] order = new int[k];
		// -1 stands for the hero in order.
		order[0] = -1;
		j = 1;
		for (i = 0; i < order.length - 1; ++i) {
			if (this.sprites[i] == null) {
				continue;
			}
			order[(j++)] = i;
		}
		for (i = 0; i < j; ++i) {
			for (n = 0; n < j - i - 1; ++n) {
				if (order[n] == -1) {
					k = this.hero.posY;
				} else {
					
					k = this.sprites[order[n]].posY;
				}
				if (order[(n + 1)] == -1) {
					m = this.hero.posY;
				} else {
					m = this.sprites[order[(n + 1)]].posY;
				}
				if (k <= m) {
					continue;
				}
				int swap = order[(n + 1)];
				order[(n + 1)] = order[n];
				order[n] = swap;
			}
		}
		if (this.hero.getId() < 512) {
			this.nextSpriteId = 512;
		} else {
			this.nextSpriteId = 256;
		}
		for (i = 0; i < j; ++i) {
			if (order[i] == -1) {
				this.sceneManager.setDepth(this.hero.getId(), this.nextSpriteId);
			} else {
				this.sceneManager.setDepth(this.sprites[order[i]].getId(),
						this.nextSpriteId);
			}
			this.nextSpriteId += 1;
		}
	}

	/**
	 * Draws the hero HUD when index is -1, otherwise the bar of the sprite packed in index.
	 */
	private void drawHud(Graphics g, int index) {
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(16776960);
		int i;
		if (index == -1) {
			g.drawRect(16, 1, 51, 5);
			g.drawRect(16, 8, 51, 5);
			g.setColor(16711680);
			// Bars are 50 pixels at full value, so hp 30 of 120 fills 12 pixels; energy is
			// measured out of 100.
			g.fillRect(17, 2, this.hero.hp * 50 / this.hero.getMaxHp(), 4);

			// Status bit 0x10 shows five chevrons, with a red one moving along them by animFrame %
			// 5.
			if ((this.hero.statusFlags & 0x10) == 16) {
				g.setColor(16777215);
				
				for (i = 0; i < 5; i++) {
					g.drawLine(70 + i * 4, 2, 70 + i * 4 + 2, 4);
					g.drawLine(70 + i * 4, 6, 70 + i * 4 + 2, 4);

					g.drawLine(71 + i * 4, 2, 71 + i * 4 + 2, 4);
					g.drawLine(71 + i * 4, 6, 71 + i * 4 + 2, 4);

				}
				g.setColor(16711680);
				g.drawLine(70 + this.animFrame % 5 * 4, 2, 70 + this.animFrame
						% 5 * 4 + 2, 4);
				g.drawLine(70 + this.animFrame % 5 * 4, 6, 70 + this.animFrame
						% 5 * 4 + 2, 4);

				g.drawLine(71 + this.animFrame % 5 * 4, 2, 71 + this.animFrame
						% 5 * 4 + 2, 4);
				g.drawLine(71 + this.animFrame % 5 * 4, 6, 71 + this.animFrame
						% 5 * 4 + 2, 4);

			}

			g.setColor(255);
			g.fillRect(17, 9, this.hero.energy * 50 / 100, 4);
			g.setColor(0);
			g.fillRect(1, 1, 14, 14);
			g.setColor(7196662);
			g.fillRect(6, this.screenHeight - 27 - 4, this.screenWidth - 12, 2);

			if (this.dialog == null) {
				g.setColor(16711680);
				g.fillRect(6, this.screenHeight - 27 - 4, -10
						+ this.hero.experience * (this.screenWidth - 2)
						/ this.hero.getExpToNextLevel(), 2);
				// Each slot except the last gets a divider. When the slot is set, its low 16 bits
				// pick a skill, and a charge line of energy * 24 / baseAttack pixels, capped at
				// 24, is drawn: energy 40 against 60 fills 16.
				for (i = 0; i < this.hero.skillSlots.length - 1; i++) {
					g.setColor(7196662);
					g.fillRect(11 + i * 24 + i, this.screenHeight - 27, 2, 24);
					if (this.hero.skillSlots[i] != 0) {
						int j = this.hero.skillSlots[i] & 0xFFFF;
						if (this.hero.skills[j] != null) {
							j = this.hero.energy * 24
									/ this.hero.skills[j].baseAttack;
							if (j > 0) {
								g.setColor(120);
								g.drawLine(11 + i * 24 + i, this.screenHeight
										- 4, 11 + i * 24 + i,
										j >= 24 ? this.screenHeight - 27
												: this.screenHeight - 3 - j);
								g.drawLine(12 + i * 24 + i, this.screenHeight
										- 4, 12 + i * 24 + i,
										j >= 24 ? this.screenHeight - 27
												: this.screenHeight - 3 - j);
							}
						}
					}
				}
			}
			// The hero portrait is clipped to the 14-pixel box at the top left.
			g.setClip(1, 1, 14, 14);
			g.drawImage(this.uiImage, -4, 0, Graphics.TOP | Graphics.LEFT);

			drawAttackEffect(g);
		} else {
			// 高16位为剩余显示帧数，低16位为目标精灵下标
			if ((index >> 16 <= 0) || (this.sprites[(index & 0xFFFF)] == null)) {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				return;
			}
			// Each draw uses up one frame of the count, so 0x30002 shows sprite 2 on three paints.
			this.map.hudTarget -= 65536;
			index &= 65535;
			g.drawRect(this.screenWidth - 67, 1, 51, 5);
			g.setColor(16711680);
			g.fillRect(this.screenWidth - 66, 2, this.sprites[index].hp * 50
					/ this.sprites[index].maxHpFor(this.sprites[index].level),
					4);
			g.drawString(BattleUnit.titles[this.sprites[index].unitType],
					this.screenWidth - 66, 7, Graphics.TOP | Graphics.LEFT);
			g.setClip(this.screenWidth - 15, 1, 14, 14);
			g.setColor(0);
			g.fillRect(this.screenWidth - 15, 1, 14, 14);
			g.drawImage((Image) this.sprites[index].image, this.screenWidth - 15
					- 3, -3, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Applies an action result above 0. For the hero, 1 is a melee attack on the sprite in the
	 * cell ahead, and any n above 1 uses the skill found by indexOfSkill(n - 2). Any other unit
	 * strikes the hero.
	 */
	private void applyTile(BattleUnit unit, int direction, int result) {
		if (result > 0) {
			int target = this.map
					.tileAt(unit.offsetX(direction, 4, true),
							unit
									.offsetY(direction, 4, true),
							true);
			if (unit.unitType == 0) {
				if (result > 1) {
					this.hero.useSkill(this.hero
							.indexOfSkill(result - 2), this.sprites, true);
				} else if (target > -1) {
					this.hero.attack(this.sprites[target], 0, 0, 1);
				}
			} else {
				unit.strike(this.hero);
			}
		}
	}

	/**
	 * Advances a death countdown by one, and the unit blinks because it is hidden whenever state
	 * is a multiple of 3. At -12 a sprite credits the hero through rewardKill, is removed and has
	 * its four corner cells freed, while the hero goes to state 26 instead.
	 */
	private void tickSprite(BattleUnit who, int whoIndex) {
		who.state -= 1;
		if (who.state % 3 != 0) {
			who.setVisible(true, 1);
		} else {
			who.setVisible(false, 1);
		}
		if (who.state == -12) {
			if (whoIndex > -1) {
				this.hero.rewardKill(who);
				// Types 7 and 8 also show a closing talk panel and pause play in state 4.
				if ((this.sprites[whoIndex].unitType == 7) || (this.sprites[whoIndex].unitType == 8)) {
					this.dialog = new ScreenPanel(this.hero, "交谈", null, this.dialogImage, this.totemImage, this.bubbleImage);
					if (this.sprites[whoIndex].unitType == 7) {
						this.dialog.showDialog(458754, (Image) this.sprites[whoIndex].image, 0, false);
					} else if (this.sprites[whoIndex].unitType == 8) {
						this.dialog.showDialog(655362,(Image) this.sprites[whoIndex].image, 0, false);
					}

					flushDialog();
					this.setState(4);
				}
				this.sceneManager.removeLayer(this.sprites[whoIndex].getId(), true);
				this.sprites[whoIndex] = null;
				this.map.replaceCell(who.posX, who.posY, (byte) whoIndex, BattleMap.FREE, true);
				this.map.replaceCell(who.posX + 24 - 1, who.posY, (byte) whoIndex,BattleMap.FREE, true);
				this.map.replaceCell(who.posX, who.getTop(), (byte) whoIndex, BattleMap.FREE, true);
				this.map.replaceCell(who.posX + 24 - 1,who.getTop(), (byte) whoIndex, BattleMap.FREE,true);
			} else {
				this.setState(26);
			}
		}
	}

	private Image loadImage(String name, int start, int end) {
		Image image = null;
		try {
			// An empty or reversed range loads the whole file as one image. Otherwise only the
			// slice from start to end is decoded. Any failure is printed and the method returns
			// null.
			if (end - start <= 0) {
				image = Image.createImage(name);
			} else {
				// 从合并的资源文件中截取[start, end)一段
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
				byte[] tmp = new byte[end - start];
				in.skipBytes(start);
				in.readFully(tmp);
				in.close();
				in = null;
				image = Image.createImage(tmp, 0, tmp.length);
				tmp = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Writes the save record. The order of writes must match loadGame exactly, and writePos must
	 * be 0 on entry because saveGame does not reset it.
	 */
	public void saveGame() {
		RecordStore store = null;
		
		// Everything must fit in 360 bytes, which is 90 ints.
		byte[] record = new byte[360];
		
		writeInt(record, this.savedDirection);
		writeInt(record, this.savedMapId);
		writeInt(record, this.savedTileX);
		writeInt(record, this.savedTileY);
		
		for (int q = 0; q < keyStats.length; q++) {
			writeInt(record, keyStats[q]);
		}

		for (int q = 0; q < flags.length; q++) {
			writeInt(record, flags[q]);
			
		}

		for (int q = 0; q < BattleMap.destinations.length; q++) {
			writeInt(record, BattleMap.destinations[q]);
		}

		writeInt(record, this.hero.gold);
		writeInt(record, this.hero.level);
		writeInt(record, this.hero.hp);
		writeInt(record, this.hero.experience);
		writeInt(record, this.hero.energy);

		for (int q = 0; q < this.hero.skills.length; q++) {
			writeInt(record, this.hero.skills[q].level);
		}

		for (int q = 0; q < this.hero.skillSlots.length; q++) {
			writeInt(record, this.hero.skillSlots[q]);
		}

		// Each inventory entry is stored as its high and low 16 bits in two ints; only the high
		// half of each equipped item is kept.
		for (int q = 0; q < this.hero.inventory.length; q++) {
			writeInt(record, this.hero.inventory[q] >> 16);
			writeInt(record, this.hero.inventory[q] & 0xFFFF);

			
		}
		for (int q = 0; q < this.hero.equippedItems.length; q++) {
			writeInt(record, this.hero.equippedItems[q] >> 16);
		}
		
		writeInt(record, BattleUnit.mode);
		
		try {
			// The old store is deleted first, and the error raised when none exists is printed and
			// ignored. The new store then holds a single record with id 1, the one loadGame reads.
			RecordStore.deleteRecordStore("save100");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		try {
			store = RecordStore.openRecordStore("save100", true);
			store.addRecord(record, 0, record.length);
			
			store.closeRecordStore();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores a save into the existing hero. It returns false after printing the error when the
	 * store or record is missing or too short.
	 */
	public boolean loadGame() {
		try {
			
			RecordStore store = RecordStore.openRecordStore("save100", false);
			byte[] record = store.getRecord(1);
			this.hero.frame = 0;
			this.hero.state = 0;
			this.hero.statusFlags = 0;
			// The saved point fills both the current and the saved target, so the next map load
			// uses it.
			savedDirection=hero.direction = readInt(record);
			targetMapId=savedMapId = readInt(record);
			tileX=savedTileX = readInt(record);
			tileY=savedTileY = readInt(record);
			for (int p = 0; p < keyStats.length; p++) {
				keyStats[p] = readInt(record);
			}

			for (int p = 0; p < flags.length; p++) {
				flags[p] = readInt(record);
			}
			for (int p = 0; p < BattleMap.destinations.length; p++) {
				BattleMap.destinations[p] = readInt(record);
			}

			this.hero.gold = readInt(record);
			this.hero.level = readInt(record);
			this.hero.hp = readInt(record);
			this.hero.experience = readInt(record);
			this.hero.energy = readInt(record);
			// Only each skill's level is stored; its other stats are passed back unchanged.
			for (int p = 0; p < this.hero.skills.length; p++) {
				this.hero.skills[p].setLevelStats(readInt(record),
						this.hero.skills[p].maxLevel,
						this.hero.skills[p].baseAttack,
						this.hero.skills[p].baseRequirement);
			}

			for (int p = 0; p < this.hero.skillSlots.length; p++) {
				this.hero.skillSlots[p] = readInt(record);
			}

			for (int p = 0; p < this.hero.inventory.length; p++) {
				this.hero.inventory[p] = readInt(record) << 16;
				this.hero.inventory[p] |= readInt(record);
			}

			// The low 16 bits of each equipped item come back as 0.
			for (int p = 0; p < this.hero.equippedItems.length; p++) {
				this.hero.equippedItems[p] = 0;
				this.hero.equippedItems[p] = (readInt(record) << 16);
			}

			
			// Sound is on only when the saved mode is 1.
			if ((BattleUnit.mode = readInt(record)) == 1) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// 以小端序写入4字节
	public void writeInt(byte[] buf, int n) {
		// Writes n as four bytes, lowest byte first, at the shared cursor writePos, then moves the
		// cursor 4 bytes on. For example, 0x01020304 is stored as 04 03 02 01. writePos must be 0
		// when a save starts; onEvent resets it on every menu choice.
		for (int i = 0; i < 4; i++) {
			buf[(i + this.writePos)] = ((byte) (n >> 8 * i));
		}
		this.writePos += 4;
	}

	/**
	 * Reads four bytes at writePos, lowest first, and moves the cursor on. A negative byte is
	 * raised by 256 so it adds its unsigned value: bytes 04 03 02 01 give 0x01020304, and a byte
	 * of -1 counts as 255.
	 */
	public int readInt(byte[] buf) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			int n2;
			if (buf[(i + this.writePos)] < 0) {
				n2 = 256 + buf[(i + this.writePos)];
			} else {
				n2 = buf[(i + this.writePos)];
			}
			n += (n2 << i * 8);
		}

		this.writePos += 4;
		return n;
	}

	/**
	 * Shows each sprite that overlaps the play area and hides the rest, then shows the map and the
	 * hero; any of them that is null is skipped.
	 */
	private void updateViews() {
		if (sprites != null) {
			for (int i = 0; i < this.sprites.length; i++) {
				if (this.sprites[i] == null) {
					continue;
				}
				if (rectsOverlap(
						this.sprites[i].posX, this.sprites[i].getTop(),
						this.sprites[i].getFrameWidth(),
						this.sprites[i].getFrameHeight(),
						this.map.scrollX, this.map.scrollY, this.screenWidth,
						this.screenHeight - 33)) {
					this.sprites[i].setVisible(true, 1);
				} else {
					this.sprites[i].setVisible(false, 1);
				}
			}
		}
		if (this.map != null) {
			this.map.setVisible(true, 1);
		}
		if (this.hero != null) {
			this.hero.setVisible(true, 1);
		}

	}

	/**
	 * Thread.start can be called only once on the thread made in the constructor.
	 */
	public void startThread() {
		this.gameThread.start();
	}

	/**
	 * A negative state is ignored, but frameCounter is reset either way.
	 */
	public void setState(int state) {
		if (state >= 0) {
			this.state = state;
		}
		this.frameCounter = 0;
	}

	public int getState() {
		return state;
	}

	/**
	 * Only positive delays are accepted.
	 */
	public boolean setFrameDelay(int f_delay) {
		if (f_delay > 0) {
			this.frameDelay = f_delay;
			return true;
		}
		return false;
	}


	/**
	 * Only thresholds above 100 ms are accepted.
	 */
	public boolean setRepeatThreshold(int autoTime) {
		if (autoTime > 100) {
			this.keyRepeatTime = autoTime;
			return true;
		}
		return false;
	}

	/**
	 * Layers are drawn in index order, then paintContent runs; if paintBackground returned true,
	 * the layers would be skipped.
	 */
	protected final void paint(Graphics g) {
		if (!paintBackground(g))
			if (this.sceneManager != null) {
				for (int i = 0; i < this.sceneManager.getLayerCount(); i++) {
					Sprite layer = this.sceneManager.getLayer(i, false);
					if (layer != null) {
						layer.draw(g);
					}
				}
			}
		paintContent(g);
	}

	/**
	 * Runs the press handler at once under lock, so it cannot interleave with a tick.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (lock) {
			keyRepeatCount = 0;
			this.keyCode = keyCode;
			onKeyPressed(keyCode);
		}

	}

	protected final void keyReleased(int keyCode) {
		synchronized (lock) {
			this.keyCode = -255;
			keyRepeatCount = 0;
		}
	}

	/**
	 * Each pass ticks under lock, repaints and waits for the paint to finish, updates the scene
	 * under lock, then sleeps for the rest of frameDelay. With a 100 ms delay and 30 ms of work it
	 * waits 70 ms; when a pass takes longer, it only yields.
	 */
	public final void run() {
		Thread current = Thread.currentThread();
		while (current == gameThread) {
			try {
				long currTime = System.currentTimeMillis();
				synchronized (lock) {
					if (state == 0) {
						updateSplash();
					} else if (state == 1) {
						updateIntro();
					} else if (state >= 2) {
						isLongPress();
						update();
					}
					frameCounter += 1;
				}
				this.repaint();
				this.serviceRepaints();
				synchronized (lock) {
					if (this.sceneManager != null) {
						this.sceneManager.update();
					}
				}
				int sleepTime = (int) (System.currentTimeMillis() - currTime);
				if (sleepTime < this.frameDelay) {
					synchronized (this) {
						this.wait(this.frameDelay - sleepTime);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Frame 1 builds a white background, the logo and the progress bar. Frames 1 to 10 widen the
	 * bar by a tenth each, frame 11 shows the logo, and after frame 15 the state moves on to the
	 * intro.
	 */
	private void updateSplash() {
		if (this.frameCounter == 1) {
			try {
				Sprite background = new Sprite("BKCLS", 0, new Integer(
						16777215), getWidth(),
						getHeight(), 1, true);
				background.drawFrame(0, 0, getWidth(), getHeight(), 0, 0, 0);
				sceneManager.addLayer(background);
				this.splashImage = loadImage("/M.png", offsets[21], offsets[22]);
				this.introImage = loadImage("/M.png", offsets[22], offsets[23]);

				Sprite logo = new Sprite("M2", 1,splashImage, getWidth(),
						 getHeight(), 3, false);
				// The logo and bar are centred together. With a screen height of 208, a 100-pixel
				// logo and a 10-pixel bar, the logo top is at 49 and the bar at 149.
				logo.drawFrame(0, 0, splashImage.getWidth(),
						splashImage.getHeight(), (getWidth() - splashImage
								.getWidth()) / 2, (getHeight() - splashImage
								.getHeight() - introImage.getHeight()) / 2, 0);
				logo.setVisible(false, 0);
				sceneManager.addLayer(logo);
				Sprite bar = new Sprite("M1", 1,introImage, getWidth(),
						getHeight(), 2, false);
				sceneManager.addLayer(bar);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Sprite bar = this.sceneManager.getLayer(2, true);

		// 进度条逐帧展开
		if ((this.frameCounter < 11) && (bar != null)) {
			bar.drawFrame(0, 0, introImage.getWidth() * this.frameCounter / 10,
					introImage.getHeight(),(getWidth() - introImage.getWidth()) / 2,
					(getHeight() - splashImage.getHeight() - introImage.getHeight()) / 2 + splashImage.getHeight()
							, 0);
			bar.setVisible(true, -1);
		} else if (this.frameCounter == 11) {
			Sprite logo = this.sceneManager.getLayer(3, true);
			logo.setVisible(true, 1);
		} else if (this.frameCounter > 15) {
			this.state += 1;
			this.splashImage = null;
			this.introImage = null;
			// -1 becomes 0 after run's increment, so updateIntro starts on its setup frame.
			this.frameCounter = -1;
		}
	}

	/**
	 * Frame 0 clears the scene and adds a white background, a box and a hidden title. Frames 1 to
	 * 34 reveal the title from its centre outward, and frame 35 clears everything and opens the
	 * main menu.
	 */
	private void updateIntro() {
		try {
			Sprite layer;
			if (this.frameCounter == 0) {
				this.sceneManager.clear();
				layer = new Sprite("CLS", 0, new Integer(16777215), getWidth(), getHeight(), 1, true);
				layer.drawFrame(0, 0, getWidth(),
						getHeight(), 0, 0, 0);
				this.sceneManager.addLayer(layer);
				this.introImage = loadImage("/M.png", offsets[19],offsets[20]);
				if (this.introImage != null) {
					Sprite box = new Sprite("MBox", 1, introImage,
							getWidth(), getHeight(), 4, false);
					
					box.setVisible(false, 1);
					this.sceneManager.addLayer(box);
				}
				this.introImage = loadImage("/M.png", offsets[20],offsets[21]);

				Sprite title = new Sprite("LY1", 1, introImage,
						getWidth(), getHeight(), 3, false);
				
				
				title.setVisible(false, 1);
				
				this.sceneManager.addLayer(title);
			} else if (this.frameCounter < 35) {
				int cx = Math.max(this.introImage.getWidth() / 2
						- (this.frameCounter - 1) * 3, 0);

				layer = this.sceneManager.getLayer(3,true);

				// 标题从中间向两侧展开
				if (layer != null) {
					// The visible slice grows by 6 pixels per frame, 3 on each side, so on frame
					// 11 it is 60 pixels wide and starts 30 pixels left of the centre.
					layer.drawFrame(this.introImage.getWidth() / 2
							- (this.frameCounter - 1) * 3, 0,
							(this.frameCounter - 1) * 6,
							this.introImage.getHeight(), this.screenWidth / 2
									- (this.frameCounter - 1) * 3, (this.screenHeight - this.introImage
									.getHeight()) / 2, 0);
					layer.setVisible(true, 1);
				}
				layer = this.sceneManager.getLayer(4,true);
			 
				if (layer != null) {
					// The box shows a 50 by 56 window whose source x moves 3 pixels left per frame
					// and stops at 0.
					layer.drawFrame(cx, 0, 50, 56, 0, 0,0);
					layer.setVisible(true, 1);
				}
			} else {
				this.splashImage = null;
				this.introImage = null;
				this.sceneManager.clear();
				setState(7);
				this.frameCounter = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts ticks while a key is held and reports true each time they span keyRepeatTime; with
	 * 100 ms frames and the default of 300, it is true on every third tick.
	 */
	private boolean isLongPress() {
		if ((this.keyCode != -255)
				&& (++this.keyRepeatCount * this.frameDelay >= this.keyRepeatTime)) {
			this.keyRepeatCount = 0;
			return true;
		}

		return false;
	}

	public void resetKeyRepeat() {
		this.keyRepeatCount = 0;
	}

	public int getKeyCode() {
		return this.keyCode;
	}

	// 资源文件 /M.png 中各图片的起止偏移
	static {
		// Slice i runs from offsets[i] to offsets[i + 1], and initGenericSprite uses slice ch for
		// unit type ch.
		offsets = new int[] { 0, 2925, 3394, 4143, 5089, 6131, 6954, 7707,
				8874, 10517, 10639, 11445, 11900, 12526, 13626, 14365, 18814,
				19127, 20015, 20767, 21467, 22442, 23407, 23929 };
	}

	/**
	 * Turns NPC p into a combat unit of type 4 at level 30. Its map cell changes from the negated
	 * NPC type to p, so tileAt finds it as a sprite. The data bytes record the new type and level,
	 * and keyStats[4] = 2 makes loadSprites repeat the change.
	 */
	private void initSprite9(int p) {
		map.replaceCell(sprites[p].posX, sprites[p].posY, (byte) -sprites[p].unitType, (byte) p, true);
		this.sprites[p].unitType = (this.map.spriteData[(p * 6)] = 4);
		this.sprites[p].level = (this.map.spriteData[(p * 6 + 3)] = 30);
		this.sprites[p].gold = this.sprites[p].rollGold();
		this.sprites[p].hp = this.sprites[p].maxHpFor(this.sprites[p].level);
		this.map.spriteData[(p * 6 + 4)] = 6;
		this.map.spriteData[(p * 6 + 5)] = 6;

		keyStats[4] = 2;
		sprites[p].spriteImage = hero.spriteImage;
	}

	/**
	 * Same conversion as initSprite9, with type 7 and level 49.
	 */
	private void initSprite7(int p) {
		map.replaceCell(sprites[p].posX, sprites[p].posY, (byte) -sprites[p].unitType, (byte) p, true);
		this.sprites[p].unitType = (this.map.spriteData[(p * 6)] = 7);
		this.sprites[p].level = (this.map.spriteData[(p * 6 + 3)] = 49);
		this.sprites[p].hp = this.sprites[p].maxHpFor(this.sprites[p].level);
		this.sprites[p].gold = this.sprites[p].rollGold();
		this.map.spriteData[(p * 6 + 4)] = 6;
		this.map.spriteData[(p * 6 + 5)] = 6;

		keyStats[4] = 2;
		sprites[p].spriteImage = hero.spriteImage;
	}

	/**
	 * Same conversion, with type 8 and level 65; the last two data bytes become 1 instead of 6.
	 */
	private void initSprite8(int p) {
		map.replaceCell(sprites[p].posX, sprites[p].posY, (byte) -sprites[p].unitType, (byte) p, true);
		this.sprites[p].unitType = (this.map.spriteData[(p * 6)] = 8);
		this.sprites[p].level = (this.map.spriteData[(p * 6 + 3)] = 65);
		this.sprites[p].hp = this.sprites[p].maxHpFor(this.sprites[p].level);
		this.sprites[p].gold = this.sprites[p].rollGold();
		this.map.spriteData[(p * 6 + 4)] = 1;
		this.map.spriteData[(p * 6 + 5)] = 1;

		keyStats[4] = 2;
		sprites[p].spriteImage = hero.spriteImage;
	}

	/**
	 * Builds ordinary unit p from its data bytes, loading and caching the image for type ch on
	 * first use; ch must be from 1 to 7 to index images.
	 */
	private void initGenericSprite(int p) {
		byte ch = this.map.spriteData[p * 6];
		if (this.images[ch - 1] == null) {
			this.images[ch - 1] = loadImage("/M.png", offsets[ch],offsets[(ch + 1)]);
		}
		this.sprites[p] = new BattleUnit(ch, this.nextSpriteId++,
				this.map, this.images[ch - 1], false, this.map.spriteData[(p * 6 + 3)]);

		this.sprites[p].spriteImage = this.hero.spriteImage;

	}

	/**
	 * Draws the strike of lightSpriteIndex at the hero position it recorded, in three steps as its
	 * energy passes animTimings[2][1]. Up to 2 above it, the image is drawn 104 pixels up through
	 * a window limited by clampHeight with 16. At 3 above, it is 40 pixels up with 64. At 4 above,
	 * it is unshifted with 40. Nothing is drawn after that.
	 */
	private void drawAttackEffect(Graphics g) {
		if ((this.lightSpriteIndex > -1)
				&& (this.sprites[this.lightSpriteIndex] != null)) {
			if (this.sprites[this.lightSpriteIndex].energy <= BattleUnit.animTimings[2][1] + 2) {
				int i = this.sprites[this.lightSpriteIndex].inventory[1] - 15
						- this.map.scrollY;
				g.setClip(
						this.sprites[this.lightSpriteIndex].inventory[0]
								- this.map.scrollX, i, 29, this.sprites[this.lightSpriteIndex]
								.clampHeight(i, 16));
				g.drawImage(this.lightImage,
						this.sprites[this.lightSpriteIndex].inventory[0]
								- this.map.scrollX, i - 104, Graphics.TOP
								| Graphics.LEFT);
			} else {
				if (this.sprites[this.lightSpriteIndex].energy <= BattleUnit.animTimings[2][1] + 3) {
					int i = this.sprites[this.lightSpriteIndex].inventory[1] - 64 - 14
							- this.map.scrollY;
					g.setClip(
							this.sprites[this.lightSpriteIndex].inventory[0]
									- this.map.scrollX, i, 29, this.sprites[this.lightSpriteIndex]
									.clampHeight(i, 64));
					g.drawImage(this.lightImage,
							this.sprites[this.lightSpriteIndex].inventory[0]
									- this.map.scrollX, i - 40, Graphics.TOP
									| Graphics.LEFT);
				} else {
					if (this.sprites[this.lightSpriteIndex].energy <= BattleUnit.animTimings[2][1] + 4) {
						int i = this.sprites[this.lightSpriteIndex].inventory[1] - 105
								- this.map.scrollY;
						g.setClip(
								this.sprites[this.lightSpriteIndex].inventory[0]
										- this.map.scrollX, i, 29, this.sprites[this.lightSpriteIndex]
										.clampHeight(i, 40));
						g.drawImage(this.lightImage,
								this.sprites[this.lightSpriteIndex].inventory[0]
										- this.map.scrollX, i, Graphics.TOP
										| Graphics.LEFT);
					}
				}
			}
		}
	}


}
