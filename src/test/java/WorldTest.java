import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world's maps, passages, towns and quests, played through GameView from 战神村 on.
 */
public class WorldTest {

	private final Game game = new Game();

	private BattleUnit hero;

	/** Starts in 战神村 with a hero that lives through the far maps. */
	private void start() {
		game.startInVillage();
		hero = game.hero();
		hero.level = 99;
		hero.hp = hero.getMaxHp();
	}

	/** Walks into the NPC ahead and chooses an item of its popup. */
	private void talk(int direction, int item) {
		game.talk(direction, item, "交谈");
	}

	private String says() {
		return game.dialog().textBuffer.toString();
	}

	/** Pages a quest giver's words on to the quest screen, and leaves it. */
	private void acceptQuest(int quest) {
		while ("交谈".equals(game.dialog().mode)) {
			game.press(Game.SELECT);
		}
		assertEquals("任务", game.dialog().mode);
		assertEquals(quest, GameView.keyStats[0] >> 16);
		game.backToTheGame();
	}

	/** How many of the item the hero carries. */
	private int carried(int item) {
		for (int slot : hero.inventory) {
			if (slot >> 16 == item) {
				return slot & 0xFFFF;
			}
		}
		return 0;
	}

	private BattleUnit[] units() {
		return game.field("sprites");
	}

	/** The unit of that type the map holds, which stands where its record says. */
	private BattleUnit unit(int type) {
		for (BattleUnit unit : units()) {
			if (unit != null && Game.<Integer> get(unit, "unitType") == type) {
				return unit;
			}
		}
		return null;
	}

	/** Takes its life away; GameView ends it as any unit that dies. */
	private void dies(BattleUnit unit) {
		unit.hp = 0;
		unit.state = -1;
		awaitEnd(unit);
	}

	/** Waits until GameView has taken the dead unit off the map. */
	private void awaitEnd(BattleUnit unit) {
		Game.await("its end", () -> java.util.Arrays.asList(units()).indexOf(unit) < 0);
	}

	@Test
	public void theHerosSkillKillsAMonsterAndAfterHisDeathHeRisesInTheLastTownEntered() {
		game.startInVillage();
		hero = game.hero();
		// 雷霆一击 on key 1, as the tutorial puts it
		hero.skillSlots[0] = 49 << 16;
		game.goTo(3, 6, 2, Game.UP);
		game.heroCell();
		game.press(Game.UP);
		Game.await("北郡", () -> game.map().mapId == 4 && game.view.getState() == 3);

		// beside the level-1 豆豆怪 at (9, 6) of 黑色荒地, facing it
		game.goTo(1, 8, 6, Game.RIGHT);
		BattleUnit monster = units()[4];
		for (int i = 0; i < 12 && monster.hp > 0; i++) {
			hero.hp = hero.getMaxHp();
			hero.energy = 100;
			game.press('1');
		}
		assertTrue(monster.hp <= 0);
		awaitEnd(monster);
		assertEquals(1, hero.level);
		assertTrue(hero.experience > 0);

		// beside a level-20 血幽灵 of 耳语丛林, with 1000 gold
		game.goTo(5, 7, 6, Game.RIGHT);
		hero.gold = 1000;
		Game.await("his fall", () -> hero.state < 0);
		Game.await("the red fade", () -> game.view.getState() == 26);
		Game.await("北郡", () -> game.view.getState() == 3 && game.map().mapId == 4);
		assertEquals(6 << 16 | 12, game.heroCell());
		assertEquals(hero.getMaxHp(), hero.hp);
		assertEquals(800, hero.gold);
	}

	@Test
	public void everyPassageLeadsToAMapWhoseMatchingPassageLeadsBack() {
		start();
		for (int[] exit : BattleMap.exits) {
			int x = exit[2] >> 16, y = exit[2] & 0xFFFF, backX = exit[3] >> 16,
					backY = exit[3] & 0xFFFF;
			game.goTo(exit[0], x, y + 2, Game.UP);
			hero.hp = hero.getMaxHp();
			assertEquals(x << 16 | y + 1, game.heroCell());
			game.press(Game.UP);
			Game.await("map " + exit[1], () -> game.map().mapId == exit[1]
					&& game.view.getState() == 3);
			assertEquals(backX << 16 | backY - 1, game.heroCell());
			game.press(Game.DOWN, Game.DOWN);
			Game.await("map " + exit[0], () -> game.map().mapId == exit[0]
					&& game.view.getState() == 3);
			assertEquals(x << 16 | y + 1, game.heroCell());
		}
	}

	@Test
	public void killQuestIsPaidByItsGiverOnceTheMonstersAreKilled() {
		start();
		int gold = hero.gold;
		game.goTo(0, 3, 6, Game.UP);
		talk(Game.UP, 3);
		acceptQuest(1);
		game.goTo(1, 6, 16, Game.UP);
		int experience = hero.experience;
		for (BattleUnit monster : units()) {
			hero.rewardKill(monster);
		}
		// monsters of level 4 and below give a level-99 hero the least experience, 1 each
		assertEquals(experience + units().length, hero.experience);
		assertEquals(0, GameView.keyStats[1] & 0xFFFF);
		assertEquals(0, GameView.keyStats[2] & 0xFFFF);
		game.goTo(0, 3, 6, Game.UP);
		talk(Game.UP, 3);
		assertTrue(says(), says().startsWith("哈，哈，看到你顺利完成任务"));
		assertEquals(1, GameView.flags[0]);
		assertEquals(0, GameView.keyStats[0]);
		assertTrue(hero.gold >= gold + 50);
	}

	@Test
	public void collectQuestTakesTheNpcsFuseAndTheMonstersSulphur() {
		start();
		game.goTo(4, 10, 6, Game.UP);
		talk(Game.UP, 3);
		acceptQuest(3);
		int[] pack = hero.inventory.clone();
		// with nothing carried the quest is not done
		java.util.Arrays.fill(hero.inventory, 0);
		talk(Game.UP, 3);
		assertTrue(says(), says().startsWith("拜托你的事情完成得怎样了"));
		assertEquals(0, GameView.flags[2]);
		game.closeDialog();
		// a full pack takes no fuse, and the NPC hands it out once there is room
		java.util.Arrays.fill(hero.inventory, 1 << 16 | 1);
		game.goTo(6, 9, 8, Game.UP);
		talk(Game.UP, 1);
		assertTrue(says(), says().startsWith("你身上的物品太多了"));
		game.closeDialog();
		System.arraycopy(pack, 0, hero.inventory, 0, pack.length);
		talk(Game.UP, 1);
		assertTrue(says(), says().startsWith("在这个和平的年代"));
		assertEquals(1, carried(604));
		game.closeDialog();
		game.goTo(5, 6, 16, Game.UP);
		// level-20 monsters drop 硫磺 one time in two
		for (int i = 0; i < 200 && carried(603) < 7; i++) {
			BattleUnit monster = units()[i % 10];
			assertEquals(20, monster.level);
			hero.rewardKill(monster);
		}
		assertEquals(7, carried(603));
		game.goTo(4, 10, 6, Game.UP);
		talk(Game.UP, 3);
		assertTrue(says(), says().startsWith("啊，太好了"));
		assertEquals(1, GameView.flags[2]);
		assertEquals(0, carried(603) + carried(604));
	}

	@Test
	public void talkQuestEndsAtTheNorthElderWhoseTravelReachesEnteredTowns() {
		start();
		game.goTo(0, 10, 6, Game.UP);
		talk(Game.UP, 3);
		acceptQuest(2);
		game.goTo(4, 3, 6, Game.UP);
		talk(Game.UP, 3);
		assertTrue(says(), says().startsWith("啊，真是感谢"));
		assertEquals(1, GameView.flags[1]);
		game.closeDialog();

		int gold = hero.gold = 5000;
		game.press(Game.UP);
		game.choose(1);
		Game.await("travel", () -> game.dialog() != null && "传送".equals(game.dialog().mode));
		game.press(Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
		assertNotNull("花果镇 was never entered", game.dialog());
		game.press(Game.UP, Game.UP, Game.LEFT_SOFT);
		Game.await("战神村", () -> game.map().mapId == 0 && game.view.getState() == 3);
		assertEquals(6 << 16 | 13, game.heroCell());
		assertEquals(gold - hero.level * 10, hero.gold);
	}

	@Test
	public void falseAmbassadorTurnsEnemyAndIsBeatenForTheElder() {
		start();
		game.goTo(9, 3, 13, Game.UP);
		talk(Game.UP, 3);
		acceptQuest(7);
		game.goTo(9, 9, 6, Game.UP);
		Game.await("the ambassador speaks", () -> game.dialog() != null);
		assertTrue(says(), says().startsWith("我警告你"));
		BattleUnit ambassador = unit(71);
		game.closeDialog();
		assertEquals(7, (int) Game.<Integer> get(ambassador, "unitType"));
		assertEquals(49, ambassador.level);
		dies(ambassador);
		Game.await("his last words", () -> game.dialog() != null);
		assertTrue(says(), says().startsWith("我错了"));
		game.closeDialog();
		game.goTo(9, 3, 13, Game.UP);
		talk(Game.UP, 3);
		assertTrue(says(), says().startsWith("太好了，制服了假大使"));
		assertEquals(1, GameView.flags[6]);
		game.closeDialog();
		game.goTo(9, 9, 6, Game.UP);
		assertNull(unit(71));
		assertNull(unit(7));
	}

	@Test
	public void lastQuestBringsTheHostAndEndsTheGame() {
		start();
		game.goTo(0, 10, 12, Game.UP);
		talk(Game.UP, 1);
		acceptQuest(10);
		game.goTo(14, 17, 6, Game.UP);
		Game.await("the host speaks", () -> game.dialog() != null);
		assertTrue(says(), says().startsWith("你要请我去可以"));
		BattleUnit host = unit(73);
		game.closeDialog();
		assertEquals(65, host.level);
		dies(host);
		Game.await("his words", () -> game.dialog() != null);
		assertTrue(says(), says().startsWith("不错，年轻人"));
		game.closeDialog();
		game.goTo(0, 10, 12, Game.UP);
		talk(Game.UP, 1);
		assertTrue(says(), says().startsWith("太感谢你了"));
		game.closeDialog();
		Game.await("the ending", () -> game.view.getState() == 9);
		assertEquals("结束", game.dialog().mode);
		Game.await("the main menu", () -> game.view.getState() == 7 && game.field("menu") != null);
	}
}
