/*
 * Plays the game through the shared `Game` helper. The helper presses keys, chooses menu entries
 * and reads private fields of the view by reflection. The tests then wait on view states, dialog
 * modes, hero fields, map ids and screen pixels. The states are the ones the waits are labelled
 * with: 7 with a menu for the main menu, 4 for a dialog screen and 3 for play. A hero cell is
 * packed as x << 16 | y. Slot, inventory and equipment entries keep an id in the high 16 bits and
 * a count or level in the low 16 bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.screen.popup.ImageMenu;

/**
 * The game's jobs, played by keys through TheMidlet's view in MicroEmulator's headless device.
 */
public class GameTest {

	/**
	 * JUnit 4 builds a new test instance for each test method, so every test gets its own `Game`.
	 */
	private final Game game = new Game();

	private String selected() {
		// The main menu's highlighted label, read from the view's `menu` field.
		return game.<ImageMenu> field("menu").getSelectedLabel();
	}

	@Test
	public void mainMenuSelectionMovesAndWraps() {
		assertEquals("start", selected());
		game.press(Game.DOWN);
		assertEquals("continue", selected());
		// Two steps up from "continue" pass "start" and wrap to the last entry, "exit". One step
		// down from there wraps back to "start".
		game.press(Game.UP, Game.UP);
		assertEquals("exit", selected());
		game.press(Game.DOWN);
		assertEquals("start", selected());
	}

	@Test
	public void helpScrollsAndTheRightSoftKeyReturnsToTheMenu() {
		// Entry 2, counting "start" as 0, is the help entry.
		game.choose(2);
		Game.await("the help screen", () -> game.view.getState() == 4);
		assertEquals("帮助", game.dialog().mode);
		game.press(Game.DOWN);
		// One press of DOWN moves the help dialog's `selectedIndex` from 0 to 1.
		assertEquals(1, (int) Game.<Integer> get(game.dialog(), "selectedIndex"));
		game.press(Game.RIGHT_SOFT);
		Game.await("the main menu", () -> game.view.getState() == 7 && game.field("menu") != null);
		assertNull(game.dialog());
	}

	@Test
	public void aboutShowsTheCredits() {
		game.choose(3);
		Game.await("the credits", () -> game.view.getState() == 4 && game.dialog() != null);
		assertEquals("关于", game.dialog().mode);
		// the credits are drawn on black, where the menu's background is not
		Game.await("the credits drawn", () -> Game.pixel(2, 2) == 0);
		game.press(Game.RIGHT_SOFT);
		Game.await("the main menu", () -> game.view.getState() == 7 && game.field("menu") != null);
	}

	/** Pages a tutorial dialog, checks its line and waits until it has closed. */
	private void dialogSays(String line) {
		// The talk dialog has mode "交谈". The assertion message is the whole text, so a failure
		// shows what was actually said.
		Game.await("a dialog", () -> game.dialog() != null && "交谈".equals(game.dialog().mode));
		assertTrue(game.dialog().textBuffer.toString(),
				game.dialog().textBuffer.toString().startsWith(line));
		game.closeDialog();
	}

	private void screenOpens(String mode) {
		Game.await(mode, () -> game.view.getState() == 4 && game.dialog() != null
				&& mode.equals(game.dialog().mode));
	}

	@Test
	public void tutorialWalksTalksAndEndsInTheVillage() {
		game.choose(0);
		Game.await("the opening text", () -> game.view.getState() == 8);
		game.press(Game.RIGHT_SOFT);
		// Map 15 is the tutorial map, and state 10 is the scripted walk that follows it.
		Game.await("the tutorial map", () -> game.map() != null && game.map().mapId == 15);
		Game.await("the scripted walk", () -> game.view.getState() == 10);
		// from (4, 7): one step up on arrival, then left twice and up twice
		assertEquals(2 << 16 | 4, game.heroCell());
		dialogSays("勇敢的人啊");
		game.press('2');
		dialogSays("小手别乱动");
		game.press(Game.RIGHT, Game.LEFT, Game.RIGHT, Game.LEFT, Game.DOWN, Game.UP);
		dialogSays("很好");
		game.press(Game.LEFT_SOFT);
		dialogSays("不错哦");
		assertNull(game.field("popup"));
		game.press(Game.RIGHT_SOFT);
		dialogSays("你是个小天才");
		screenOpens("物品");
		game.press(Game.LEFT_SOFT);
		// The item screen's left soft key puts the entry 0x36 << 16 | 1 into hotbar slot 5.
		assertEquals(0x360001, game.hero().skillSlots[5]);
		dialogSays("做得好");
		screenOpens("物品");
		// Each DOWN, LEFT_SOFT pair equips the next item. Items 201 and 401 land in equipment
		// slots 0 and 1, each with count 1.
		game.press(Game.DOWN, Game.LEFT_SOFT, Game.DOWN, Game.LEFT_SOFT, Game.DOWN);
		assertEquals(201 << 16 | 1, game.hero().equippedItems[0]);
		assertEquals(401 << 16 | 1, game.hero().equippedItems[1]);
		dialogSays("好样儿的");
		screenOpens("技能");
		game.press(Game.LEFT_SOFT, Game.DOWN);
		// Skill 49 goes to hotbar slot 0, with a low half of 0.
		assertEquals(49 << 16, game.hero().skillSlots[0]);
		dialogSays("你做得真好");
		// The end of the tutorial leaves flag 7 set to 1.
		assertEquals(1, GameView.flags[7]);
		game.press(Game.DOWN);
		// State 25 is seen on arrival in map 0, before the view returns to state 3.
		Game.await("战神村", () -> game.map().mapId == 0 && game.view.getState() == 25);
		Game.await("the fade ends", () -> game.view.getState() == 3);
		// arrives at (6, 12) facing down and steps on
		assertEquals(6 << 16 | 13, game.heroCell());
	}

	@Test
	public void inTheVillageTheHeroWalksTheViewScrollsAndTheMenusOpenAndClose() {
		game.startInVillage();
		// The cell and scroll are captured before moving, so the expected values are relative to
		// them.
		int cell = game.heroCell(), scrollX = game.map().scrollX;
		// the first press turns the hero, the second walks
		game.press(Game.RIGHT, Game.RIGHT);
		// A cell is 24 pixels, so one step right adds 1 << 16 to the packed cell and 24 to
		// `scrollX`.
		assertEquals(cell + (1 << 16), game.heroCell());
		assertEquals(scrollX + 24, game.map().scrollX);

		// Key '0' toggles the overlay, which starts out shown.
		game.press('0');
		assertFalse(game.map().showOverlay);
		game.press('0');
		assertTrue(game.map().showOverlay);

		game.press(Game.LEFT_SOFT);
		PopupMenu popup = game.field("popup");
		assertEquals("继续", popup.getSelected());
		// "继续" is the first entry of the left soft popup. UP from it wraps to the last entry,
		// "退出". DOWN then returns to "继续", and SELECT on it closes the popup.
		game.press(Game.UP);
		assertEquals("退出", popup.getSelected());
		game.press(Game.DOWN, Game.SELECT);
		assertNull(game.field("popup"));

		// The right soft popup's entries 1 to 5 open these screens in this order. The loop skips
		// entry 0.
		String[] screens = { "技能", "物品", "任务", "状态", "地图" };
		for (int i = 0; i < screens.length; i++) {
			game.press(Game.RIGHT_SOFT);
			game.choose(i + 1);
			screenOpens(screens[i]);
			game.backToTheGame();
		}
		game.press(Game.LEFT_SOFT);
		game.choose(2);
		screenOpens("帮助");
		game.backToTheGame();

		// the 村民 at (3, 10): his popup stays over the hero's level label while it is open
		game.goTo(0, 3, 12, Game.UP);
		game.heroCell();
		game.press(Game.UP);
		PopupMenu open = game.field("popup");
		int x = Game.get(open, "x"), y = Game.get(open, "y"), height = open.height;
		// This is the top of the first of two 14-pixel rows centred in the popup. For example, a
		// height of 60 gives y + (60 - 28) / 2 = y + 16.
		int top = y + (height - 2 * 14) / 2;
		// a second on, the row must come clear: a read may catch a paint halfway
		Game.pause(1000);
		Game.await("no black label pixel in the popup's first row", () -> {
			for (int i = x + 2; i < x + open.width - 2; i++) {
				for (int j = top; j < top + 14; j++) {
					// A black pixel in that row would be the hero's level label drawn over the
					// popup.
					if (Game.pixel(i, j) == 0) {
						return false;
					}
				}
			}
			return true;
		});
		// The villager's popup opens with "取消" selected, and SELECT on it closes the popup.
		assertEquals("取消", open.getSelected());
		game.press(Game.SELECT);
		assertNull(game.field("popup"));
		// Once the popup is closed, a later repaint of the map must change the pixel just inside
		// its old first row.
		Game.await("the map drawn over the popup", () -> Game.pixel(x + 3, top + 1) != 0xFF9A32);
	}

	/** Walks up into the NPC of 战神村 at (x, y) and chooses an item of its popup. */
	private void visit(int x, int y, int item, String mode) {
		// The hero stands two cells below the NPC and faces up, and `talk` then walks him into it.
		game.goTo(0, x, y + 2, Game.UP);
		game.talk(Game.UP, item, mode);
	}

	@Test
	public void theElderTeachesForGoldAndTheHotbarCastsSkillsAndEatsApples() {
		game.startInVillage();
		BattleUnit hero = game.hero();
		// 雷霆一击 at level 1 needs a hero of level 8 to learn level 2, for 150 gold
		visit(10, 4, 2, "学习");
		// At hero level 1 the purchase is refused: the skill stays at level 1 and the gold stays
		// at 300.
		game.press(Game.LEFT_SOFT);
		assertEquals(1, hero.skills[0].level);
		assertEquals(300, hero.gold);
		hero.level = 8;
		game.press(Game.LEFT_SOFT);
		// At level 8 the purchase goes through, costing 300 - 150 = 150 gold.
		assertEquals(2, hero.skills[0].level);
		assertEquals(150, hero.gold);
		game.backToTheGame();

		game.press(Game.RIGHT_SOFT);
		game.choose(1);
		screenOpens("技能");
		// RIGHT then LEFT_SOFT puts skill 50 into hotbar slot 1, the slot that key '2' uses.
		game.press(Game.RIGHT, Game.LEFT_SOFT);
		assertEquals(50 << 16, hero.skillSlots[1]);
		game.backToTheGame();
		int energy;
		// The press and both reads happen while holding the object in the view's `lock` field.
		// Game updates that take the same lock therefore cannot run between them.
		synchronized (game.field("lock")) {
			hero.energy = 100;
			game.press('2');
			assertEquals(3, hero.state);
			energy = hero.energy;
		}
		Game.await("the cast", () -> hero.state == 0);
		// A cast costs at least 15 energy.
		assertTrue(hero.energy + " energy", hero.energy <= energy - 15);

		game.press(Game.RIGHT_SOFT);
		game.choose(2);
		screenOpens("物品");
		game.press(Game.LEFT_SOFT);
		assertEquals(0x360001, hero.skillSlots[5]);
		game.backToTheGame();
		hero.hp = 10;
		// Key '6' uses hotbar slot 5, which holds the apple. Three heals of at least 7 each take
		// hp from 10 to at least 31.
		game.press('6');
		// the only apple is eaten
		assertEquals(201, hero.inventory[0] >> 16);
		Game.await("three heals", () -> hero.hp >= 10 + 3 * 7);
	}

	@Test
	public void theMerchantSellsForItsPriceUnlessGoldIsShortAndBuysOnePieceBack() {
		game.startInVillage();
		BattleUnit hero = game.hero();
		// an apple costs 4 and sells for 7
		visit(3, 4, 1, "买");
		// One purchase raises the apple count from 1 to 2 and takes gold from 300 to 296.
		game.press(Game.LEFT_SOFT);
		assertEquals(1 << 16 | 2, hero.inventory[0]);
		assertEquals(296, hero.gold);
		hero.gold = 3;
		// With 3 gold, less than the price of 4, the purchase is refused and nothing changes.
		game.press(Game.LEFT_SOFT);
		assertEquals(1 << 16 | 2, hero.inventory[0]);
		assertEquals(3, hero.gold);
		game.backToTheGame();
		game.talk(Game.UP, 2, "卖");
		// One sale lowers the count from 2 to 1 and raises gold from 3 to 3 + 7 = 10.
		game.press(Game.LEFT_SOFT);
		assertEquals(1 << 16 | 1, hero.inventory[0]);
		assertEquals(10, hero.gold);
	}

	@Test
	public void soundSwitchesOffAndOnWithTheTownsSong() {
		game.startInVillage();
		// The `Player` is held by the first entry of the view's `songs` field, and index 0 is the
		// town's song.
		Player song = game.<Skill[]> field("songs")[0].player;
		Game.await("the song", () -> song.getState() == Player.STARTED);
		game.press(Game.LEFT_SOFT);
		// Popup entry 3 toggles sound. Off sets `BattleUnit.mode` to 0, and the song drops back to
		// `PREFETCHED`.
		game.choose(3);
		assertEquals(0, BattleUnit.mode);
		assertEquals(Player.PREFETCHED, song.getState());
		game.press(Game.LEFT_SOFT);
		// While sound is off, the label of entry 3 reads "音效关".
		assertEquals("音效关", Game.<String[]> get(game.field("popup"), "items")[3]);
		game.choose(3);
		assertEquals(1, BattleUnit.mode);
		Game.await("the song again", () -> song.getState() == Player.STARTED);
	}

	@Test
	public void savedGameContinuesFromTheMainMenu() throws Exception {
		game.startInVillage();
		game.hero().gold = 1234;
		game.press(Game.LEFT_SOFT);
		game.choose(4);
		// The first pair of popup choices saves the game, and the second returns to the main menu,
		// where the hero is gone.
		game.press(Game.LEFT_SOFT);
		game.choose(1);
		Game.await("the main menu", () -> game.view.getState() == 7 && game.field("menu") != null);
		assertNull(game.hero());
		game.choose(1);
		Game.await("the saved game", () -> game.view.getState() == 3 && game.hero() != null);
		assertEquals(0, game.map().mapId);
		assertEquals(1234, game.hero().gold);
		// The saved hero stood on the village arrival cell (6, 13), and continuing puts him there
		// again.
		assertEquals(6 << 16 | 13, game.heroCell());
	}

	@Test
	public void continueWithoutASaveKeepsTheMenu() throws Exception {
		try {
			// Deleting "save100" ensures no save exists. An exception only means there was none to
			// delete.
			RecordStore.deleteRecordStore("save100");
		} catch (Exception e) {
			// no save yet
		}
		game.choose(1);
		Game.pause(200);
		// After 200 ms the view is still in state 7 with its menu, so "continue" did nothing.
		assertEquals(7, game.view.getState());
		assertNotNull(game.field("menu"));
	}

	@Test
	public void aSaveRecordRoundTripsTheGameWithNegativeAndPackedValues() {
		game.startInVillage();
		BattleUnit hero = game.hero();
		GameView.keyStats[0] = 3 << 16 | 2;
		GameView.keyStats[1] = 603 << 16 | 7;
		GameView.flags[2] = 1;
		BattleMap.destinations[1] = 4 << 16 | 1;
		// 70000 is larger than 0xFFFF and hp is negative, so the record must keep values wider
		// than 16 bits and keep their sign.
		hero.gold = 70000;
		hero.hp = -3;
		hero.level = 12;
		hero.skills[3].setLevelStats(2, 7, 6, 4);
		hero.skillSlots[1] = 50 << 16 | 3;
		hero.inventory[4] = 216 << 16 | 2;
		hero.equippedItems[0] = 206 << 16 | 1;
		// `writePos` is reset before both the save and the load, because the two use the same
		// position counter.
		game.view.writePos = 0;
		game.view.saveGame();

		// Every saved value is overwritten, so only `loadGame` can bring the expected values back.
		GameView.keyStats[0] = GameView.keyStats[1] = GameView.flags[2] = 0;
		BattleMap.destinations[1] = 4 << 16;
		hero.gold = hero.hp = hero.level = 1;
		hero.skills[3].setLevelStats(0, 7, 6, 4);
		hero.skillSlots[1] = hero.inventory[4] = hero.equippedItems[0] = 0;
		game.view.writePos = 0;
		assertTrue(game.view.loadGame());

		assertEquals(3 << 16 | 2, GameView.keyStats[0]);
		assertEquals(603 << 16 | 7, GameView.keyStats[1]);
		assertEquals(1, GameView.flags[2]);
		assertEquals(4 << 16 | 1, BattleMap.destinations[1]);
		assertEquals(70000, hero.gold);
		assertEquals(-3, hero.hp);
		assertEquals(12, hero.level);
		assertEquals(2, hero.skills[3].level);
		// The damage comes back as 10 after load, because the level restored to the skill is 2.
		assertEquals(10, hero.skills[3].damage);
		assertEquals(50 << 16 | 3, hero.skillSlots[1]);
		assertEquals(216 << 16 | 2, hero.inventory[4]);
		// only the item's id of equipment is kept
		assertEquals(206 << 16, hero.equippedItems[0]);
		assertEquals(0, game.map().mapId);
		assertEquals(-2, hero.direction);
	}
}
