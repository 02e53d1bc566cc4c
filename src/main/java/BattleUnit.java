/*
 * Models one combat unit, or a non-combat unit with unitType 50 and above, drawn as a sprite on
 * the map held in the static field stage, which every instance shares along with random and mode.
 * takeAction is the per-tick driver: in state 0 it turns direction or key input into tile steps
 * through tryMoveTo, which reserves and frees cells in stage.tileMap, or it starts skill states 3
 * to 6, and later ticks advance frame and animPhase until endAction returns to 0. Damage flows
 * through attack, strike and applySkillTo, mostly into calcDamage, and a kill is paid out by
 * rewardKill, levelUp and rollLoot. updateTurn ticks the timed effects kept as bits in
 * statusFlags, with durations in the two halves of effectFlags, and draw renders whatever state is
 * current. Units built as players need sounds assigned before attack runs while mode is 1, and any
 * target of strike needs skills and equippedItems, which only player units receive.
 */
import java.util.Random;

import app.engine.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleUnit extends Sprite implements app.engine.Releasable {
    /**
     * Values 0 to 8 index frameSizes, baseSteps and titles, with 0 the unit the camera follows in
     * moveTo; values of 50 and above are non-combat units, which moveTo writes into the map as
     * -unitType and draw labels by type.
     */
    protected int unitType;
    /**
     * Left pixel column of the unit in map coordinates; drawing subtracts stage.scrollX to place
     * it on screen.
     */
    public int posX;
    /**
     * Bottom pixel row of the unit, not the top: getTop subtracts the frame height minus one, and
     * tile rows are found with posY / 24 or (posY - 23) / 24. The constructor's 47 is the last row
     * of tile row 1, which spans 24 to 47.
     */
    public int posY;
    /**
     * Tick counter inside the current state: tryMoveTo counts from 1 up to frame width / moveStep
     * per tile, stepMove and the skill states count to their end frame, and drawIdle picks the
     * walking image with frame % 2.
     */
    public int frame;
    /**
     * Last direction code: -1 up, -2 down, -3 left, -4 right, as offsetX and offsetY read it.
     * tryMoveTo compares it with each new direction, so a first press in a new direction only
     * turns the unit.
     */
    protected int direction;
    /**
     * Pixels moved per tick; frameSizes[unitType][0] / moveStep ticks make one tile step, so a
     * 24-pixel frame at 4 takes 6 ticks.
     */
    public int moveStep;
    // 面向方向0=南1=北2=东3=西
    public int facing;
    /**
     * Column offset within a facing's strip in drawBody: stepMove sets 2 and then 3 during state
     * 1, skill states increment it each tick, and endAction resets it to 0.
     */
    private int animPhase;
    /**
     * Static, so every unit reads the map given to the most recently constructed unit; movement
     * and drawing use its tileMap, terrainCells, scroll position and hudTarget.
     */
    public static BattleMap stage = null;
    /**
     * Effect sheet that draw and drawSkillEffect cut pieces from with setClip and a shifted
     * drawImage; it has to be assigned before a unit with status 0x1 or a running skill state is
     * drawn.
     */
    public Image spriteImage = null;
    // 行动记录
    public String messageLog = "";
    // 每次回复量
    public int healAmount;
    /**
     * The low nibble is the variant read by drawBody (1 or 2), and values of 128 and up enable the
     * extra overlay. It starts at 129; each time a type 0 or 7 unit enters state 1 it advances to
     * 130, and 131 wraps back to 129, so the variant alternates.
     */
    public int animState;
    /**
     * Frame width and height per unitType 0 to 8; row 8 also serves unitType 73. Widths set the
     * tile-step length in tryMoveTo and heights set getTop.
     */
    private static final int[][] frameSizes = { 
                    {24, 28}, {24, 24}, {24, 25}, 
                    {24, 28}, {24, 28}, {24, 28}, 
                    {24, 28}, {24, 28}, {29, 39}};
    /**
     * Default moveStep for unitType 0 to 8; every entry gives 4 pixels per tick.
     */
    private static final int[] baseSteps = {
            4, 4, 4, 
            4, 4, 4, 
            4, 4, 4};
    // 动画速度
    public static final int[][] animTimings = {{5, 11}, {3, 6}, {2, 5}, {2, 4}, {1, 3}, {1, 2}};
    // 单位名称
    public static final String[] titles = {"", "豆豆怪","血蝙蝠","黑法师", "灰巨人", "老巫婆", "血幽灵", "假冒大使", "王牌主持"};
    /**
     * Tick count for whichever of status 0x4 or 0x1 is running; the effect ends when the count
     * equals the high 16 bits of effectFlags.
     */
    private int effectTimer = 0;
    /**
     * Tick count for status 0x10 or 0x2, which end at the low 16 bits of effectFlags.
     */
    private int statusTimer = 0;
    // 经验等级金币状态技能
    public int experience, hp, energy, level, gold, effectFlags, statusFlags, state;
    /**
     * levelUp sets 17, and draw advances it while above 16, so the ring shows for eight drawn
     * ticks before the value returns to 0.
     */
    public int flashTimer = 0;
    /**
     * Damage last taken, written by applySkillTo for skills 0, 4 and 5 and by the damage-over-time
     * tick in updateTurn.
     */
    public int lastDamage;
    // 已装备物品
    public int[] equippedItems = null;
    // 背包
    public int[] inventory;
    // 技能
    public Skill[] skills;
    /**
     * Each entry packs a key code in the high 16 bits and a skill index in the low 16 bits, which
     * findReadySkill matches on the key. The last slot, index 5, holds an item id in its low half,
     * which key 6 consumes and consumeItem clears when that stack runs out.
     */
    public int[] skillSlots;
    // 暴击
    public boolean critical = false;

    /**
     * Shared by all units; Math.abs(random.nextInt() % n) yields 0 to n - 1, the form the gold and
     * loot rolls use.
     */
    public static final Random random = new Random();
    /**
     * When 1, attack and takeAction play clips from sounds; any other value keeps them silent.
     */
    public static int mode = 1;
    /**
     * Clips indexed like skills: attack plays entry 1, a started skill plays the entry
     * indexOfSkill finds for its type, and state 6 replays entry 5 on each loop.
     */
    public Skill[] sounds;

    /**
     * Every construction overwrites the shared stage. The unit starts at the left edge in tile row
     * 1, facing south with direction -2, and initStats then sets level, hp and gold and, for
     * players, inventory and skills.
     */
    public BattleUnit(int unitType, int layer, BattleMap stage, final Image image, final boolean isPlayer, int level) {
        super("SP_" + unitType, 3, "SP", 176, 175, layer, false);
        this.unitType = unitType;
        BattleUnit.stage = stage;
        this.image = image;
        this.posX = 0;
        this.posY = 48 - 1;
        this.direction = -2;
        this.facing = 0;
        // Only unitType 0..8 has an entry in baseSteps; other types keep moveStep 0.
        if (unitType < 50) {
            this.moveStep = baseSteps[unitType];
        }
        initStats(level, isPlayer);
    }

    /**
     * Resets combat state for level lv. Player units get experience 0, three starting items, seven
     * skills and 300 gold; other units get hp from maxHpFor and a gold roll, and leave inventory,
     * skills, skillSlots and equippedItems null, so they cannot be strike targets or collect loot.
     */
    public void initStats(final int lv, boolean isPlayer) {
        this.level = lv;
        this.energy = 0;
        this.statusFlags = 0;
        this.state = 0;
        this.animState = 128 + 1;
        if (isPlayer) {
            this.experience = 0;
            // Player units get 2 equipment slots (0 weapon id, 1 armour id, each in the high half)
            // and 20 inventory slots. Items 1, 201 and 401 go in before the skills exist, since
            // addItem only touches inventory.
            this.equippedItems = new int[2];
            // getMaxHp reads level, assigned above, and GameView.flags[2], so level must be set
            // before this line.
            this.hp = getMaxHp();
            this.inventory = new int[20];
            addItem(1);
            addItem(201);
            addItem(401);
            this.skills = new Skill[7];
            this.skillSlots = new int[6];
            this.skills[0] = new Skill(1);
            this.skills[1] = new Skill(201);
            this.skills[2] = new Skill(301);
            this.skills[3] = new Skill(2);
            this.skills[4] = new Skill(3);
            this.skills[5] = new Skill(4);
            this.skills[6] = new Skill(202);
            this.gold = 300;
        } else {
            // Non-player hp follows maxHpFor, not getMaxHp, so GameView.flags does not change it:
            // level 5 gives 30 + 40 + 10 = 80.
            this.hp = maxHpFor(lv);
            // rollGold reads this.level, which is why level is assigned at the top of the method.
            this.gold = rollGold();
        }
    }

    /**
     * Gives level * 3 plus 0 to 2 * level - 1 extra: level 4 yields 12 to 19. level must be at
     * least 1, since it feeds the modulus.
     */
    public int rollGold() {
        return this.level * 3 + Math.abs(BattleUnit.random.nextInt() % (this.level * 2));
    }

    /**
     * Loops so that one large gain can raise several levels. Each pass removes the current
     * threshold, raises level, refills hp and appends a message. Example: level 1 needs (1 + 3) *
     * 3 = 12; with 30 experience the first pass leaves 18 at level 2, whose threshold is 5 * 5 =
     * 25, so the loop stops.
     */
    public void levelUp() {
        while (this.experience >= getExpToNextLevel()) {
            // The difference is zero or negative here, so Math.abs gives experience minus the
            // threshold, the surplus carried into the next level.
            this.experience = Math.abs(getExpToNextLevel() - this.experience);
            this.level++;
            this.hp = getMaxHp();
            this.messageLog = this.messageLog + "等级提升   ";
            // A value of 17 starts the ring that draw paints.
            this.flashTimer = 17;
        }
    }

    // 高16位为物品编号，低16位为数量；返回0=成功 1=已满 2=背包无空位
    public int addItem(final int itemId) {
        // Filled slots stay at the front because removeItem shifts later slots left, so the scan
        // can stop at the first empty slot. Example: a slot holding 0x00010005 (item 1, count 5)
        // becomes 0x00010006 after addItem(1); a stack already at 100 returns 1 and stays
        // unchanged.
        int result = 0;
        for (int i = 0; i < this.inventory.length; ++i) {
            if (this.inventory[i] != 0 && itemId == this.inventory[i] >> 16) {
                if ((this.inventory[i] & 0xFFFF) < 100) {
                    ++this.inventory[i];
                    result = 0;
                }
                else {
                    result = 1;
                }
                break;
            }
            if (this.inventory[i] == 0) {
                this.inventory[i] = itemId << 16;
                ++this.inventory[i];
                result = 0;
                break;
            }
            // Left at 2 only when every slot holds a different item, since any match or empty slot
            // breaks out of the loop first.
            result = 2;
        }
        return result;
    }

    /**
     * Zeroes the first slot whose item id matches and shifts every later slot one place left,
     * keeping the filled slots contiguous for addItem. If no slot matches, lastIndex ends at the
     * final slot and only that slot is cleared.
     */
    public void removeItem(final int itemId) {
        try {
            int lastIndex = 0;
            int i;
            for (i = 0; i < this.inventory.length; ++i) {
                lastIndex = i;
                if (this.inventory[i] >> 16 == itemId) {
                    this.inventory[i] = 0;
                    break;
                }
            }
            for (i = lastIndex; i < this.inventory.length - 1; ++i) {
                this.inventory[i] = this.inventory[i + 1];
            }
            this.inventory[this.inventory.length - 1] = 0;
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rolls each reward separately from values 0 to 99: gold above 50 (49 in 100), an item with id
     * 1 to 5 above 89 (10 in 100), and two item rolls above 94 (5 in 100 each). Names come from
     * skills[0], so this runs for units that have skills, and every reward is appended to
     * messageLog.
     */
    private int rollLoot(final BattleUnit battleUnit) {
        int result = 0;
        String s = "";
        if (Math.abs(BattleUnit.random.nextInt() % 100) > 50) {
            this.gold += battleUnit.gold;
            s = s + battleUnit.gold + "金币" + "   ";
        }
        if (Math.abs(BattleUnit.random.nextInt() % 100) > 89) {
            // The id rises one step per 10 enemy levels and stops at 5: level 23 gives 23 / 10 + 1
            // = 3.
            final int tier = battleUnit.level / 10 + 1;
            final int itemTier = (tier > 5) ? 5 : tier;
            this.addItem(itemTier);
            s = s + this.skills[0].getItemName(itemTier) + "   ";
        }
        // i = 1 yields ids 201 to 250 and i = 2 yields ids 401 to 450.
        for (int i = 1; i <= 2; ++i) {
            if (Math.abs(BattleUnit.random.nextInt() % 100) > 94) {
                final int sign = (Math.abs(BattleUnit.random.nextInt() % 100) > 50) ? 1 : -1;
                int roll = Math.abs(BattleUnit.random.nextInt() % 100);
                // A roll above 50 keeps the enemy level, 26 to 50 shifts it by 1, 11 to 25 by 2, 4
                // to 10 by 3, and 0 to 3 uses the roll itself. Example: enemy level 12, sign -1
                // and roll 30 give 11, so i = 1 adds item 211.
                roll = ((roll > 50) ? battleUnit.level : ((roll > 25) ? (battleUnit.level + sign) : ((roll > 10) ? (battleUnit.level + sign * 2) : ((roll > 3) ? (battleUnit.level + sign * 3) : roll))));
                final int lowClamped = (roll < 1) ? 1 : roll;
                // Clamped to 1..50 so that the id stays within its 200-wide block.
                final int itemLevel = (lowClamped > 50) ? 50 : lowClamped;
                this.addItem(itemLevel + 200 * i);
                s = s + this.skills[0].getItemName(itemLevel + 200 * i) + "   ";
            }
        }
        // Collection mode 2 in the low half of keyStats[0]: keyStats[1] and [2] hold item ids in
        // their high halves, and keyStats[3] holds the enemy level required for slot 1 in its high
        // half and for slot 2 in its low half. A matching enemy drops each item with odds of 49 in
        // 100.
        if ((GameView.keyStats[0] & 0xFFFF) == 2) {
            int targetLevel = GameView.keyStats[3] >> 16;
            for (int j = 1; j <= 2; ++j) {
                if (GameView.keyStats[j] != 0 && battleUnit.level == targetLevel && Math.abs(BattleUnit.random.nextInt() % 100) > 50) {
                    this.addItem(GameView.keyStats[j] >> 16);
                    s = s + this.skills[0].getItemName(GameView.keyStats[j] >> 16) + "   ";
                }
                targetLevel = (GameView.keyStats[3] & 0xFFFF);
            }
        }
        if (s.length() > 0) {
            this.messageLog = this.messageLog + "获得 " + s;
        }
        return result;
    }

    /**
     * The defense argument is the attacker's own getSpeed(), level * 10, so the reduction inside
     * calcDamage is level * 10 / level = 10 percent. A landed hit refills 4 to 8 energy, capped at
     * 100, and hp at 0 or below moves the target to state -1.
     */
    public int attack(final BattleUnit other, final int bonus, int critChance, int critRate) {
        final int damage = this.calcDamage(this.getMinAttack(), this.getMaxAttack(), this.getSpeed(), this.level, other.level, bonus, 0, critChance, critRate);
        if (damage > 0 && this.energy < 100) {
            this.energy += Math.abs(BattleUnit.random.nextInt()) % 5 + 4;
            this.energy = ((this.energy < 100) ? this.energy : 100);
        }
        other.hp -= damage;
        // A target already at state -1 keeps it; any other state, including a skill state, becomes
        // -1.
        if (other.hp <= 0 && other.state > -1) {
            other.state = -1;
        }
        if (BattleUnit.mode == 1) {
            // sounds must already be assigned when mode is 1, since entry 1 is played here.
            this.sounds[1].play();
        }
        return damage;
    }

    /**
     * Grants experience scaled by the level gap. Level 5 killing level 7 gives penalty -100 and 21
     * * 200 / 100 = 42 experience; level 8 killing level 5 gives penalty 90 and 13 * 10 / 100 = 1.
     * Every kill grants at least 1.
     */
    public void rewardKill(final BattleUnit battleUnit) {
        final int level = this.level;
        final int enemyLevel = battleUnit.level;
        final int unitType = battleUnit.unitType;
        int penalty;
        if (level >= enemyLevel) {
            // Being 1 to 3 levels above removes 30, 60 or 90 percent; 4 or more levels above
            // removes 95.
            penalty = ((level - enemyLevel) * 30 <= 90) ? ((level - enemyLevel) * 30) : 95;
        }
        else {
            // Being d levels below adds 50 * d percent, capped at 200 from 4 levels down.
            penalty = ((enemyLevel - level) * 50 < 200) ? (-((enemyLevel - level) * 50)) : -200;
        }
        final int adjustedExp = (this.expValue(enemyLevel) * (100 - penalty) / 100 > 0) ? (this.expValue(enemyLevel) * (100 - penalty) / 100) : 1;
        this.experience += adjustedExp;
        if (this.experience >= this.getExpToNextLevel()) {
            this.levelUp();
        }
        // Kill mode 1: keyStats[1] and [2] each pack a unitType in the high half and a remaining
        // count in the low half, with the required levels in the halves of keyStats[3]. A count
        // drops only while above 0, and slot 2 is tried only when slot 1's type and level do not
        // both match.
        if ((GameView.keyStats[0] & 0xFFFF) == 1) {
            if (GameView.keyStats[1] >> 16 == unitType && GameView.keyStats[3] >> 16 == enemyLevel) {
                if ((GameView.keyStats[1] & 0xFFFF) > 0) {
                    --GameView.keyStats[1];
                }
            }
            else if (GameView.keyStats[2] >> 16 == unitType && (GameView.keyStats[3] & 0xFFFF) == enemyLevel && (GameView.keyStats[2] & 0xFFFF) > 0) {
                --GameView.keyStats[2];
            }
        }
        // Loot comes after experience, so the level-up message precedes the loot message in
        // messageLog.
        this.rollLoot(battleUnit);
    }

    /**
     * Hit against other that reads other.getDefense and adds other.skills[1].chance to the miss
     * chance, so other must have equippedItems and skills. It never crits and leaves energy
     * untouched.
     */
    public int strike(final BattleUnit other) {
        final int damage = this.calcDamage(this.getMinDamage(other), this.getMaxDamage(other), other.getDefense(), this.level, other.level, 0, other.skills[1].chance, 0, 0);
        other.hp -= damage;
        if (other.hp < 1 && other.state > -1) {
            other.state = -1;
        }
        return damage;
    }

    /**
     * Returns 0 on a miss, otherwise a random value from minDamage to maxDamage plus bonus,
     * reduced by defense / attackerLevel percent (at most 80) and scaled by critRate / 100 on a
     * crit. attackerLevel must be non-zero and maxDamage at least minDamage, since both end up as
     * divisors.
     */
    public int calcDamage(final int minDamage, final int maxDamage, final int defense, final int attackerLevel, final int targetLevel, final int bonus, final int missBonus, int critChance, int critRate) {
        int damage = 0;
        int missChance;
        // An equal or higher attacker gets 5 percent minus the level gap, reaching 0 or below at 5
        // levels up. A lower attacker gets 5 plus 10 per level: level 5 against level 7 gives 25,
        // so rolls 1 to 24 miss, 24 in 100.
        if (attackerLevel >= targetLevel) {
            missChance = 5 + targetLevel - attackerLevel;
        }
        else {
            missChance = 5 + (targetLevel - attackerLevel) * 10;
        }
        final int missTotal = missChance + missBonus;
        final int missCap = (missTotal < 80) ? missTotal : 80;
        // A miss returns before critical is written, so it keeps its previous value.
        if (missCap > Math.abs(BattleUnit.random.nextInt()) % 100 + 1) {
            return 0;
        }
        final int spread = Math.abs(BattleUnit.random.nextInt()) % (maxDamage - minDamage + 1);
        final int reduction = defense / attackerLevel;
        final int reductionCap = (reduction < 80) ? reduction : 80;
        int crit = 0;
        // critChance is a percent: 20 crits on rolls 1 to 20. critical keeps the outcome for the
        // caller.
        if (critChance >= Math.abs(BattleUnit.random.nextInt()) % 100 + 1) {
            crit = 1;
            critical = true;
        }else critical = false;
        // Example: min 3, max 6, bonus 0, defense 50, attacker level 5: reduction 10, a spread of
        // 2 gives 5 * 90 / 100 = 4, and critRate 150 turns a crit into 6.
        damage = (spread + (minDamage + bonus)) * (100 - reductionCap)/100;
        return (crit == 1) ? damage * critRate / 100 : damage;
    }

    /**
     * Applies skill index to every non-null combat unit in array that is in reach. When paid, the
     * skill's baseAttack energy must be available and is charged only if the skill level is above
     * 0; index 2 or 5 also starts its self status. updateTurn calls this unpaid to repeat skill 5
     * with no charge.
     */
    public void useSkill(final int index, final BattleUnit[] array, final boolean paid) {
        if (paid) {
            if (this.energy - this.skills[index].baseAttack < 0) {
                return;
            }
            if (this.skills[index].level > 0) {
                this.energy -= this.skills[index].baseAttack;
            }
             if (index == 2) {
                this.applySelfSkill(index);
            }
            else if (index == 5) {
                this.statusFlags |= 0x8;
           }
        }
        // Direction -1 (up) gives reach -1, -2 (down) gives 1, -3 (left) gives -2 and -4 (right)
        // gives 2. reach / 2 * 24 is the horizontal offset and reach % 2 * 24 the vertical one.
        final int reach = -(this.direction % 2 + this.direction / 2) * (this.direction % 2 * 2 + 1);
        // With interval 0 a unit is hit when its posX equals posX + reach / 2 * 24 with posY
        // within 24, or its posY equals posY + reach % 2 * 24 with posX within 24. A non-zero
        // interval is a half-width in pixels that both axis gaps must stay below. Example: facing
        // right gives reach 2, so a unit at posX + 24 within 24 rows qualifies.
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null && array[i].unitType < 50) {
                if (this.skills[index].interval == 0) {
                    if ((this.posX + reach / 2 * 24 == array[i].posX && Math.abs(this.posY - array[i].posY) < 24) || (this.posY + reach % 2 * 24 == array[i].posY && Math.abs(this.posX - array[i].posX) < 24)) {
                        this.applySkillTo(index, array[i]);
                    }
                }else if (Math.abs(array[i].posX - this.posX) < this.skills[index].interval && Math.abs(array[i].posY - this.posY) < this.skills[index].interval) {
                    this.applySkillTo(index, array[i]);
                }
            }
        }
    }

    /**
     * Only index 2 has an effect: with level above 0 it sets status 0x4 for skills[2].duration
     * ticks, writing the high half of effectFlags and keeping the low half used by statuses 0x10
     * and 0x2.
     */
    private void applySelfSkill(final int index) {
        switch (index) {
            case 2: {
                if (this.skills[index].level > 0) {
                    this.statusFlags |= 0x4;
                    this.effectFlags = (this.skills[index].duration << 16 | (this.effectFlags & 0xFFFF));
                    this.effectTimer = 0;
                }
                break;
            }
        }
    }

    /**
     * Index 0 is an attack with the skill's damage as bonus; 3 deals immediate damage and starts
     * damage over time (0x1) for the skill's duration; 4 deals damage and shows the 0x2 marker for
     * 0x28, that is 40, ticks; 5 deals flat damage. Other indexes change nothing but still reach
     * the death check.
     */
    private void applySkillTo(final int index, final BattleUnit battleUnit) {
        switch (index) {
            case 0: {
                battleUnit.lastDamage = attack(battleUnit, this.skills[index].damage, 0, 0);
                break;
            }
            case 3: {
                battleUnit.effectFlags = (this.skills[index].duration << 16 | (battleUnit.effectFlags & 0xFFFF));
                battleUnit.statusFlags |= 0x1;
                battleUnit.effectTimer = 0;
                battleUnit.hp -= this.skills[index].damage;
                break;
            }
            case 4: {
                battleUnit.hp -= this.skills[index].damage;
                battleUnit.lastDamage = this.skills[index].damage;
                // Only the low half is replaced, so a running 0x1 or 0x4 duration in the high half
                // survives.
                battleUnit.effectFlags &= 0xFFFF0000;
                battleUnit.effectFlags |= 0x28;
                battleUnit.statusFlags |= 0x2;
                battleUnit.statusTimer = 0;
                break;
            }
            case 5: {
                battleUnit.hp -= this.skills[index].damage;
                battleUnit.lastDamage = this.skills[index].damage;
                break;
            }
        }
        if (battleUnit.hp <= 0 && battleUnit.state > -1) {
            battleUnit.state = -1;
        }
    }

    /**
     * Level * 10; attack passes it to calcDamage as the defense value.
     */
    public int getSpeed() {
        return this.level * 10;
    }

    /**
     * Half the level, rounded up. While this unit has status 0x1 the value is cut by 10 percent
     * per battleUnit.skills[4] level plus one: skill level 2 leaves 70 percent, so 5 becomes 3.
     * battleUnit must have skills.
     */
    public int getMinDamage(final BattleUnit battleUnit) {
        int value = (this.level + 1) / 2;
        if ((this.statusFlags & 0x1) == 0x1) {
            value = (100 - (battleUnit.skills[4].level + 1) * 10) * value / 100;
        }
        return value;
    }

    /**
     * Level + 3 with the same 0x1 cut; together with getMinDamage it bounds the roll in strike.
     */
    public int getMaxDamage(final BattleUnit battleUnit) {
        int value = this.level + 3;
        if ((this.statusFlags & 0x1) == 0x1) {
            value = (100 - (battleUnit.skills[4].level + 1) * 10) * value / 100;
        }
        return value;
    }

    /**
     * 30 at level 1, then 10 plus a growing triangular term per level: level 5 gives 30 + 40 + 10
     * = 80.
     */
    public int maxHpFor(final int lv) {
        return 30 + (lv - 1) * 10 + (1 + (lv - 1)) * (lv - 1) / 2;
    }

    /**
     * Experience for a kill at level i and the base of getExpToNextLevel: 3, 5, 7 for levels 1 to
     * 3, 10 at level 4, then 13, 17, 21, 26 for levels 5 to 8 from the odd and even formulas.
     * Level 0 or below gives 0.
     */
    public int expValue(final int i) {
        int value = 0;
        if (i >= 1 && i <= 3) {
            value = 3 + (i - 1) * 2;
        }
        else if (i == 4) {
            value = 10;
        }
        else if (i >= 5) {
            if (i % 2 == 0) {
                value = 3 + (2 + i / 2) * ((i - 1) / 2) + i / 2 + 1;
            }
            else {
                value = 3 + (2 + (i / 2 + 1)) * (i / 2);
            }
        }
        return value;
    }

    /**
     * Hp cap for player units: level 5 with GameView.flags[2] at 1 gives 30 + 60 + 50 = 140.
     * Healing in updateTurn is capped at this value for any unit.
     */
    public int getMaxHp() {
        return 30 + this.level * 12 + GameView.flags[2] * 50;
    }

    /**
     * A level-based base plus the weapon minimum for equippedItems[0], then two thirds of the sum:
     * level 5 with a weapon minimum of 6 gives (3 + 6) * 2 / 3 = 6. Needs equippedItems and
     * skills.
     */
    public int getMinAttack() {
        int value = (this.level - 1) / 2 + 1;
        if (this.equippedItems[0] != 0) {
            value += this.skills[0].getMinAttack(this.equippedItems[0] >> 16);
        }
        return 2 * value / 3;
    }

    /**
     * Like getMinAttack, with level + 2 as the base.
     */
    public int getMaxAttack() {
        int value = this.level - 1 + 3;
        if (this.equippedItems[0] != 0) {
            value += this.skills[0].getMaxAttack(this.equippedItems[0] >> 16);
        }
        return 2 * value / 3;
    }

    /**
     * Level * 10 plus the armour value for equippedItems[1]; status 0x4 then lowers the total by
     * skills[2].bonus percent.
     */
    public int getDefense() {
        int value = this.level * 10;
        if (this.equippedItems[1] != 0) {
            value += this.skills[0].getDefense(this.equippedItems[1] >> 16);
        }
        if ((this.statusFlags & 0x4) == 0x4) {
            value = value * (100 - this.skills[2].bonus) / 100;
        }
        return value;
    }

    /**
     * Level 1 needs 4 * 3 = 12. From level 13 the multiplier is a flat 15, so level 13 needs 15 *
     * 57 = 855.
     */
    public int getExpToNextLevel() {
        int value = 0;
        if (this.level <= 12) {
            value = (this.level + 3) * this.expValue(this.level);
        }
        else {
            value = 15 * this.expValue(this.level);
        }
        return value;
    }

    /**
     * Returns the skill type bound to key, or -1 when no slot carries the key or energy is below
     * the baseAttack of the first skill with that type. Only the first slot with the key counts.
     */
    public int findReadySkill(final int key) {
        int type = -1;
        for (int i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] >> 16 == key) {
                type = this.skills[this.skillSlots[i] & 0xFFFF].type;
                if (this.energy < this.skills[this.indexOfSkill(type)].baseAttack) {
                    type = -1;
                }
                break;
            }
        }
        return type;
    }

    /**
     * Places the unit, writes its marker into the map cell through replaceCell (tileId for combat
     * units, -unitType for the others) and marks the stage not ready. For unitType 0 it also
     * scrolls the view so the unit sits a whole number of tiles from the left and four tiles down,
     * clamped at the map edges, and resets frame.
     */
    public void moveTo(final int posX, final int posY, final int tileId) {
        this.posX = posX;
        this.posY = posY;
        if (this.unitType == 0) {
            // Half the screen width rounded down to whole tiles: a 176-pixel width gives 7 tiles,
            // half 3, so 72 pixels.
            if (this.posX >= screenWidth / 24 / 2 * 24 && this.posX <= stage.mapWidth - screenWidth / 24 / 2 * 24 - this.getFrameWidth()) {
                stage.scrollX = this.posX - screenWidth / 24 / 2 * 24;
            }else if (this.posX < screenWidth / 24 / 2 * 24) {
                stage.scrollX = 0;
            }else {
                stage.scrollX = stage.mapWidth - screenWidth;
            }
            if (posY >= 4 * 24 && posY <= stage.mapHeight - 4 * 24 - this.getFrameWidth()) {
                // posY - 23 is the top row of the unit's bottom tile; subtracting 96 keeps four
                // tiles above it in view.
                stage.scrollY = posY - 24 + 1 - 4 * 24;
            }else if (this.posY < 4 * 24) {
                stage.scrollY = 0;
            }else {
                stage.scrollY = stage.mapHeight - 240 + 32;
            }
            this.frame = 0;
        }
        if (this.unitType < 50) {
            stage.replaceCell(this.posX, this.posY, BattleMap.FREE, (byte)tileId, true);
        }
        else {
            stage.replaceCell(this.posX, this.posY, BattleMap.FREE, (byte)(-this.unitType), true);
        }
        stage.setReady(false);
    }

    /**
     * Top pixel row, posY - height + 1. Types 73 and 8 use the 39-pixel height of row 8, other
     * types below 50 their own row, and the remaining non-combat units a fixed 28.
     */
    public int getTop() {
        if ((this.unitType != 73) && (this.unitType != 8)) {
            if (this.unitType < 50) {
                return this.posY - BattleUnit.frameSizes[this.unitType][1] + 1;
            }
            return this.posY - 27;
        }
        return this.posY - BattleUnit.frameSizes[8][1] + 1;
    }

    /**
     * Same split as getTop: 29 for types 8 and 73, the table width below 50, and 24 for the other
     * non-combat units.
     */
    public int getFrameWidth() {
        if ((this.unitType != 73) && (this.unitType != 8)) {
            if (this.unitType < 50) {
                return BattleUnit.frameSizes[this.unitType][0];
            }
            return 24;
        }else {
            return BattleUnit.frameSizes[8][0];
        }
    }

    public int getFrameHeight() {
        if ((this.unitType != 73) && (this.unitType != 8)) {
            if (this.unitType < 50) {
                return BattleUnit.frameSizes[this.unitType][1];
            }
            return 28;
        }else {
            return BattleUnit.frameSizes[8][1];
        }
    }

    /**
     * Paints the unit for the current tick: the level-up ring, the body chosen by state and
     * unitType, then the 0x2 and 0x1 overlays and a level or name label above the head.
     */
    public void draw(final Graphics graphics) {
        this.frameDelay = 1;
        // Each step rotates eight 30-degree wedges by a further 45 degrees and shifts their
        // colour.
        if (this.flashTimer > 16) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(4556544);
            graphics.fillArc(this.posX - stage.scrollX - 24 / 2, this.getTop() - stage.scrollY + 24 / 2, 24 * 2, 24, 0, 360);
            for (int i = 0; i < 8; ++i) {
                graphics.setColor(i * 30, 87, (this.flashTimer - 16) * 30);
                graphics.fillArc(this.posX - stage.scrollX - 24 / 2, this.getTop() - stage.scrollY + 24 / 2, 24 * 2, 24, (i + this.flashTimer - 16 - 1) * 45, 30);
            }
            if (++this.flashTimer > 24) {
                this.flashTimer = 0;
            }
        }
        // States 0 and -1 draw the idle frame; states of 10000 and up draw through drawWarp, and
        // the switch below has no case for them.
        if (this.state <= 0) {
            this.drawIdle();
        }
        else if (this.state >= 10000) {
            this.drawWarp(graphics);
        }

        switch (this.state) {
	    case 1:
		switch (this.unitType) {
		case 0:
                case 7:
                    this.drawBody(graphics);
                    break;
                case 1: 
                case 2:     // SP_2:
                case 5:     // SP_5:
                case 8:     // SP_8:
                    this.drawIdle();
                    break;
                case 6: 
                case 3:     // SP_3:
                case 4:     // SP_4:
                    this.drawIdle();
                    // Types 3, 4 and 6 in state 1 draw trailing copies while frame is within
                    // animTimings[2], 2 to 5: frame - 1 copies spaced 4 pixels apart, shifted per
                    // facing by the table.
                    if (this.frame >= animTimings[2][0] && this.frame <= animTimings[2][1]) {
                        final int[][] array = {
                                {6, 8}, {6, -12}, {20, -6}, {-8, -6}};
                        for (int i = 0; i < this.frame - 1; ++i) {
                            super.drawSprite(graphics);
                            setVisible(true, 1);
                            this.drawFrame(144, this.facing / 2 * 6 * 2, 12, 12, this.offsetX(this.direction, i * 4, false) - stage.scrollX + array[this.facing][0],this.offsetY(this.direction, i * 4, false) - 24 + 1 - stage.scrollY + array[this.facing][1], this.facing / 3 * FLIP_HORIZONTAL);
                        }
                    }
                    break;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 303:
                // From frame 2 the skill states draw animPhase 0, the base pose.
                if (this.frame >= 2) {
                    this.animPhase = 0;
                }
                this.drawBody(graphics);
                break;
        }
        super.drawSprite(graphics);
        this.frameDelay = 3;
        // Status 0x2 draws a red marker above the head.
        if ((this.statusFlags & 0x2) == 0x2) {
            graphics.setColor(16711680);
            graphics.fillRect(this.posX + 12 - 1 - stage.scrollX, this.getTop() - 24 / 3 - stage.scrollY, 3, 6);
            graphics.fillArc(this.posX + 10 - 1 - stage.scrollX, this.getTop() - 24 / 3 - stage.scrollY + 3, 7, 5, -360, -180);
        }
        // Status 0x1 shows on two ticks out of every ten, effectTimer % 10 of 0 and 1, each with
        // its own clip of spriteImage.
        if ((this.statusFlags & 0x1) == 0x1 && this.effectTimer % 10 < 2) {
            final int x = this.posX - stage.scrollX;
            final int y = this.getTop() + (this.getFrameHeight() - this.spriteImage.getHeight()) / 2 - stage.scrollY;
            if (this.effectTimer % 10 == 0) {
                graphics.setClip(x + 5, y, 17, this.clampHeight(y, 19));
                graphics.drawImage(this.spriteImage, x - 67 + 5, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.effectTimer % 10 == 1) {
                graphics.setClip(x, y, 27, this.clampHeight(y, 19));
                graphics.drawImage(this.spriteImage, x - 84, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setColor(0);
        // Combat units show their level only while stage.showOverlay is on; non-combat units
        // always get a white label by type, with unlisted even types labelled 长老 and other
        // unlisted types 商人.
        if (stage.showOverlay && this.unitType < 50) {
            graphics.drawString("LV." + this.level, this.posX + 12 - stage.scrollX, this.getTop() - 12 - stage.scrollY, Graphics.TOP | Graphics.HCENTER);
        }
        else if (this.unitType >= 50) {
            graphics.setColor(16777215);
            String s = "商人";
            if (this.unitType == 55) {
                s = "村民";
            }
            else if (this.unitType == 56) {
                s = "导师";
            }
            else if (this.unitType == 57) {
                s = "铁匠";
            }
            else if (this.unitType == 71) {
                s = "假冒大使";
            }
            else if (this.unitType == 72) {
                s = "灰巨人";
            }
            else if (this.unitType == 73) {
                s = "王牌主持";
            }
            else if (this.unitType % 2 == 0) {
                s = "长老";
            }
            graphics.drawString(s, this.posX + 12 - stage.scrollX, this.getTop() - 12 - stage.scrollY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Picks the walking frame: columns alternate with frame % 2, and each facing owns
     * framesPerFacing 24-pixel columns, 2 for types 1 to 6 and 8 and 6 for types 0 and 7. West
     * reuses the east strip mirrored, and non-combat units use one column per facing. Frames wider
     * than 24 are centred, so type 8's 29 pixels start 2 to the left.
     */
    private void drawIdle() {
        int framesPerFacing = 6;
        if (this.unitType > 0 && this.unitType <= 8 && this.unitType != 7) {
            framesPerFacing = 2;
        }
        final int frameWidth = this.getFrameWidth();
        final int frameHeight = this.getFrameHeight();
        if (this.unitType >= 50) {
            this.drawFrame(this.facing * frameWidth, 0, frameWidth, frameHeight, this.posX - stage.scrollX - (frameWidth - 24) / 2, this.getTop() - stage.scrollY, 0);
        }else if (this.facing == 3) {
            this.drawFrame(this.frame % 2 * frameWidth + (this.facing - 1) * framesPerFacing * 24, 0, frameWidth, frameHeight, this.posX - stage.scrollX - (frameWidth - 24) / 2, this.getTop() - stage.scrollY, FLIP_HORIZONTAL);
        }else {
            this.drawFrame(this.frame % 2 * frameWidth + this.facing * framesPerFacing * 24, 0, frameWidth, frameHeight, this.posX - stage.scrollX - (frameWidth - 24) / 2, this.getTop() - stage.scrollY, 0);
        }
        if (this.posY >= stage.scrollY + screenHeight) {
            this.visibleHeight = screenHeight - this.clipHeight;
        }

    }

    /**
     * Uses state % 4: values 0 and 1 draw the whole image, 2 and 3 draw it as two halves pushed i
     * pixels apart, so the image splits on two of every four state values.
     */
    private void drawWarp(final Graphics graphics) {
        final int width = ((Image) this.image).getWidth();
        final int height = ((Image) this.image).getHeight();
        final int i = this.state % 4;
        if (i < 2) {
            this.drawFrame(0, 0, width, height, this.posX - stage.scrollX - (width - 24) / 2, this.getTop() - stage.scrollY - (height - 24) / 2, 0);
        }else {
            this.drawFrame(0, 0, width / 2 + i, height, this.posX - stage.scrollX - (width - 24) / 2 - i, this.getTop() - stage.scrollY - (height - 24) / 2, 0);
            super.drawSprite(graphics);
            this.setVisible(true, 1);
            this.drawFrame(width / 2 - i, 0, width / 2 + i, height, this.posX - stage.scrollX - (width - 24) / 2 + width / 2, this.getTop() - stage.scrollY - (height - 24) / 2, 0);
        }
    }

    /**
     * Advances the unit one tick. Returns -1 when nothing moved, 0 while a tile step continues, 1
     * when state 1 begins or finishes, a non-combat marker of -51 or below from tryMoveTo, the
     * state number when skill states 3 to 5 or 303 finish, 6 whenever the state 6 loop wraps, or
     * -1000000 when key 6 empties an item stack. States of 10000 and up ignore input.
     */
    public int takeAction(final int direction, final int tileId) {
        int result = -1; 
        if (this.state >= 10000) {
            return result;
        }
        // Kept so that a tick that turns, is blocked or enters state 1 can undo its move.
        final int posX = this.posX;
        final int posY = this.posY;
        switch (this.state) {
            case 0: {
                switch (direction) {
                    case -4: {
                        this.posX += this.moveStep;
                        if (this.posX > stage.mapWidth - BattleUnit.frameSizes[this.unitType][0]) {
                            this.posX = stage.mapWidth - BattleUnit.frameSizes[this.unitType][0];
                        }
                        this.facing = 2;
                        // Right moves test the cell under the right edge on the top row: posX 54
                        // after the step, width 24 and posY 47 give column 77 / 24 = 3 and row (47
                        // - 23) / 24 = 1, index mapWidth / 24 + 3.
                        result = this.tryMoveTo(direction, (this.posY - 24 + 1) / 24 * (stage.mapWidth / 24) + (this.posX + this.getFrameWidth() - 1) / 24, tileId);
                        break;
                    }
                    case -3: {
                        this.posX -= this.moveStep;
                        if (this.posX < 0) {
                            this.posX = 0;
                        }
                        this.facing = 3;
                        result = this.tryMoveTo(direction, (this.posY - 24 + 1) / 24 * (stage.mapWidth / 24) + this.posX / 24, tileId);
                        break;
                    }
                    case -2: {
                        this.posY += this.moveStep;
                        if (this.posY > stage.mapHeight - 1) {
                            this.posY = stage.mapHeight - 1;
                        }
                        this.facing = 0;
                        // Down moves test the cell under the bottom row, posY / 24.
                        result = this.tryMoveTo(direction, this.posY / 24 * (stage.mapWidth / 24) + this.posX / 24, tileId);
                        break;
                    }
                    case -1: {
                        this.posY -= this.moveStep;
                        // When the top would leave the map, posY snaps to the last row of tile row
                        // 0.
                        if (this.getTop() < 0) {
                            this.posY = 24 - 1;
                        }
                        this.facing = 1;
                        result = this.tryMoveTo(direction, (this.posY - 24 + 1) / 24 * (stage.mapWidth / 24) + this.posX / 24, tileId);
                        break;
                    }
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5: {
                        // Skills start only between steps (frame 0). A type of 1..4 becomes state
                        // 3..6, and type 0 or -1 does nothing.
                        if (this.frame == 0) {
                            final int readySkill = this.findReadySkill(direction);
                            if (readySkill > 0) {
                                this.animPhase = 2;
                                this.state = 2 + readySkill;
                                this.markTarget(readySkill);
                                // Sounds play only with mode 1 on maps whose mapId is not a
                                // multiple of 4; only the first five slots are searched for the
                                // key.
                                if (BattleUnit.mode == 1 && BattleUnit.stage != null && BattleUnit.stage.mapId % 4 != 0) {
                                    for (int i = 0; i < 5; ++i) {
                                        if (this.skillSlots[i] >> 16 == direction) {
                                            final int type = this.skills[this.skillSlots[i] & 0xFFFF].type;
                                            try {
                                                this.sounds[this.indexOfSkill(type)].play();
                                            }
                                            catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        // Key 6 uses the item bound to the last slot. -1000000 signals that its
                        // stack ran out.
                        if (this.consumeItem(this.skillSlots[this.skillSlots.length - 1] & 0xFFFF) == 2) {
                            result = -1000000;
                            break;
                        }
                        break;
                    }
                    default: {
                    }
                }
                this.setVisible(true, 1);
                // Any non-zero result restores the saved position and restarts the tile counter,
                // so the unit only advances on ticks that returned 0. A positive result starts
                // state 1 at once through stepMove.
                if (result != 0) {
                    this.posX = posX;
                    this.posY = posY;
                    this.frame = 0;
                    if (result > 0) {
                        if ((this.unitType == 0 || this.unitType == 7) && ++this.animState >= 131) {
                            this.animState = 128 + 1;
                        }
                        this.stepMove(direction);
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                result = this.stepMove(direction);
                break;
            }
            case 3:
            case 4:
            case 5: {
                // Skill states 3 to 5 last five ticks; endAction then returns the state number.
                ++this.animPhase;
                if (++this.frame >= 5) {
                    result = this.endAction();
                    break;
                }
                break;
            }
            case 6: {
                // State 6 loops frames 2 to 10 while energy is above 0, replaying sound 5 each
                // pass and returning 6; with no energy left it ends through endAction.
                if (++this.frame >= 11) {
                    if (this.energy > 0) {
                        this.frame = 2;
                        if (BattleUnit.mode == 1 && BattleUnit.stage != null && BattleUnit.stage.mapId % 4 != 0) {
                            this.sounds[5].play();
                        }
                    }
                    else {
                        this.endAction();
                    }
                    result = 6;
                    break;
                }
                break;
            }
            case 303: {
                // Clears status 0x4 on each tick of state 303, which then runs five ticks like
                // states 3 to 5.
                this.statusFlags &= 0xFFFFFFFB;
                ++this.animPhase;
                if (++this.frame >= 5) {
                    result = this.endAction();
                    break;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Returns the state that just finished and resets to idle with frame and animPhase at 0.
     */
    private int endAction() {
        final int state = this.state;
        this.frame = 0;
        this.animPhase = 0;
        this.state = 0;
        return state;
    }

    /**
     * Runs one tick of state 1. Types 1, 2 and 5 move 10 pixels toward direction at the second
     * timing, then move back and finish on the next tick; types 0, 3, 4, 6 and 7 switch animPhase
     * to 2 and then 3 and finish after the second timing. Returns 1 on the finishing tick, else
     * -1. At row 0 the move comes at frame 11 and the finish at frame 12.
     */
    private int stepMove(final int direction) {
        int result = -1;
        ++this.frame;
        int speedIndex = 0;
        if (this.unitType == 0 && (this.statusFlags & 0x4) == 0x4) {
            speedIndex = 7 - this.skills[2].threshold;
        }
        switch (this.unitType) {
        case 1: // SP_1:
        case 2: // SP_2:
        case 5: // SP_5:
            if (this.frame == BattleUnit.animTimings[speedIndex][1]) {
                this.posX = this.offsetX(direction, 10, false);
                this.posY = this.offsetY(direction, 10, false);
            }else if (this.frame > BattleUnit.animTimings[speedIndex][1]) {
                this.posX = this.offsetX(direction, -10, false);
                this.posY = this.offsetY(direction, -10, false);
                this.endAction();
                result = 1;
            }
            break;
        case 0: // SP_0:
        case 3: // SP_3:
        case 4: // SP_4:
        case 6:
        case 7: // SP_7:
            if (this.frame == BattleUnit.animTimings[speedIndex][0]) {
                this.animPhase = 2;
            }else if (this.frame == BattleUnit.animTimings[speedIndex][1]) {
                this.animPhase = 3;
            }else if (this.frame > BattleUnit.animTimings[speedIndex][1]) {
                this.endAction();
                result = 1;
            }
            break;
        }
        return result;
    }

    /**
     * Keeps the map cells in step with movement. frame counts ticks; after width / moveStep ticks
     * (6 for 24 pixels at 4) a tile has been crossed, frame returns to 0 and the cell one step
     * behind is set FREE. On the first tick of each tile step, frame 1, the target cell is tested
     * and, when free and passable, reserved with tileId.
     */
    private int tryMoveTo(final int dir, final int tile, final int tileId) {
        if (++this.frame >= BattleUnit.frameSizes[this.unitType][0] / this.moveStep) {
            this.frame = 0;
            switch (dir) {
                case -4: {
                    BattleUnit.stage.tileMap[tile - 1] = BattleMap.FREE;
                    break;
                }
                case -3: {
                    BattleUnit.stage.tileMap[tile + 1] = BattleMap.FREE;
                    break;
                }
                case -2: {
                    BattleUnit.stage.tileMap[tile - BattleUnit.stage.mapWidth / 24] = BattleMap.FREE;
                    break;
                }
                case -1: {
                    BattleUnit.stage.tileMap[tile + BattleUnit.stage.mapWidth / 24] = BattleMap.FREE;
                    break;
                }
            }
        }
        if (this.frame == 1) {
            // For an occupied cell, a non-combat marker of -51 or below is returned; a unit of
            // type above 0 meeting a -1 cell, or type 0 meeting an id of 0 or more, enters state 1
            // and sets hudTarget; anything else returns -1.
            if (BattleUnit.stage.tileMap[tile] != BattleMap.FREE) {
                this.direction = dir;
                if (BattleUnit.stage.tileMap[tile] <= -51) {
                    return BattleUnit.stage.tileMap[tile];
                }
                if (this.unitType > 0 && BattleUnit.stage.tileMap[tile] == -1 || (this.unitType == 0 && BattleUnit.stage.tileMap[tile] > -1)) {
                    this.state = 1;
                    if (BattleUnit.stage.tileMap[tile] > -1) {
                        BattleUnit.stage.hudTarget = (0x100000 |  BattleUnit.stage.tileMap[tile]);
                    }
                    return 1;
                }
                return -1;
            }   else if (BattleUnit.stage.terrainCells[tile] >= BattleMap.BLOCKED || dir != this.direction) {
                this.direction = dir;
                return -1;
            }else {
                BattleUnit.stage.tileMap[tile] = (byte)tileId;
            }
        }
        // 0 tells takeAction to keep this tick's move.
        this.direction = dir;
        return 0;
    }

    /**
     * Calls release on each skill, then drops this unit's references to skills, equippedItems,
     * inventory, skillSlots, spriteImage and sounds. Non-player units have null skills and skip
     * the loop.
     */
    public void release() {
        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; ++i) {
                this.skills[i].release();
            }
        }
        this.skills = null;
        this.equippedItems = null;
        this.inventory = null;
        this.skillSlots = null;
        this.spriteImage = null;
        this.sounds = null;
    }

    /**
     * The shift pair clears the sign bit, so the remainder is 0 to 3 and direction becomes -1 to
     * -4. Only units of type above 0 between steps (frame 0) pick a new direction; otherwise the
     * current one is returned.
     */
    public int rollDirection() {
        if (this.unitType > 0 && this.frame == 0) {
             this.direction = -((BattleUnit.random.nextInt() << 1 >>> 1) % 4 + 1);
        }
        return this.direction;
    }

    // 判断(x, y)是否位于指定单位所在格子右下方5格范围内
    public boolean isInRange(final int x, final int y, final int index) {
        boolean result = true;
        final int rangeX = 5;
        final int rangeY = 5;
        final byte originX = stage.spriteData[index * 6 + 1];
        final byte originY = stage.spriteData[index * 6 + 2];
        // The range test is inclusive: x and y - 1 may lie 0 to 120 pixels (5 tiles) right of and
        // below the origin cell. spriteData uses 6 bytes per entry, with bytes 1 and 2 holding the
        // origin tile.
        if (x - originX * 24 <= rangeX * 24 && x - originX * 24 >= 0 && y - originY * 24 - 1 <= rangeY * 24 && y - originY * 24 - 1 >= 0) {
            result = true;
        }else {
            result = false;
        }
        return result;
    }

    // 检查面朝方向下一步的位置能否通行：0=可通行 1=遇到单位 7=受阻
    public int chooseAction(final int direction, final int targetIndex) {
        // The probe point lies one moveStep past the side the unit faces: offsetX with outer adds
        // 24 for right moves, and offsetY with outer starts from the top row for up moves. Blocked
        // terrain returns 7 before occupancy is checked.
        final int x = this.offsetX(direction, this.moveStep, true);
        final int y = this.offsetY(direction, this.moveStep, true);
        final byte tileAt = stage.tileAt(x, y, true);
        if (stage.tileAt(x, y, false) >= BattleMap.BLOCKED) {
            return 7;
        }
        // Without a target index a free cell gives 0 and any occupant 1. With one, a free cell
        // counts only inside the isInRange box of that spriteData entry, and only a -1 cell counts
        // as a unit to meet.
        if (targetIndex == -1) {
            if (tileAt == BattleMap.FREE) {
                return 0;
            }
            return 1;
        }else if (tileAt == BattleMap.FREE) {
            if (this.isInRange(x, y, targetIndex)) {
                return 0;
            }
            return 7;
        }else if (tileAt == -1) {
            return 1;
        }else {
            return 7;
        }
    }

    // direction: -3=左 -4=右
    public int offsetX(final int dir, final int distance, final boolean outer) {
        // outer only matters for right moves, where adding 24 puts the point past a 24-pixel body;
        // left moves already measure from posX.
        final int posX = this.posX;
        if (dir == -3) {
            return posX - distance;
        }
        if (dir == -4) {
            return outer ? (posX + distance + 24) : (posX + distance);
        }
        return posX;
    }

    // direction: -1=上 -2=下
    public int offsetY(final int dir, final int distance, final boolean outer) {
        // For up moves outer starts from the top row, posY - 23, since posY is the bottom row;
        // down moves already start from the bottom.
        final int posY = this.posY;
        if (dir == -2) {
            return posY + distance;
        }
        if (dir == -1) {
            return outer ? (posY - 24 + 1 - distance) : (posY - distance);
        }
        return posY;
    }

    /**
     * Returns 1 when battleUnit lies within two tiles: up to 48 pixels horizontally, inclusive,
     * and under 48 vertically. The first parameter is not read.
     */
    public int isNear(final int unused, final BattleUnit battleUnit) {
        if (Math.abs(battleUnit.posX - this.posX) <= 2 * 24 && Math.abs(battleUnit.posY - this.posY) < 2 * 24) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws the running skill state's effect from frame 2 on, cutting pieces from spriteImage with
     * setClip. Each case places its pieces from the cell ahead of or around the unit and moves
     * them with frame.
     */
    protected void drawSkillEffect(final Graphics graphics) {
        if (this.frame >= 2) {
            switch (this.state) {
                case 3: {
                    final int centerX = this.offsetX(this.direction, 24 / 2, true) / 24 * 24 + 24 / 2 - stage.scrollX;
                    final int centerY = this.offsetY(this.direction, 24 / 2, true) / 24 * 24 + 24 / 2 - stage.scrollY;
                    int count = 0;
                    for (int i = -1; i < 2; ++i) {
                        for (int j = -1; j < 2; ++j) {
                            boolean visible = false;
                            // Shows level / 2 + 1 pieces from the start of the 3x3 grid and level
                            // - level / 2 from the end: level 3 shows counts 0, 1, 7 and 8. Each
                            // piece moves toward the centre by 2 pixels sideways and 4 vertically
                            // per frame and alternates between two source images with frame % 2.
                            if (count <= this.skills[0].level / 2) {
                                visible = true;
                            }else if (count + (this.skills[0].level - this.skills[0].level / 2) >= 9) {
                                visible = true;
                            }
                            ++count;
                            if (visible) {
                                this.clipHeight = this.clampHeight(centerY + i * 24 / 2 + i * 4 - (this.frame - 1) * i * 4 - 10, 19);
                                graphics.setClip(centerX + j * 24 / 2 - (this.frame - 1) * j * 2 - 24 / 4, centerY + i * 24 / 2 + i * 4 - (this.frame - 1) * i * 4 - 10, 20, this.clipHeight);
                                graphics.drawImage(this.spriteImage, centerX + j * 24 / 2 - (this.frame - 1) * j * 2 - 24 / 4 - (111 + this.frame % 2 * 20), centerY + i * 24 / 2 + i * 4 - (this.frame - 1) * i * 4, Graphics.LEFT | Graphics.VCENTER);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    final int offsetX2 = this.offsetX(this.direction, 1, true);
                    final int offsetY2 = this.offsetY(this.direction, 1, true);
                    // Up to three rows, centred in the tile: three rows give a margin of (24 - 21)
                    // / 2 = 1.
                    final int min = Math.min(this.skills[3].level, 3);
                    final int margin = (24 - min * 7) / 2;
                    for (int row = 1; row < min + 1; ++row) {
                        // Left and right moves draw frame segments stepping 5 pixels along each
                        // row; up and down moves step 5 pixels along each column.
                        if (this.direction <= -3) {
                            for (int k = 0; k < this.frame; ++k) {
                                this.clipHeight = this.clampHeight(offsetY2 - stage.scrollY - (margin + 8 * row), 7);
                                graphics.setClip(offsetX2 - stage.scrollX + this.direction % 2 * 24 / 2 + (this.direction % 2 * 2 + 1) * k * 5, offsetY2 - stage.scrollY - (margin + 8 * row), 12, this.clipHeight);
                                graphics.drawImage(this.spriteImage, offsetX2 - stage.scrollX + this.direction % 2 * 24 / 2 + (this.direction % 2 * 2 + 1) * k * 5 - 16, offsetY2 - stage.scrollY - (margin + 8 * row), Graphics.TOP | Graphics.LEFT);
                            }
                        }else {
                            for (int l = 0; l < this.frame; ++l) {
                                this.clipHeight = this.clampHeight(offsetY2 - 3 - stage.scrollY + (this.direction % 2 * 2 + 1) * l * 5 + this.direction % 2 * 24 / 2, 12);
                                graphics.setClip(offsetX2 - stage.scrollX + margin + (row - 1) * 7 + row - 1, offsetY2 - 3 - stage.scrollY + (this.direction % 2 * 2 + 1) * l * 5 + this.direction % 2 * 24 / 2, 7, this.clipHeight);
                                graphics.drawImage(this.spriteImage, offsetX2 - stage.scrollX + margin + (row - 1) * 7 + row - 1 - 16, offsetY2 - 3 - stage.scrollY + (this.direction % 2 * 2 + 1) * l * 5 + this.direction % 2 * 24 / 2 - 7, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    // From frame 3, a unit id of 0 to 50 in the cell ahead gets a hit mark: the
                    // narrow clip on frame 3 and the wide one afterwards, the same two clips draw
                    // uses for status 0x1.
                    if (this.frame >= 3) {
                        final byte tileAt = stage.tileAt(offsetX2, offsetY2, true);
                        if (tileAt > -1 && tileAt < 51) {
                            final int tileX = offsetX2 / 24 * 24 - stage.scrollX;
                            final int tileY = offsetY2 / 24 * 24 - stage.scrollY;
                            if (this.frame == 3) {
                                graphics.setClip(tileX + 3 + 2, tileY - 19, 17, this.clampHeight(tileY, 19));
                                graphics.drawImage(this.spriteImage, tileX - 67 + 5, tileY - 19, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            graphics.setClip(tileX, tileY - 19, 27, this.clampHeight(tileY, 19));
                            graphics.drawImage(this.spriteImage, tileX - 84, tileY - 19, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    for (int dy = -1; dy < 2; ++dy) {
                        for (int dx = -1; dx < 2; ++dx) {
                            if (dx != 0 || dy != 0) {
                                // Eight pieces, one per neighbouring cell, are offset by 8 pixels
                                // per frame relative to frame 4; the clip height is adjusted near
                                // the screen bottom.
                                this.clipHeight = this.posY - stage.scrollY + (dy - 1) * 24 + 1 + (this.frame - 4) * dy * 8;
                                if (this.clipHeight + 19 > screenHeight) {
                                    this.clipHeight = screenHeight - this.clipHeight;
                                }else {
                                    this.clipHeight = 19;
                                }
                                graphics.setClip(this.posX - stage.scrollX + 4 + dx * 24 + (this.frame - 4) * dx * 8, this.posY - stage.scrollY + (dy - 1) * 24 + 1 + (this.frame - 4) * dy * 8, 16, this.clipHeight);
                                graphics.drawImage(this.spriteImage, this.posX - stage.scrollX + 4 + dx * 24 + (this.frame - 4) * dx * 8 - (this.state - 3) * 16, this.posY - stage.scrollY + (dy - 1) * 24 + (this.frame - 4) * dy * 8 + 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // Draws copies of the unit's own frame in all four directions, moved further
                    // out each frame. posX, posY, direction and facing are borrowed for drawIdle
                    // and restored afterwards, since movement and later drawing read them. The
                    // facing formula maps direction -1, -2, -3, -4 to 1, 0, 3, 2.
                    this.frameDelay = 1;
                    final int posX = this.posX;
                    final int posY = this.posY;
                    final int direction = this.direction;
                    final int facing = this.facing;
                    for (int step = 0; step < this.frame; ++step) {
                        for (int dir = 1; dir < 5; ++dir) {
                            this.posX = posX;
                            this.posY = posY;
                            this.direction = -dir;
                            this.facing = this.direction + 2 + dir / 3 * 4;
                            if (this.direction > -3) {
                                this.posY = this.offsetY(this.direction, 3, false) + (this.direction % 2 * 2 + 1) * step * 3;
                            }
                            else {
                                this.posX = this.offsetX(this.direction, 3, false) + (this.direction % 2 * 2 + 1) * step * 3;
                            }
                            this.setVisible(true, 1);
                            this.drawIdle();
                            super.drawSprite(graphics);
                        }
                    }
                    this.posX = posX;
                    this.posY = posY;
                    this.direction = direction;
                    this.facing = facing;
                    this.frameDelay = 3;
                    // Then frame + 3 random-coloured 5-degree arcs across a three-tile circle, and
                    // one ring per skills[5] level, each ring 4 pixels wider.
                    for (int i = 0; i < this.frame + 3; ++i) {
                        graphics.setColor(BattleUnit.random.nextInt() % 16777215);
                        graphics.fillArc(this.posX - 24 - stage.scrollX, this.posY - 24 * 2 - stage.scrollY, 24 * 3, 24 * 3, BattleUnit.random.nextInt() % 360, 5);
                    }
                    for (int i = 0; i < this.skills[5].level; ++i) {
                        graphics.setColor(BattleUnit.random.nextInt() % 16777215);
                        graphics.drawArc(this.posX - 24 / 3 - stage.scrollX - 2 * i, this.posY - 32 - stage.scrollY - 2 * i, (2 * i + 20) * 2, (2 * i + 20) * 2, 0, 360);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Body used by types 0 and 7 and by the skill states: each facing owns six 24-pixel columns,
     * and the column adds animPhase plus 2 for variant 2 (animState 130) once a phase is set. West
     * mirrors the east strip. Variant 1 then adds a small piece per facing at phase 2 or 3, and an
     * animState of 128 or more adds a larger piece at phase 3.
     */
    private void drawBody(final Graphics graphics) {
        int phaseOffset = 0;
        if (this.animPhase > 0) {
            phaseOffset = (this.animState & 0xF) / 2 * 2;
        }
        if (this.facing == 3) {
            this.drawFrame(((this.facing - 1) * 6 + this.animPhase + phaseOffset) * 24, 0, BattleUnit.frameSizes[this.unitType][0], BattleUnit.frameSizes[this.unitType][1], this.posX - stage.scrollX, this.getTop() - stage.scrollY, FLIP_HORIZONTAL);
        }else {
            this.drawFrame((this.facing * 6 + this.animPhase + phaseOffset) * 24, 0, BattleUnit.frameSizes[this.unitType][0], BattleUnit.frameSizes[this.unitType][1], this.posX - stage.scrollX, this.getTop() - stage.scrollY, 0);
        }
        if ((this.animState & 0xF) == 1) {
            switch (this.facing) {
                case 0: {
                    if (this.animPhase == 2) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        this.drawFrame(432, 0, 5, 17, this.posX - stage.scrollX - 5, this.getTop() - stage.scrollY - 4, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.animPhase == 3) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        this.drawFrame(437, 0, 3, 6, this.posX - stage.scrollX + 19, this.getTop() - stage.scrollY - 6, 0);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.animPhase == 2) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        this.drawFrame(440, 0, 4, 5, this.posX - stage.scrollX - 4, this.getTop() - stage.scrollY - 24 / 12, 0);
                    }else if (this.animPhase == 3) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        this.drawFrame(437, 6, 8, 3, this.posX - stage.scrollX + 24, this.getTop() - stage.scrollY + 20 - 3, 0);
                    }
                    break;
                }
                case 3: {
                    if (this.animPhase == 2) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        this.drawFrame(440, 0, 4, 5, this.posX - stage.scrollX + 24, this.getTop() - stage.scrollY - 24 / 12, FLIP_HORIZONTAL);
                    }else if (this.animPhase == 3) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        this.drawFrame(437, 6, 8, 3, this.posX - stage.scrollX - 8, this.getTop() - stage.scrollY + 20 - 3, FLIP_HORIZONTAL);
                    }
                    break;
                }
            }
        }
        if (this.animState >= 128) {
            final int variant = this.animState & 0xF;
            switch (this.facing) {
                case 0: {
                    if (this.animPhase == 3) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        if (variant == 1) {
                            this.drawFrame(445, 0, 14, 28, this.posX - stage.scrollX + 1 - 3, this.getTop() - stage.scrollY, 0);
                            break;
                        }
                        this.drawFrame(445, 0, 14, 28, this.posX - stage.scrollX + 3 - 1, this.getTop() - stage.scrollY, FLIP_HORIZONTAL);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.animPhase == 3) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        if (variant == 1) {
                            this.drawFrame(459, 0, 16, 28, this.posX - stage.scrollX + 1 + 15, this.getTop() - stage.scrollY, 0);
                            break;
                        }
                        this.drawFrame(475, 0, 11, 28, this.posX - stage.scrollX + 1 + 17, this.getTop() - stage.scrollY, 0);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.animPhase == 3) {
                        super.drawSprite(graphics);
                        this.setVisible(true, 1);
                        if (variant == 1) {
                            this.drawFrame(459, 0, 16, 28, this.posX - stage.scrollX - 7, this.getTop() - stage.scrollY, FLIP_HORIZONTAL);
                            break;
                        }
                        this.drawFrame(475, 0, 11, 28, this.posX - stage.scrollX - 5, this.getTop() - stage.scrollY - 1, FLIP_HORIZONTAL);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * First index whose type matches, or -1 when none matches or skills is null.
     */
    public int indexOfSkill(final int type) {
        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; ++i) {
                if (this.skills[i].type == type) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    private void markTarget(final int type) {
        if (type < 3) {
            // Types below 3 probe one third of a tile ahead. Types 3 and 4 scan a 3x3 block of
            // cells starting up-left of the unit. The first id in 0..49 found becomes hudTarget.
            final byte tileAt = stage.tileAt(this.offsetX(this.direction, 24 / 3, true), this.offsetY(this.direction, 24 / 3, true), true);
            if (tileAt > -1) {
                stage.hudTarget = (0x100000 | tileAt);
            }
        }else if (type < 5) {
            // The scan starts 8 pixels left of posX and 8 pixels above the top row and moves a
            // tile at a time.
            final int offsetX = this.offsetX(-3, 24 / 3, true);
            final int offsetY = this.offsetY(-1, 24 / 3, true);
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    final byte tileAt2 = stage.tileAt(offsetX + j * 24, offsetY + i * 24, true);
                    if (tileAt2 > -1 && tileAt2 < 50) {
                        stage.hudTarget = (0x100000 | tileAt2);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Uses one of the first stack of itemId. Returns 0 when there is none or its count is 0, 1
     * after a use, and 2 when the use emptied the stack, which is then removed and unbound from
     * slot 5. A use starts healing (0x10) for 0x96, that is 150, ticks, adding the value
     * skills[0].getSellPrice gives for the item every 10 ticks, up to 15 times.
     */
    public int consumeItem(final int itemId) {
        int index;
        for (index = 0; index < this.inventory.length && (this.inventory[index] == 0 || this.inventory[index] >> 16 != itemId); ++index) {}
        if (index == this.inventory.length) {
            return 0;
        }
        if ((this.inventory[index] & 0xFFFF) > 0) {
            --this.inventory[index];
            this.statusFlags |= 0x10;
            this.statusTimer = 0;
            this.effectFlags &= 0xFFFF0000;
            this.effectFlags |= 0x96;
            this.healAmount = this.skills[0].getSellPrice(this.inventory[index] >> 16);
            if ((this.inventory[index] & 0xFFFF) == 0) {
                // The count is already 0, so the high half still holds the id that removeItem
                // searches for.
                if (this.inventory[index] >> 16 == (this.skillSlots[5] & 0xFFFF)) {
                    this.skillSlots[5] = 0;
                }
                this.removeItem(this.inventory[index] >> 16);
                return 2;
            }
            return 1;
        }else {
            return 0;
        }
    }

    /**
     * Ticks timed effects once per call; battleUnit supplies the damage-over-time amount and the
     * repeated skill 5, and array is the target list for that skill. At animFrame 9 an idle unit
     * of type 0 loses 2 energy. Statuses 0x4 and 0x1 share effectTimer and only one advances per
     * call, 0x4 first; 0x10 and 0x2 share statusTimer the same way.
     */
    public void updateTurn(final BattleUnit battleUnit, final int animFrame, final BattleUnit[] array) {
        if (this.unitType == 0 && this.state == 0 && animFrame == 9) {
            this.energy -= 2;
        }
        if (this.energy < 0) {
            this.energy = 0;
        }
        if ((this.statusFlags & 0x4) == 0x4) {
            ++this.effectTimer;
            if (this.effectTimer == this.effectFlags >> 16) {
                this.effectTimer = 0;
                this.statusFlags &= 0xFFFFFFFB;
            }
        }else if ((this.statusFlags & 0x1) == 0x1) {
            ++this.effectTimer;
            // Every tenth tick deals battleUnit.skills[3].damage until effectTimer reaches the
            // duration in the high half.
            if (this.effectTimer % 10 == 0) {
                this.hp -= battleUnit.skills[3].damage;
                this.lastDamage = battleUnit.skills[3].damage;
            }
            if (this.effectTimer == this.effectFlags >> 16) {
                this.statusFlags &= 0xFFFFFFFE;
                this.effectTimer = 0;
            }
        }
        // Healing adds healAmount every tenth tick, capped at getMaxHp, and stops at the low-half
        // duration or at full hp.
        if ((this.statusFlags & 0x10) == 0x10) {
            ++this.statusTimer;
            if (this.statusTimer % 10 == 0) {
                this.hp += this.healAmount;
                if (this.hp > this.getMaxHp()) {
                    this.hp = this.getMaxHp();
                }
            }
            if (this.statusTimer == (this.effectFlags & 0xFFFF) || this.hp == this.getMaxHp()) {
                this.statusTimer = 0;
                this.statusFlags &= 0xFFFFFFEF;
            }
        }else if ((this.statusFlags & 0x2) == 0x2) {
            ++this.statusTimer;
            if (this.statusTimer == (this.effectFlags & 0xFFFF)) {
                this.statusFlags &= 0xFFFFFFFD;
                this.statusTimer = 0;
            }
        }
        // Frame 9 costs 5 energy and repeats battleUnit's skill 5 unpaid, so no second energy
        // charge is made. The flag clears once energy reaches 0 or below.
        if ((this.statusFlags & 0x8) == 0x8 && animFrame == 9) {
            this.energy -= 5;
            if (this.energy <= 0) {
                this.statusFlags &= 0xFFFFFFF7;
            }else {
                battleUnit.useSkill(5, array, false);
            }
        }
        if (this.hp <= 0 && this.state > -1) {
            this.state = -1;
        }
    }

    /**
     * Height of a clip starting at y, cut so that it ends at the screen bottom: a 208-pixel screen
     * with y 200 and height 19 gives 8.
     */
    public int clampHeight(final int y, final int height) {
        if (y + height > screenHeight) {
            return screenHeight - y;
        }
        return height;
    }

}
