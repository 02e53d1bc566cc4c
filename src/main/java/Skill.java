/*
 * Combines three unrelated jobs in one class: skill stats and upgrade rules selected by a numeric
 * type, stateless lookups keyed by an integer item code, and a wrapper around a MIDP media Player
 * for one sound clip. The skill constructor calls setLevelStats and then overrides some values for
 * level 0. tryUpgrade checks getRequirement, getCost and the level cap, charges gold, and
 * recomputes stats through setLevelStats. The item methods derive names, prices and stats only
 * from which numeric band a code falls in. The sound constructor loads and prefetches a clip, and
 * play, stop and release move the player between its states.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements PlayerListener only so the sound constructor can register itself, letting
 * playerUpdate restart looping clips.
 */
public class Skill implements PlayerListener {
    /**
     * Every switch in the class keys on this; codes outside 1 to 4, 201, 202 and 301 keep the
     * field defaults, and getName returns null for them.
     */
    public int type; // 类型
    public int level = 0; // 等级
    public int maxLevel; // 最高等级
    public int baseAttack;
    /**
     * Returned by getRequirement while level is 0, and added to every later requirement.
     */
    public int baseRequirement; // 初次学习需要的基本等级

    // 以下是各种属性
    public int damage = 0;
    /**
     * Set only in the constructor; setLevelStats never changes it, so it keeps its initial value
     * after upgrades.
     */
    public int interval = 0;
    public int duration = 0;
    /**
     * A percentage: 201 gives 5 per level, and 202 gives 10 plus 5 for every two levels.
     */
    public int chance = 0; // 出现概率
    public int percentDamage = 0; // 伤害百分比
    public int threshold = 0;
    public int bonus = 0;

    // 音频播放
    public Player player;
    public VolumeControl volumeControl;
    public int volume; // 当前音量
    public boolean looping = false; // 是否循环播放
    /**
     * 构造函数
     *
     * @param type 技能类型
     */
    public Skill(int type) {
        // Must be assigned before setLevelStats runs, because that method chooses its formulas by
        // type.
        this.type = type;
        switch(type) {
            case 1:
                // 雷霆一击
                setLevelStats(1, 8, 15, 1);
                damage = 10;
                break;

            case 2:
                // 割裂伤口
                setLevelStats(0, 7, 6, 4);
                damage = 8;
                break;

            case 3:
                // 震荡大地
                setLevelStats(0, 3, 20, 6);
                damage = 9;
                threshold = 20;
                duration = 50;
                interval = 48;
                break;

            case 4:
                // 幻影风暴
                setLevelStats(0, 6, 15, 8);
                damage = 30;     // 每秒造成30点伤害
                interval = 48;
                break;

            case 201:
                // 战斗洞察
                setLevelStats(0, 5, 0, 10);
                break;

            case 202:
                // 弱点洞察
                setLevelStats(0, 7, 0, 15);
                percentDamage = 150;
                break;

            case 301:
                // 狂热呐喊
                setLevelStats(0, 5, 18, 13);
                // Overrides the 7 - 0 = 7 that setLevelStats computed for level 0; level 1 also
                // yields 6.
                threshold = 6;
                break;

            default:
                break;
        }
    }

    //---- 以下是技能通用方法

    /**
     * 取得名称
     */
    public String getName() {
        // Stays null for any type without a case.
        String name = null;

        switch(type) {
            case 1:        // 雷霆一击
                name = "雷霆一击";
                break;
            case 2:        // 割裂伤口
                name = "割裂伤口";
                break;
            case 3:        // 震荡大地
                name = "震荡大地";
                break;
            case 4:        // 幻影风暴
                name = "幻影风暴";
                break;

            case 201:      // 战斗洞察
                name = "战斗洞察";
                break;
            case 202:      // 弱点洞察
                name = "弱点洞察";
                break;
            case 301:      // 狂热呐喊
                name = "狂热呐喊";
                break;
        }

        return name;
    }

    // 设置当前等级,最高等级,技能攻击力,学习本级技能需要的基本等级
    public void setLevelStats(int level, int maxLevel, int baseAttack, int baseRequirement) {
        this.level = level;
        this.maxLevel = maxLevel;
        this.baseAttack = baseAttack;
        this.baseRequirement = baseRequirement;
        // Recomputes the level-dependent values from the new level; fields a case does not touch
        // keep whatever the constructor or an earlier call left.
        switch(type) {
            case 1:
                // Uses the requirement at the current level, so at level 2 the value is 2 *
                // (2*7+1) = 30.
                damage = 2 * getRequirement();
                break;

            case 2:
                duration = 60;
                damage = 5 * level;      // 每级增加5点伤害
                break;

            case 3:
                damage = 9 * level;      // 每级增加9点伤害
                duration = 50 + level * 10;
                threshold = 20 + (level - 1) * 10;
                break;

            case 4:
                damage = 30 * level;     // 每级增加30点伤害
                break;

            case 201:              // 每级增加5%几率
                chance = 5 * level;
                break;

            case 202:
                // Integer division makes the chance step every two levels: level 3 gives 10 + 1*5
                // = 15.
                chance = 10 + level / 2 * 5;        // 每两级增加5%概率
                // At level 0, (0-1)/2 truncates to 0, giving 150; level 3 gives 150 + 1*50 = 200.
                percentDamage = 150 + (level - 1) / 2 * 50;      // 每两级增加50%攻击力
                break;

            case 301:
                duration = 50;
                bonus = 25;
                threshold = 7 - level;        // 每级阈值减1
                break;

            default:
                break;
        }
    }

    /**
     * 取得技能当前级别学习下级技能需要的主角等级
     */
    public int getRequirement() {
        // Stays -1 when level is above maxLevel or the type has no case.
        int requirement = -1;
        int level2 = this.level;
        // At the cap the formula uses one level less, so the value does not grow past the last
        // upgrade: type 2 (max 7) at level 7 gives 6*6+4 = 40, the same as at level 6.
        if(this.level >= this.maxLevel) {
            level2 -= 1;
        }
        if(this.level == 0) {
            requirement = baseRequirement;
        } else {
            if(this.level > maxLevel) {
                ;
            } else {
                switch(type) {
                    case 1:
                        requirement = level2 * 7 + baseRequirement;
                        break;

                    case 2:
                        requirement = level2 * 6 + baseRequirement;
                        break;

                    case 3:
                        requirement = level2 * 8 + baseRequirement;
                        break;

                    case 4:
                        requirement = level2 * 10 + baseRequirement;
                        break;

                    case 201:
                        requirement = level2 * 10 + baseRequirement;
                        break;

                    case 202:
                        requirement = level2 * 11 + baseRequirement;
                        break;

                    case 301:
                        requirement = level2 * 10 + baseRequirement;
                        break;

                    default:
                        break;
                }
            }
        }
        return requirement;
    }
    /**
     * 取得升级需要的金币
     * 售价 = 基本价格 * 3^等级
     */
    public int getCost() {
        // Computes 3 to the power of the current level by repeated multiplication, then scales it
        // by a per-type base; type 4 at level 2 costs 9*70 = 630, and at level 8 type 201 costs
        // 6561*80 = 524880.
        int ret = 1;
        for(int i=1; i<=level; i++) {
            ret *= 3;
        }
        switch(type) {
            case 1:       // 雷霆一击
                ret *= 50;
                break;
            case 2:
                ret *= 40;
                break;
            case 3:
                ret *= 50;
                break;
            case 4:
                ret *= 70;
                break;
            case 201:
                ret *= 80;
                break;
            case 202:
                ret *= 80;
                break;
            case 301:       // 狂热呐喊
                ret *= 100;
                break;
            // An unknown type keeps the bare power of three as its cost.
            default:
                break;
        }
        return ret;
    }

    /**
     * 取得技能描述
     */
    public String getDescription() {
        String desc = "";
        int i = 0;
        // Uses a local copy so the zero fallbacks below change only the text and not the field.
        int chance = this.chance;
        // 根据技能类型,获取技能描述
        switch(type) {
            case 1:
                desc = "使攻击附加 " + damage + " 点伤害";
                break;

            case 2:
                desc = "每秒内造成 " + damage + "点 持续伤害,持续" + 6 + "秒";
                break;

            case 3:
                // The shown reduction is 10 * (level + 1) percent, so level 2 reads 30%.
                desc = "对周围敌人造成 " + damage + "点 伤害，使其攻击下降" + 10 * (level + 1) + "%持续" + 4 + "秒 ";
                break;

            case 4:
                desc = "对周围敌人持续造成每秒 " + damage + " 点伤害";
                break;

            case 201:
                if(chance == 0) chance = 5;
                desc = "增加 " + chance + "% 几率使敌人近身攻击无效";
                break;

            case 202:
                if(chance == 0) chance = 10;
                desc = chance + "% 几率普通攻击造成 " + percentDamage + "% 伤害";
                break;

            case 301:
                int lv = level;
                // Level 0 is described as level 1 so the text never shows 0%.
                if(lv == 0) {
                    lv = 1;
                }
                desc = "5秒内防御减少50%增加攻击速度 " + (lv * 100) + "%";
                break;

            default:
                break;
        }

        // 如果技能还没有到最大等级 , 显示学习下级技能需要的主角等级
        if(level < maxLevel) {
            // 取得下级技能需要的主角等级
            desc += " 学习下级技能需要 " + this.getRequirement() + " 级";
        }
        desc += "\n";
        return desc;
    }

    /**
     * 升级技能
     */
    public boolean tryUpgrade(BattleUnit player) {
        boolean ret = false;
        // Cost and requirement are read before level++, so the player pays the price for the
        // current level: type 4 going from level 2 to 3 costs 630 gold.
        if(player.level >= this.getRequirement() && player.gold >= this.getCost() && level < maxLevel) {
            player.gold -= this.getCost();
            level++;
            // 更新技能状态值
            this.setLevelStats(level, maxLevel, baseAttack, baseRequirement);
            ret = true;
        }
        return ret;
    }

    // 取得物品的名称
    public String getItemName(int item){
        String name = "";
        // Item codes form bands: 1 to 5, 201 up, 401 up and 601 up; a code beyond its table, such
        // as 605 or 251, throws ArrayIndexOutOfBoundsException, and 0 or below yields an empty
        // name.
        if(item > 600) {
            // 道具
            name = new String[]{"红纸","墨砚","硫磺","引线"}[item-601];
        } else if(item > 400) {
            // 防具
            name = new String[]{"布衬衫","兽皮背心","硬皮甲","鳞片甲","链甲","板甲","金丝甲","合金板甲","魔晶甲","龙神甲"}[(item-401)/5];
        } else if(item > 200) {
            // 武器
            name = new String[]{ "短剑","铁剑","阔剑","重剑","刺突剑","冠军剑", "指挥佩剑","秘银剑","雷神剑","日光剑" }[(item - 201) / 5];
        } else if(item > 0) {
            // 恢复生命的物品
            name = new String[]{ "小", "中", "大", "超大", "巨型" }[item - 1] + "苹果";
        }
        if(item > 200 && item <= 600){
            // 强化
            int enhanced = ((item % 200 - 1) % 5);
            if(enhanced <= 0) {
                // 没有被强化
            } else {
                name += "+" + String.valueOf(enhanced);      // 表示强化次数
            }
        }
        return name;
    }
    // 取得物品的描述,使用方法,使用对象等信息
    public String getItemDescription(int item){
        String desc = "";
        if(item > 600) {
            // 道具
            desc = new String[]{"红红的纸，一般是用来写对联的","磨墨用的器具","一种黄色的物体，据说有特别易燃易爆","其实就是导火索"}[item-601];
        } else if(item > 400) {
            // 防具
            desc = new String[]{ "普通布衣服，出于体面的需要高过其提供的身体保护",
                    "用野兽软皮缝制，穿着舒适，并能提供一定防护",
                    "用质地坚硬的动物皮加工成，能防护一些轻微伤害",
                    "用有坚硬鳞片的水生怪物皮制作而成，轻便结实",
                    "用金属环扣拼接而成，有不错的防护力",
                    "用大块金属铸造的厚实装甲，能将身体全部很好保护起来",
                    "用昂贵稀有金属线编织成的护身软甲，提供很好保护又不影响活动",
                    "用坚硬的神奇合金材料制作的板甲，光泽和硬度的完美结合",
                    "用罕见的整快大型魔法水晶切割而成，光彩夺目，坚硬无比",
                    "传说用远古神龙的皮制成的宝甲，坚不可摧"
            }[(item-401)/5];
            // Armor 406 shows defense (406-400)*8 = 48 and required level 1 + (5/5)*5 = 6.
            desc += "  防御: " + getDefense(item);
            desc += "  需要等级: " + getRequiredLevel(item);
        } else if(item > 200) {
            // 武器
            desc = new String[]{
                    "威力不大，但携带方便的武器，魔幻大陆最常见的护身兵器",
                    "标准样式的普通金属兵刃，胜在实用",
                    "锋刃部分宽厚，给对手沉重压迫感",
                    "放弃了锋利程度用强化铸造后的份量来给对手沉重打击",
                    "刃身细窄，攻击轻灵迅捷  比较少见的奇异样式",
                    "用稀有金属精心打造的锋利武器，常用来奖励给大陆最勇敢的战士",
                    "铸造过程中加入了魔幻大陆的特产魔法水晶的剑不但坚硬而且有水晶的美丽光泽",
                    "用神秘太空金属铸造，锋利无比，剑身散发眩目白光",
                    "不知来历的神器，剑身有隐隐雷光闪动，蕴藏着似乎不可控制的力量",
                    "不知来历的神器，放射出灼热刺目的光线的剑身仿佛在燃烧，有着不可意思的威力",
            }[(item-201)/5];
            // Weapon 213 shows attack 15-30 and required level 1 + (12/5)*5 = 11.
            desc += "攻击: " + getMinAttack(item) + "-" + getMaxAttack(item);
            desc += "  需要等级: " + getRequiredLevel(item);
        } else if(item > 0) {
            // 恢复生命的物品
            desc = new String[]{ "15秒内恢复75点生命", "15秒内恢复125点生命", "15秒内恢复175点生命", "15秒内恢复225点生命", "15秒内恢复275点生命" }[item - 1];
        }
        if(item > 200 && item <= 600){
            // 强化
            int enhanced = ((item % 200 - 1) % 5);
            if(enhanced <= 0) {
                // 没有被强化
            } else {
                desc += "  经过 " + String.valueOf(enhanced) + " 次强化";      // 表示强化次数
            }
        }
        return desc + "\n";
    }
    // 取得武器的最小攻击力
    public int getMinAttack(int item) {
        // Both attack bounds grow linearly with the code, and the maximum is always twice the
        // minimum.
        return item - 200 + 2;
    }
    // 取得武器的最大攻击力
    public int getMaxAttack(int item) {
        return 2 * (item - 200 + 2);
    }
    // 取得防具的防御力
    public int getDefense(int item) {
        return (item - 400) * 8;
    }
    // 取得物品的售价
    public int getSellPrice(int item) {
        // Uses integer division: item 3 sells for (5+30)/2 = 17.
        return (5 + item * 10) / 2;
    }
    // 取得物品的价格
    public int getPrice(int item) {
        // A third of the upgrade experience: weapon 213 has 13*6*3 = 234 experience and costs 78.
        return getUpgradeExp(item) / 3;
    }
    // 取得物品的升级经验
    public int getUpgradeExp(int item) {
        int exp = 0;
        if(item > 600) {
            // 道具
            exp = 10 * 3;
        } else if(item > 400) {
            // 防具
            exp = (item - 400) * 7 * 3;
        } else if(item > 200) {
            // 武器
            exp = (item - 200) * 6 * 3;
        } else if(item > 0) {
            // 恢复生命的物品
            exp = 12 + ((12 + (item - 1) * 12)) * (item - 1) / 2;    // 等差数列求和
        }
        return exp;
    }
    // 取得物品需要的等级
    public int getRequiredLevel(int item) {
        // Raises the requirement by 5 for each block of five codes, so 201 to 205 need level 1 and
        // 206 to 210 need level 6.
        return 1 + (((item % 200 - 1) / 5))*5;
    }

    //---- 音效--------------------------------------------------
    public Skill(String resName, String contentType) {
        InputStream is = null;
        try {
            // Starting level, stored so play can apply it again before each start.
            volume = 100;
            // Get the resource as a stream
            is = getClass().getResourceAsStream(resName);

            // Create a Player that plays the music
            this.player = Manager.createPlayer(is, contentType);

            // Listen for player events
            this.player.addPlayerListener(this);
            // Prefetching before getControl ensures the control can be looked up and playback can
            // start without a load delay.
            this.player.prefetch();
            //Get VolumeControl from the player
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");

            // Close the stream from getting the resource
            is.close();
            is = null;
            System.gc();
        } catch (IOException iOException) {
            iOException.printStackTrace();
            // A load failure leaves player null, which makes play, stop and release do nothing;
            // volumeControl stays null too.
            this.player = null;
            System.gc();
        } catch (MediaException mediaException) {
            mediaException.printStackTrace();
            // A clip that fails to load gives up its player and its stream.
            try {
                if (this.player != null) {
                    this.player.close();
                }
                is.close();
            } catch (IOException iOException) {
            }
            this.player = null;
            System.gc();
        }
    }

    public void stop() {
        try {
            if (player != null) {
                // Stops only a running clip; any other state is left as it is.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public void play() {
        try {
            if (player != null) {
                // Only a prefetched player is started; one already running is left alone, so
                // calling play repeatedly does not restart the clip.
                if (player.getState() == Player.PREFETCHED) {
                    // Rewinds a clip that reached its end; if the duration is Player.TIME_UNKNOWN
                    // (-1), the test holds and each play starts from the beginning.
                    if (player.getMediaTime() >= player.getDuration()) {
                        player.setMediaTime(0L);
                    }
                    setVolume(volume);
                    player.start();
                } else if (player.getState() == Player.STARTED) {
                }
            }
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public void release() {
        try {
            if (player != null) {
                // The checks run in sequence so one call walks a running player down: stop leaves
                // it PREFETCHED, deallocate leaves it REALIZED, and close frees it.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED) {
                    player.close();
                }
            }
        } catch (MediaException ex) {
        }
        // Cleared even if a step above threw, so later play and stop calls become no-ops.
        player = null;
        System.gc();
    }

    /**
     * Needs the volumeControl from the sound constructor; skill instances leave it null. The
     * stored value is what play applies again.
     */
    public void setVolume(int level) {
        volumeControl.setLevel(level);
        volume = level;
    }

    public int getVolume() {
        // Reads the level back from the control instead of the stored field.
        return volumeControl.getLevel();
    }

    public void setMute(boolean isMute) {
        volumeControl.setMute(isMute);
    }

    public boolean isMuted() {
        return volumeControl.isMuted();
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        try {
            // Matches the END_OF_MEDIA event string; with looping off, the clip stays at its end
            // until play rewinds it.
            if (event.equals("endOfMedia")) {
                if (looping) {
                    player.setMediaTime(0L);
                    player.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
