/*
 * Runs a full-screen menu sprite whose screen is picked by the mode string: skills, skill
 * learning, inventory, shop, travel, quest log, overview map, scrolling intro and ending, about
 * page, help and an NPC dialogue box. setMode prepares per-mode limits, scroll-bar sizes and text
 * wrapped into packed line offsets. onKey moves the selection and commits actions, tick advances
 * scrolling and the message timer, and render hands off to a draw routine per mode. Several fields
 * change meaning between modes, so setMode or showDialog must run first. Quest progress lives in
 * static GameView arrays that getDialog fills and checkQuest grades and pays out.
 */
import app.engine.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenPanel extends Sprite implements app.engine.Releasable {

    // ── Game reference ──────────────────────────────────────────────────────────
    private BattleUnit game;
    /**
     * Screen selector, compared by string equality everywhere; 交谈 and 状态 have no setup branch in
     * setMode and only change drawing and key handling.
     */
    public String mode = "";

    // ── Selection / scroll state ────────────────────────────────────────────────
    private int selectedIndex = 0;
    /**
     * Horizontal choice: the hotbar slot in 技能, use or discard in 物品, the map's x scroll in
     * 3-pixel steps, and the speaker image's x offset in dialogue.
     */
    private int selectedColumn = 0;
    /**
     * Index of the first list row drawn; onKey keeps selectedIndex within scrollTop..scrollTop +
     * visibleRows.
     */
    private int scrollTop = 0;
    /**
     * Pixel scroll of drawTextBody; at 64 the first line sits just below the bottom edge, since
     * its y is height + 64 - scrollY.
     */
    private int scrollY = 64;
    /**
     * Scroll-thumb height in list modes; drawMap and drawDialogBox reuse it as a frame counter for
     * their blinking marks.
     */
    private int animStep;
    /**
     * Scroll-bar track length in pixels; animStep is derived from it as track length divided by
     * the number of scroll positions.
     */
    private int trackHeight;
    /**
     * Upper bound for selectedIndex: the last list row, the last usable top line in 任务 and 帮助, or
     * the line count in dialogue.
     */
    private int lastIndex;
    /**
     * Rows kept in view below scrollTop besides the first, so 2 means a three-row window.
     */
    private int visibleRows;
    /**
     * Upper bound for selectedColumn; LEFT and RIGHT clamp it to 0..maxColumn.
     */
    private int maxColumn;
    /**
     * Toggled on each tick; the hotbar cursor in 技能 is drawn only while it is 1, which makes it
     * blink.
     */
    private int blinkState = 0;
    /**
     * Ticks a result message has been up; tick clears the message after 10.
     */
    private int resultTimer = 0;

    // ── Text rendering ──────────────────────────────────────────────────────────
    public int[] lineOffsets = new int[50]; // packed: (length << 16) | start
    /**
     * Text being shown; wrapText overwrites its newlines with spaces, so it is rebuilt from the
     * source string each time it changes.
     */
    public StringBuffer textBuffer = null;
    /**
     * Number of valid entries in lineOffsets after the last wrapText.
     */
    private int lineCount = 0;

    // ── Items / quests ──────────────────────────────────────────────────────────
    private int[] itemList;
    /**
     * Shop catalogue used by 买: ids below 200 are consumables, 201–399 weapons and 401–599 armour,
     * matching the id / 200 type that useItem and drawItems use.
     */
    private int[] itemIds = {1, 2, 3, 4, 5, 201, 206, 211, 216, 221, 226,
        231, 236, 241, 246, 401, 406, 411, 416, 421, 426,
        431, 436, 441, 446};
    /**
     * Quest data per NPC (index npc - 1):
     * {type, goal 1, goal 2, goal levels, (gold << 16) | experience, reward item << 16}.
     */
    public final int[][] questRewards = {{1, 65544, 131078, 65540, 3276910, 0},
        {3, 1, 2, 0, 6553950, 0}, {2, 39518215, 39583745, 1310819, 3200, 0},
        {2, 39387141, 39452675, 1835038, 4100, 15400960},
        {3, 1, 2, 0, 65536000, 0}, {1, 196616, 196614, 3014705, 393228000, 0},
        {1, 458753, 0, 3211264, 196616500, 0}, {3, 0, 0, 0, 0, 0},
        {3, 1, 3, 0, 3800, 0}, {1, 524289, 0, 4259840, 131098000, 0}};
    /**
     * Indexed 0 intro, 1 ending, 2 help body and 3 about page, as setMode picks them.
     */
    private final String[] introTexts = {"春节即将来临，魔幻大陆到处都充满着喜气洋洋的气氛，大家都忙着准备春节联欢晚会的准备工作，但是现在缺少一个人来处理这次晚会的大小事宜，战神村即将举办一个春节晚会大使选拔大赛，在魔幻大陆上挑选人才……\n",
        "王牌主持人的到来为魔幻大陆添加了更多的快乐，所有的百姓都收到了一封利是，春节晚会也圆满的举办成功。\n" + "不久后，王牌主持人退休了，大使接了王牌主持人的班，每年，魔幻大陆的孩子们也都收到了一封厚厚的利是，过着快乐的生活……\n", "游戏介绍：\n这是一款动作角色扮演游戏，游戏充分突出了战斗策略性的乐趣和培养主角成长所带来满足感。\n操作说明：\n左软键表示确定，右软键表示取消。\n1-6数字键对应5种技能和苹果的使用，技能与数字键的对应关系可以由玩家喜好来设定，设定方法是在右软键的技能菜单里上下选择要配置的技能，左右选择要配置到的位置。最开始只有一个技能，默认对应数字键1，战斗中成功击中敌人可获得怒值，怒值决定技能的释放。\n武器防具装备方法:选择要装备对象然后按左软键确认即可。\n长老处学技能，商人处出售苹果和武器防具，买了苹果记得配置到快捷栏6中，配置方法同技能配置，在生命告急时按数字键6就可以加血，加血是少量持续性的，不要到最危险才喝，否则仍可能然死亡。\n", "\n  《魔幻传说》V3.0\n  －－贺岁版\n  示例工作室荣誉出品\n  监制：张三\n  策划：李四\n  程序：赵六、钱七\n  美术：孙八、周九\n\n"};
    /**
     * Descriptions of the travel destinations, indexed by the selected destination.
     */
    private final String[] villageTexts = {"魔幻大陆最南端的偏远村庄，是这次春节晚会举办之地\n", "这是战神村北部的小镇，被誉为对联之村。\n", "占据了天时地利人和的人类驻扎地，盛产苹果，也是有最大的花市。\n", "前往内陆的最北要塞，重要的交通枢纽，许多春节贺礼都是从这里运往其他村庄的。\n"};
    /**
     * NPC dialogue lines, indexed by [npc - 1][stage].
     */
    private final String[][] dialogTexts = {{"春节晚会即将举办，村里要挑选一位人选作为春节晚会特派大使，担任此大使必须具有一定的能力，负责各个村子信息联络，担任此大使必须具有一定的能力，你是否想参加竞选呢？\n"}, {"不错，看来你可以胜任大使的位置，现在你帮我送一封信给北郡的长老，邀请北郡的百姓来参加春节联欢晚会。\n"}, {"我在进行一个伟大的试验，制作一个春节礼炮。只要再加上一些20级魔物身上的硫磺，然后用一个引线就可以成功了。你能帮我找来这两样物品吗？我将送你一封利是，打开给你带来惊喜的\n", "在这个和平的年代，我拿着这个东西也没有用，我看还不如给你算了。有了这个东西，我希望今年春节的礼炮会更加漂亮！\n"}, {"欢迎光临！随便挑选下吧，我们的礼服、佩剑都是魔幻大陆一流的，刚刚从外地进的新货。什么？你要佩剑？哈哈，当然啦，我们也接收客户定制，不过我最近要写对联缺材料，你需要用两样东西和我交换：5张红纸，3块墨砚。\n"}, {"号外！号外！今天早上从黑铁要塞那边发来紧急求助公文，需要大使你迅速前去帮忙，你愿意承担这一重任吗？对了如果决定前往的话，到了黑铁要塞可以先找一下导师，他能提高你的实力。\n"}, {"来魔幻大陆的必经之路热风沙漠里游荡着许多黑法师，封住了道路，外地的贺年礼物无法运来魔幻大陆。如果你能阻止他们那在下真是感激不尽了。\n"}, {"哦，天啊，原来你才是春节大使啊？说实话刚看到你的时候，我被吓了一跳，飞云谷有个假冒的大使和你长得一模一样，破坏了我们不少春节的装饰品呢！\n", "我警告你不要破坏我的好事！我参加大使选拔落败了！我不服气！我不会让春节晚会顺利举办的！你要阻止我就必须先打败我！\n", "我错了，我的确不配当大使，我会好好反省的！\n"}, {"勇敢的人啊~长得真是标志，我喜爱美好的事物，对！我就是战斗导师，下面我将教你一些生存法则和成长技巧。\n方向键是控制四方向行走的，现在听我口令，向前、向后、向左、向右各走两步。\n", "很好~现在继续训练。按左软键，记住里面有些什么内容，很多内容在今后的战斗生涯中都非常重要。\n", "不错哦~你是最棒的！我们继续。按右软键，记住里面有些什么内容，很多内容在今后的战斗生涯中都非常重要。\n", "你是个小天才，让我们继续。苹果是战斗中十分重要的物品，如果方便的话最好随身携带，可以恢复你的生命哦，在你的物品选项中按方向上、下健找到它，按左软键把它设置到快捷栏中，然后按数字键6使用。苹果有持续性效果，所以不要在最危险的时候才用，否则有可能救不了你的命哦。\n", "做得好。武器和防具在战斗中的意义也是十分重大的，现在把物品中的短剑和布衬衫分别按左软键装配好。\n", "好样儿的，接下来我要告诉你如何使用战斗技能，在技能选项中找到雷霆一击这个技能把他装配到快捷栏中1的位置上，按方向键上下寻找，按方向键左右选择要设置到的位置，确定后按左软键装配。\n", "你做得真好，现在你可以很方便的使用技能了。在战斗中，当你接触敌人时就会开始攻击，从攻击中可以获得怒值，在怒值达到技能要求就可以按对应数字键施放技能了。好了，我能告诉你的暂时就这么多，现在你可以先到村里商人那里去一下，她似乎有事需要你帮助。\n", "小手别乱动~只需要按方向键就可以移动了.不要按其他键\n", "我亲爱的勇士.是按左软键哦..别按错\n", "英雄~是按右软键哦..别按错\n", "按左软键就可以配置苹果了\n", "上、下键控制选框的移动,按左软键就可以把选框中的装备给装备上了\n", "上、下键选择技能,左、右键选择要装备到快捷栏的位置,按左软件装配.别按错了哦\n"}, {"呜呜呜……你见过我丈夫吗？那天他说去耳语丛林弄些蘑菇回来，但是去了之后就没回来，不知道是不是被怪物给蒸来吃了…呜呜呜我该怎么办啊，你能帮我找回我的丈夫吗？\n", "你要带走这家伙？不行，他到我们的地盘上到采蘑菇，你知道吗？蘑菇是我们的主要粮食，采我们粮食是要坐牢的！我们不能就这样放走他，除非你能打败我们，我们就饶了他。\n"}, {"春节晚会即将开始了，新的主持人临阵退缩逃跑了，短时间内我们无法找到合适的人选，你快去邀请我们的王牌老主持人出山吧！我们都准备好盛宴了！\n", "你要请我去可以，但是我想看看你这个大使的实力，我老了，也该有个接班人了，如果你能战胜我我就跟你去战神村主持春节晚会，并且在等我退休之后，你将成为我的接班人\n", "不错，年轻人，你就是我未来的接班人了！我跟你去战神村！我会把快乐带给魔幻大陆的百姓的！"}};
    /**
     * {x, y, w, h} of each area on the overview map, indexed by BattleUnit.stage.mapId. The
     * map is drawn shifted by 3 pixels per step of selectedColumn and selectedIndex.
     */
    private int[][] mapRects = {{159, 351, 60, 24}, {159, 315, 60, 36}, {159, 240, 75, 75}, {99, 225, 60, 90}, {54, 270, 45, 45}, {0, 210, 90, 60}, {39, 150, 60, 60}, {99, 198, 60, 27}, {99, 165, 60, 33}, {99, 150, 60, 15}, {159, 165, 75, 60}, {159, 75, 60, 90}, {114, 75, 45, 45}, {24, 75, 90, 60}, {24, 0, 75, 75}};

    // ── Result / outcome state ──────────────────────────────────────────────────
    private int resultCode = -1;

    // ── Graphic assets ──────────────────────────────────────────────────────────
    private Image slotImage;
    /**
     * Player picture drawn in the status screen, clipped to 24×28 pixels.
     */
    private Image portrait;
    /**
     * Passed to drawHotbar as its digit strip, 3 pixels per digit.
     */
    private Image skillImage;
    /**
     * Sheet of 17-pixel cells: frame corners and edge ornaments (cells 0–5), the quantity and gold
     * icons (6, 7), the equipment comparison arrows (8–10), plus the hotbar corner pieces at x
     * 187.
     */
    private Image spriteSheet;

    // ═════════════════════════════════════════════════════════════════════════
    //  Constructor
    // ═════════════════════════════════════════════════════════════════════════
    public ScreenPanel(BattleUnit game, String startMode, Image portrait, Image slotImage, Image skillImage, Image spriteSheet) {
        // Shown on its first draw: tick asks for no more draws in 关于 mode.
        super("PANEL", 3, "PANEL", 176, 208, 4641, true);
        // Images are kept by reference and drawn by slicing: a clip window is set and the image is
        // shifted left so the wanted cell lands inside it.
        this.game = game;
        this.portrait = portrait;
        this.slotImage = slotImage;
        this.skillImage = skillImage;
        this.spriteSheet = spriteSheet;
        // Every line height and wrap width in this class comes from this font.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Must come after the font is set, because setMode wraps text and measures it with font.
        setMode(startMode);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Mode switching
    // ═════════════════════════════════════════════════════════════════════════
    public void setMode(String newMode) {
        // Only the item branch (through prepareItems) and the map branch reset the selection; the
        // other branches keep the current selectedIndex and scrollTop.
        mode = newMode;
        int scrollSteps;

        if (mode.equals("学习") || mode.equals("技能")) {
            trackHeight = 75;
            // The thumb moves once per scroll position: with seven skills (lastIndex 6) and a
            // three-row window, scrollTop runs 0..4, giving 75 / 5 = 15 pixels per step.
            animStep = trackHeight / (game.skills.length - 2);
            lastIndex = 6;
            visibleRows = 2;
            maxColumn = 4;
            // Uses the current selectedIndex unchanged, so it must already be a valid skill index.
            textBuffer = new StringBuffer(game.skills[selectedIndex].getDescription());
            wrapText(36);

        } else if (mode.equals("物品") || mode.equals("买") || mode.equals("卖")) {
            // Resets the selection and builds itemList before the description below reads it.
            prepareItems();
            visibleRows = 2;
            if (mode.equals("物品")) {
                // Column 0 uses or equips, column 1 discards; 买 and 卖 leave maxColumn at whatever
                // value it had.
                maxColumn = 1;
            }
            // The high half of a list entry is the item id.
            textBuffer = new StringBuffer(game.skills[0].getItemDescription(itemList[selectedIndex] >> 16));
            wrapText(36);

        } else if (mode.equals("传送")) {
            trackHeight = 60;
            // lastIndex 3 means four destinations, the same four drawTravel lists; with four
            // entries the thumb is 60 / 2 = 30 pixels.
            animStep = trackHeight / (BattleMap.destinations.length - 2);
            lastIndex = 3;
            visibleRows = 2;
            maxColumn = 0;
            textBuffer = new StringBuffer(villageTexts[0]);
            wrapText(36);

        } else if (mode.equals("任务")) {
            // keyStats[0] holds (quest npc << 16) | quest type; type 1 is a kill quest whose
            // remaining counts are appended below.
            String questText = getQuestText(GameView.keyStats[0] >> 16);
            if ((GameView.keyStats[0] & 0xFFFF) == 1) {
                questText = questText + "\n 还剩下: \n";
                // keyStats[1] and [2] are the two goals as (title index << 16) | remaining count,
                // and keyStats[3] holds their levels as (level 1 << 16) | level 2. For the first
                // questRewards row, 65544 is title 1 with count 8, 131078 title 2 with count 6,
                // and 65540 levels 1 and 4.
                for (int i = 1; i <= 2; i++) {
                    if (GameView.keyStats[i] != 0) {
                        if (i == 1) {
                            questText = questText + (GameView.keyStats[3] >> 16);
                        } else {
                            questText = questText + (GameView.keyStats[3] & 0xFFFF);
                        }
                        questText = questText + "级";
                        questText = questText + BattleUnit.titles[GameView.keyStats[i] >> 16];
                        // Counts that have gone below zero are shown as 0.
                        questText = questText + ((GameView.keyStats[i] & 0xFFFF) > 0 ? GameView.keyStats[i] & 0xFFFF : 0);
                        questText = questText + " 只\n";
                    }
                }
            }
            textBuffer = new StringBuffer(questText);
            // A wider 48-pixel margin leaves room for the scroll bar at x 158.
            wrapText(48);
            // lastIndex is the last usable top line: the lines that don't fit in height - 65
            // pixels. With 30 lines and 10 fitting it is 20, and the thumb gets 128 / 20 = 6
            // pixels.
            lastIndex = lineCount - (height - 65) / font.getHeight();
            // At least 1, so the thumb size below never divides by zero when everything fits.
            scrollSteps = lastIndex > 0 ? lastIndex : 1;
            trackHeight = 128;
            animStep = trackHeight / scrollSteps;

        } else if (mode.equals("地图")) {
            // Here selectedColumn and selectedIndex are map scroll offsets in 3-pixel units,
            // limited to 0..38 and 0..90.
            lastIndex = 90;
            maxColumn = 38;
            // Starts at the current area's corner, then the two synthetic key presses below go
            // through onKey's clamping. For area 0 at (159, 351) the offsets 53 and 117 become 54
            // and 118 and are clamped to 38 and 90.
            selectedColumn = mapRects[BattleUnit.stage.mapId][0] / 3;
            selectedIndex = mapRects[BattleUnit.stage.mapId][1] / 3;
            onKey(-2, 0);
            onKey(-4, 0);

        } else if (mode.equals("开场")) {
            textBuffer = new StringBuffer(introTexts[0]);
            wrapText(24);

        } else if (mode.equals("结束")) {
            textBuffer = new StringBuffer(introTexts[1]);
            wrapText(24);

        } else if (mode.equals("帮助")) {
            textBuffer = new StringBuffer(introTexts[2]);
            textBuffer.append("\n客服电话：0000-00000000\n客服Email：service@support.example\n\n示例工作室\n\n  ");
            wrapText(24);
            lastIndex = lineCount - (height - 40) / font.getHeight();

        } else if (mode.equals("关于")) {
            textBuffer = new StringBuffer(introTexts[3]);
            wrapText(24);
            // tick never moves scrollY in 关于, so this text stays put with its first line at height
            // + 64 - (height + 50) = 14 pixels.
            scrollY = height + 50;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Helper: prepare item list for “物品” / “买” / “卖”
    // ═════════════════════════════════════════════════════════════════════════
    private void prepareItems() {
        // Rebuilds itemList and the list limits for 物品, 买 and 卖, and puts the selection back at
        // the top.
        int count = 0;
        selectedIndex = 0;
        scrollTop = 0;
        trackHeight = 75;

        if (mode.equals("买")) {
            itemList = new int[itemIds.length];
            for (int i = 0; i < itemList.length; i++) {
                // Catalogue entries carry a count of 0 in the low half.
                itemList[i] = itemIds[i] << 16;
            }
        } else {
            itemList = game.inventory;
        }

        // Counting stops at the first empty entry, so the list is read as packed with no gaps.
        for (int i = 0; i < itemList.length && itemList[i] != 0; i++) {
            count++;
        }

        // An empty list gives lastIndex -1; DOWN then clamps selectedIndex to 0.
        lastIndex = count - 1;
        if (count > 3) {
            // Three rows are visible, so there are count - 3 scroll steps: the 25-item catalogue
            // gives 75 / 22 = 3 pixels per step. Three items or fewer get a full-length thumb.
            animStep = trackHeight / (count - 3);
        } else {
            animStep = trackHeight;
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Drawing helpers
    // ═════════════════════════════════════════════════════════════════════════
    private void drawFrame(Graphics g, int x, int y, int w, int h, int col, int row) {
        // Draws a box with 17-pixel sprite-sheet corners, straight edge lines in the corner
        // colour, col ornaments on the top and bottom edges and row ornaments on the left and
        // right edges.
        int cornerSize = 17;

        int left = x;
        int top = y;
        g.setColor(0xFF9A32);
        g.setClip(left, top, cornerSize, cornerSize);
        // Cell 0 is the top-left corner; the other corners use cells 1, 3 and 2, each shifted left
        // by cell × 17 under a 17×17 clip.
        g.drawImage(spriteSheet, left, top, Graphics.TOP | Graphics.LEFT);

        int right = x + w - cornerSize;
        g.setClip(right, top, cornerSize, cornerSize);
        g.drawImage(spriteSheet, right - cornerSize, top, Graphics.TOP | Graphics.LEFT);

        int bottom = y + h - cornerSize;
        g.setClip(right, bottom, cornerSize, cornerSize);
        g.drawImage(spriteSheet, right - cornerSize * 3, bottom, Graphics.TOP | Graphics.LEFT);

        g.setClip(left, bottom, cornerSize, cornerSize);
        g.drawImage(spriteSheet, left - cornerSize * 2, bottom, Graphics.TOP | Graphics.LEFT);
        // The clip goes back to the full panel before the plain lines, which would otherwise be
        // cut to the last corner.
        g.setClip(0, 0, width, height);

        int leftX = x + cornerSize;
        int topY = y + 3;
        g.drawLine(leftX, topY, leftX + w - cornerSize * 2, topY);
        int bottomY = y + h - 4;
        g.drawLine(leftX, bottomY, leftX + w - cornerSize * 2, bottomY);
        int rightX = x + 2;
        int startY = cornerSize + y;
        g.drawLine(rightX, startY, rightX, startY + h - cornerSize * 2);
        rightX = x + w - 4;
        g.drawLine(rightX, startY, rightX, startY + h - cornerSize * 2);

        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < col; c++) {
                // For w 174 and two ornaments, 174 / 3 - 8 = 50, so they sit at x + 50 and x +
                // 100; r 0 draws the top edge and r 1 the bottom at y - 5 + (h - 7).
                int midX = (w / (col + 1) - cornerSize / 2) * (c + 1) + x;
                int midY = y - 5 + (h - 7) * r;
                g.setClip(midX, midY, cornerSize, cornerSize);
                // Top and bottom ornaments use cell 4, side ornaments cell 5.
                g.drawImage(spriteSheet, midX - cornerSize * 4, midY, Graphics.TOP | Graphics.LEFT);
            }
            for (int c = 0; c < row; c++) {
                // r 0 draws the left edge at x - 6 and r 1 the right edge at x + w - 12.
                int midX = x - 6 + (w - 6) * r;
                int midY = (h / (row + 1) - cornerSize / 2) * (c + 1) + y;
                g.setClip(midX, midY, cornerSize, cornerSize);
                g.drawImage(spriteSheet, midX - cornerSize * 5, midY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, width, height);
    }

    /**
     * Outlines a 6-pixel-wide track of trackHeight and fills a thumb animStep tall at scrollTop ×
     * animStep.
     */
    private void drawScrollBar(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, 6, trackHeight + 1);
        g.setColor(0xFF00);

        // The thumb is pinned to the bottom when the next step would overrun the track or the last
        // row is selected. With 25 items animStep is 3, and selecting row 24 puts the thumb at 75
        // - 3 = 72 even though scrollTop × 3 is 66.
        if (scrollTop * animStep + 1 > trackHeight - animStep || selectedIndex == lastIndex) {
            g.fillRect(x + 1, y + 1 + trackHeight - animStep, 5, animStep);
        } else {
            g.fillRect(x + 1, y + 1 + scrollTop * animStep, 5, animStep);
        }
    }

    /**
     * Static and driven only by its arguments: slots 0–4 hold skills and slot 5 the consumable,
     * each 24 pixels wide with a 1-pixel gap, so slot i starts at startX + 25i.
     */
    public static void drawHotbar(Graphics g, int startX, int startY, BattleUnit game, Image slotImage, Image digitImages, Image spriteSheet, boolean drawBackground) {
        int width = 176;
        int height = 208;

        g.setClip(0, 0, width, height);

        // The background is a fixed strip at y 175–207 with 6-pixel corner pieces cut from x 187
        // of the sprite sheet and black and gold border lines.
        if (drawBackground) {
            g.setColor(0x6DCFF6);
            g.fillRect(0, 175, 176, 33);

            g.setClip(0, 174, 6, 6);
            g.drawImage(spriteSheet, -187, 174, Graphics.TOP | Graphics.LEFT);
            g.setClip(width - 6, 174, 6, 6);
            g.drawImage(spriteSheet, width - 6 * 2 - 187, 174, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, height - 6, 6, 6);
            g.drawImage(spriteSheet, -187, height - 6 * 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(width - 6, height - 6, 6, 6);
            g.drawImage(spriteSheet, width - 6 * 2 - 187, height - 6 * 2, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.drawLine(5, 174, 172, 174);
            g.drawLine(5, 207, 172, 207);
            g.drawLine(5, 205, 172, 205);
            g.drawLine(5, 176, 172, 176);
            g.drawLine(5, 179, 172, 179);
            g.drawLine(0, 180, 0, 202);
            g.drawLine(2, 180, 2, 202);
            g.drawLine(175, 180, 175, 202);
            g.drawLine(173, 180, 173, 202);

            g.setColor(0xFFCC00);
            g.drawLine(5, 175, 172, 175);
            g.drawLine(5, 206, 172, 206);
            g.drawLine(1, 180, 1, 202);
            g.drawLine(174, 180, 174, 202);
        }

        for (int i = 0; i < 5; i++) {
            if (game.skillSlots[i] != 0) {
                // The low half of a skill slot is the skill index; skill icons start at cell 4 of
                // slotImage, so skill 0 uses cell 4.
                int slotIndex = (game.skillSlots[i] & 0xFFFF) + 4;
                g.setClip(startX + i * 24 + i, startY, 24, 24);
                g.drawImage(slotImage, startX + i * 24 - slotIndex * 24 + i, startY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, width, height);
                g.setColor(0x603913);
                // An empty skill slot is a yellow square with a brown border.
                g.drawRect(startX + i * 24 + i, startY, 23, 23);
                g.setColor(0xffff00);
                g.fillRect(startX + i * 24 + i + 1, startY + 1, 22, 22);
            }
        }

        g.setClip(startX + 120 + 5, startY, 24, 24);
        if (game.skillSlots[5] != 0) {
            // The consumable slot shows cell 0 of slotImage, the same cell drawItems uses for item
            // type 0, whichever item is assigned.
            g.drawImage(slotImage, startX + 120 + 5, startY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x603913);
            g.drawRect(startX + 120 + 5, startY, 23, 23);
            g.setColor(0x99FF);
            g.fillRect(startX + 120 + 5 + 1, startY + 1, 22, 22);
        }

        // One digit label per slot. Digit images are 3 pixels wide, and slot i shows cell i + 1.
        for (int i = 0; i < game.skillSlots.length; i++) {
            // Label positions start at x 15 and do not add startX.
            g.setClip(25 * i + 15, startY, 5, 7);
            g.setColor(0);
            g.fillRect(25 * i + 15, startY, 5, 7);
            g.setClip(25 * i + 16, startY + 1, 3, 5);
            g.drawImage(digitImages, 25 * i + 16 - (i + 1) * 3, startY + 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, width, height);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Game loop
    // ═════════════════════════════════════════════════════════════════════════
    public int tick() {
        // Each call advances the scrolling text, toggles the blink and ages the result message. It
        // returns 1 when the intro or ending has scrolled out, otherwise 0.
        int scrollLimit = 0;
        int result = 0;

        if (mode.equals("开场") || mode.equals("结束")) {
            // Intro and ending scroll until every line plus a width and a half has passed. With 10
            // lines, a 12-pixel font and width 176 the limit is 120 + 176 + 88 = 384, reached from
            // 64 after about 107 calls at 3 pixels each.
            scrollLimit = font.getHeight() * lineCount + width;
        } else if (mode.equals("关于")) {
            // The about page neither scrolls nor redraws.
            return result;
        }
        // Other modes use width / 2 as the limit, the value onKey resets scrollY to.
        scrollLimit += width / 2;

        if (scrollY < scrollLimit) {
            scrollY += 3;
        } else {
            // Back to 64 so the next pass starts just below the screen.
            scrollY = 64;
            if (mode.equals("开场") || mode.equals("结束")) {
                return 1;
            }
        }

        blinkState = blinkState == 0 ? 1 : 0;

        // A message stays up for 10 calls, then resultCode returns to -1 and the normal
        // description comes back.
        if (resultCode != -1) {
            resultTimer++;
        }

        if (resultTimer >= 10) {
            resultCode = -1;
            resultTimer = 0;
        }
        setVisible(true, 1);
        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Painting
    // ═════════════════════════════════════════════════════════════════════════
    public void render(Graphics g) {
        // Dialogue draws only its box, leaving whatever is behind the panel; the scrolling texts
        // and help paint the whole panel themselves.
        if (mode.equals("交谈")) {
            drawDialogBox(g);
        } else if (mode.equals("开场") || mode.equals("结束") || mode.equals("关于")) {
            drawTextBody(g);
        } else if (mode.equals("帮助")) {
            drawHelp(g);
        } else {
            // The remaining modes share a black background, a yellow border and the 返回 label.
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xFFF200);
            g.drawRect(0, 0, width - 1, height - 1);
            g.drawString("返回", width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);

            if (mode.equals("地图")) {
                drawMap(g);
            }
            // The map falls through the chain below without drawing anything more.
            if (mode.equals("状态")) {
                drawStatus(g);
            } else if (!mode.equals("技能") && !mode.equals("学习")) {
                if (mode.equals("物品") || mode.equals("买") || mode.equals("卖")) {
                    drawItems(g);
                } else if (mode.equals("传送")) {
                    drawTravel(g);
                } else if (mode.equals("任务")) {
                    drawFrame(g, 1, 1, 174, 189, 2, 3);
                    g.setColor(0xffff00);
                    g.drawString("当前任务:", 20, 14, Graphics.TOP | Graphics.LEFT);
                    drawScrollBar(g, 158, 40);
                    g.setColor(0xff00);

                    // In 任务 selectedIndex is the first visible line, and up to 10 lines are drawn
                    // from it.
                    for (int i = selectedIndex; i < selectedIndex + 10 && i < lineCount; i++) {
                        try {
                            // Each packed entry has start in the low half and length in the high
                            // half; because + binds tighter than &, the end index is (length +
                            // packed) & 0xFFFF, which equals start + length.
                            g.drawString(textBuffer.toString().substring(
                                    lineOffsets[i] & 0xFFFF,
                                    (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF), 19, (i - selectedIndex) * font.getHeight() + 40, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    g.setColor(0xffff00);
                    if (mode.equals("任务")) {
                        g.drawString("放弃", 4, height - 4, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            } else {
                drawSkills(g);
            }

            // Codes 0–2 are the values addItem returns when buying. Codes 3–7 are set in this
            // class.
            String message = "";
            switch (resultCode) {
                case 0:
                    message = "购买成功";
                    break;
                case 1:
                    message = "物品已满";
                    break;
                case 2:
                    message = "物品栏已满";
                    break;
                case 3:
                    message = "无法装备";
                    break;
                case 4:
                    message = "金钱不足";
                    break;
                case 5:
                    message = "装备成功";
                    break;
                case 6:
                    message = "装配成功";
                    break;
                case 7:
                    message = "已售出";
                    break;
            }

            // The message is drawn at y 120, where the item and skill screens hide their
            // description while resultCode is set.
            if (resultCode != -1) {
                g.setColor(0xff0000);
                g.drawString(message, 10, 120, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Game logic actions
    // ═════════════════════════════════════════════════════════════════════════
    private void useItem() {
        // Acts on the inventory row under the cursor: column 0 assigns a consumable to the sixth
        // hotbar slot or equips a weapon or armour, column 1 discards the whole entry. An empty
        // row does nothing.
        if (game.inventory[selectedIndex] == 0) return;

        // id / 200 gives the type: 0 consumable (ids 1–199), 1 weapon, 2 armour; ids 600 and up
        // match no case and do nothing in column 0.
        int itemType = (game.inventory[selectedIndex] >> 16) / 200;

        if (selectedColumn == 0) {
            switch (itemType) {
                case 0:
                    // The item is not consumed here. 0x36 is the character code of '6', the key
                    // part of the (key << 16) | index packing used for skill slots.
                    game.skillSlots[5] = (game.inventory[selectedIndex] >> 16) | 0x360000;
                    resultCode = 6;
                    break;
                case 1:
                case 2:
                    // Equipping needs the player level to reach the item's required level,
                    // otherwise the result is 3.
                    if (game.level < game.skills[0].getRequiredLevel(game.inventory[selectedIndex] >> 16)) {
                        resultCode = 3;
                        break;
                    }
                    int previousItemId = 0;
                    // The old piece goes back to the inventory first. If addItem refuses it
                    // (nonzero), the result is code 2 and nothing is equipped.
                    if (game.equippedItems[itemType - 1] != 0) {
                        int prevId = game.equippedItems[itemType - 1] >> 16;
                        previousItemId = game.addItem(prevId);
                    }
                    if (previousItemId == 0) {
                        // The whole packed entry is stored, so equippedItems keeps the id in its
                        // high half.
                        game.equippedItems[itemType - 1] = game.inventory[selectedIndex];
                        // Decrements the count in the low half; at zero the entry is removed and
                        // the list rebuilt so that lastIndex matches.
                        game.inventory[selectedIndex]--;
                        if ((game.inventory[selectedIndex] & 0xFFFF) <= 0) {
                            game.removeItem(game.inventory[selectedIndex] >> 16);
                            prepareItems();
                        }
                        resultCode = 5;
                    } else {
                        resultCode = 2;
                    }
                    break;
            }
        } else {
            // Discarding removes the entry by id, then rebuilds the list and its text; a discarded
            // consumable also clears the consumable hotbar slot.
            game.removeItem(game.inventory[selectedIndex] >> 16);
            prepareItems();
            refreshText();
            if (itemType == 0) {
                game.skillSlots[5] = 0;
            }
        }
        // The cursor goes back to the first row and column after any action on a non-empty row.
        selectedIndex = 0;
        selectedColumn = 0;
        scrollTop = 0;
    }

    /**
     * Reloads the description for the selected row: a skill, an item or a destination; other modes
     * keep their text. It wraps with the same 36-pixel margin as setMode's list screens.
     */
    private void refreshText() {
        String newText = null;
        if (mode.equals("技能") || mode.equals("学习")) {
            newText = game.skills[selectedIndex].getDescription();
        } else if (mode.equals("物品") || mode.equals("买") || mode.equals("卖")) {
            newText = game.skills[0].getItemDescription(itemList[selectedIndex] >> 16);
        } else if (mode.equals("传送")) {
            newText = villageTexts[selectedIndex];
        }

        if (newText != null) {
            textBuffer = null;
            textBuffer = new StringBuffer(newText);
            newText = null;
            wrapText(36);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Input
    // ═════════════════════════════════════════════════════════════════════════
    public int onKey(int key, int state) {
        // Any key in dialogue advances the box: += 2 here plus one more through the DOWN case
        // below, so each press moves three lines, the height of the box. With 7 lines, presses
        // take selectedIndex 0 → 3 → 6, and the third press closes.
        if (mode.equals("交谈")) {
            selectedIndex += 2;
            if (selectedIndex >= lastIndex - 1) {
                // When the dialogue started a quest, reaching its end opens the quest log instead
                // of closing.
                if (questPending) {
                    selectedIndex = 0;
                    scrollTop = 0;
                    setMode("任务");
                    questPending = false;
                    setVisible(true, 1);
                    return 0;
                }
                key = -7;
            } else {
                key = Canvas.DOWN;
            }
        } else if (mode.equals("关于")) {
            // Any key closes the about page.
            key = -7;
        }

        if (!mode.equals("开场") && !mode.equals("结束")) {
            // scrollY restarts at width / 2 for every mode except intro and ending, whose scroll
            // must keep its place.
            scrollY = width / 2;
        }

        switch (key) {
            // -7 closes the panel by returning 1; in 结束 it is ignored, and the ending closes only
            // when tick finishes the scroll.
            case -7:
                if (!mode.equals("结束")) {
                    return 1;
                }
                break;
            // -6 and -5 both confirm the current screen's action.
            case -6:
            case -5:
                // Skills at index 1 and 6 and unlearned skills cannot be put on the hotbar.
                if (mode.equals("技能") && selectedIndex != 1 && selectedIndex != 6 && game.skills[selectedIndex].level > 0) {
                    // Parsed as ((selectedColumn + KEY_NUM1) << 16) | selectedIndex, so
                    // column 0 stores key '1' and column 4 stores key '5'.
                    game.skillSlots[selectedColumn] = (selectedColumn + Canvas.KEY_NUM1 << 16) | selectedIndex;
                    // Clears any other slot already holding this skill, so a skill sits on at most
                    // one key.
                    for (int i = 0; i < 5; i++) {
                        if ((game.skillSlots[i] & 0xFFFF) == selectedIndex && i != selectedColumn) {
                            game.skillSlots[i] = 0;
                        }
                    }
                } else if (mode.equals("学习")) {
                    // tryUpgrade does its own level and gold checks.
                    game.skills[selectedIndex].tryUpgrade(game);
                    refreshText();
                } else if (mode.equals("物品")) {
                    useItem();
                } else if (mode.equals("卖")) {
                    // Sells one unit per press at getSellPrice.
                    if ((game.inventory[selectedIndex] & 0xFFFF) != 0) {
                        game.gold += game.skills[0].getSellPrice(game.inventory[selectedIndex] >> 16);
                        game.inventory[selectedIndex]--;
                        if ((game.inventory[selectedIndex] & 0xFFFF) == 0) {
                            game.removeItem(game.inventory[selectedIndex] >> 16);
                            prepareItems();
                            refreshText();
                        }
                        resultCode = 7;
                    }
                } else if (mode.equals("买")) {
                    if (game.gold >= game.skills[0].getPrice(itemList[selectedIndex] >> 16)) {
                        // Gold is only charged when addItem returns 0. Its other results (1, 2)
                        // become the message shown.
                        resultCode = game.addItem(itemList[selectedIndex] >> 16);
                        if (resultCode == 0) {
                            game.gold -= game.skills[0].getPrice(itemList[selectedIndex] >> 16);
                        }
                    } else {
                        resultCode = 4;
                    }
                } else if (mode.equals("传送")) {
                    // Travel needs an unlocked destination (nonzero low half), a map other than
                    // the current one (high half) and level × 10 gold. At level 5, going to map 3
                    // costs 50 gold and returns 1003.
                    if ((BattleMap.destinations[selectedIndex] & 0xFFFF) != 0 && (BattleMap.destinations[selectedIndex] >> 16) != BattleUnit.stage.mapId && game.gold >= game.level * 10) {
                        game.gold -= game.level * 10;
                        return 1000 + (BattleMap.destinations[selectedIndex] >> 16);
                    }
                } else if (mode.equals("任务")) {
                    // Confirming in the quest log abandons the quest: every keyStats entry is
                    // cleared and the log rebuilt. flags is untouched, so the quest can be taken
                    // again.
                    for (int i = 0; i < GameView.keyStats.length; i++) {
                        GameView.keyStats[i] = 0;
                    }
                    setMode("任务");
                }
                break;
            // Raw negative key codes and Canvas game-action constants are accepted alike for the
            // four directions.
            case -4:
            case Canvas.RIGHT:
                if (++selectedColumn > maxColumn) {
                    selectedColumn = maxColumn;
                }
                break;
            case -3:
            case Canvas.LEFT:
                if (--selectedColumn < 0) {
                    selectedColumn = 0;
                }
                break;
            case -2:
            case Canvas.DOWN:
                // In lists the window follows the cursor: with visibleRows 2, moving down to row 3
                // sets scrollTop to 1. In 任务 and 帮助 this moves the top line, up to lastIndex.
                if (++selectedIndex > lastIndex) {
                    selectedIndex = lastIndex > 0 ? lastIndex : 0;
                }
                if (selectedIndex > scrollTop + visibleRows) {
                    scrollTop = selectedIndex - visibleRows;
                }
                refreshText();
                break;
            case -1:
            case Canvas.UP:
                if (--selectedIndex < 0) {
                    selectedIndex = 0;
                }
                if (selectedIndex < scrollTop) {
                    scrollTop = selectedIndex;
                }
                refreshText();
                break;
        }

        // Returning 0 keeps the panel open.
        setVisible(true, 1);
        return 0;
    }

    /**
     * Afterwards the panel is unusable: mode is null, and every draw and key path calls
     * mode.equals.
     */
    public void release() {
        game = null;
        mode = null;
        itemList = null;
        spriteSheet = null;
        slotImage = null;
        portrait = null;
        slotImage = null;
        skillImage = null;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Quest system
    // ═════════════════════════════════════════════════════════════════════════
    /**
     * Returns the description of the given quest; unknown ids give an empty string.
     */
    private String getQuestText(int questId) {
        // Quest ids are NPC numbers, the high half of keyStats[0]; id 8 has no entry.
        String questName = "";
        switch (questId) {
            case 0:
                questName = "";
                break;
            case 1:
                questName = "大使竞选\n\n任务要求：杀死8只1级豆豆怪,6只4级血蝙蝠,然后返回战神村商人处复命\n\n任务帮助：从战神村口到黑色荒地上到处是魔物\n\n任务奖励：50金币    110经验\n";
                break;
            case 2:
                questName = "春节请帖\n\n任务要求：带一封春节请帖给北郡长老\n\n任务帮助：看右软键菜单中的地图可找到北郡的位置\n\n任务奖励：100金币    350经验\n";
                break;
            case 3:
                questName = "春节礼炮\n\n任务要求：取得7个20级魔物身上的硫磺   1根引线，然后交给北郡商人。\n\n任务帮助：一些20级魔物在耳语丛林中游荡    引线在雷霆部落出现过\n\n任务奖励： 3200经验  特殊利是\n\n";
                break;
            case 4:
                questName = "指挥佩剑\n\n任务要求： 5张红纸，3块墨砚\n\n任务帮助：28级魔物一般带有红纸  30级魔物偶尔带有墨砚\n\n任务奖励：春节佩剑+4    4100经验\n\n";
                break;
            case 5:
                questName = "大使之魂\n\n任务要求： 前往黑铁要塞寻找战斗导师\n\n任务帮助：1变成2  1.9仍然是变成2，你明白了吗\n\n任务奖励： 1000金钱   能力提升\n";
                break;
            case 6:
                questName = "扫清道路\n\n任务要求：消灭8只46级、 6只49级黑法师，然后回来向黑铁要塞的商人复命\n \n任务帮助：黑法师阻止了贺年礼物的运输。\n\n任务奖励：6000金币  12000经验\n";
                break;
            case 7:
                questName = "真假大使\n\n任务要求：  打败假冒大使，然后回来向飞云谷的长老复命\n\n任务帮助：打败假冒的大使\n\n任务奖励： 3000金币  8500经验\n";
                break;
            case 9:
                questName = "失踪村民\n\n任务要求： 寻回女子的丈夫\n\n任务帮助：耳语丛林生活着一群贪婪的灰巨人\n\n任务奖励： 3800经验   \n";
                break;
            case 10:
                questName = "圣诞老人\n\n任务要求：请王牌老主持人到战神村主持春节晚会 \n\n任务帮助：王牌主持人在北极之地\n\n任务奖励：2000金币 26000经验\n";
                break;
        }
        return questName;
    }

    /**
     * Returns the reply shown when the quest of the given id is completed.
     */
    private String getQuestReply(int questId) {
        // Keyed like getQuestText; getDialog shows it when checkQuest reports a completed quest.
        String message = "";
        switch (questId) {
            case 0:
                message = "";
                break;
            case 1:
                message = "哈，哈，看到你顺利完成任务，充分显示了你的实力，现在我对你担任大使的职位充满信心，去长老那里受封吧！\n";
                break;
            case 2:
                message = "啊，真是感谢，你带来了我的老朋友给我的请帖。嗯 ……，我一定带北郡的百姓一起参加的这个宴会的。\n";
                break;
            case 3:
                message = "啊，太好了!来的正是时候。有了这两样东西，这礼炮完成了。为感谢你，这封利是是给你的，打开了就会有惊喜！\n";
                break;
            case 4:
                message = "啊  你都办到了，我送你一件礼物吧！\n";
                break;
            case 5:
                message = "勇士！整个黑铁要塞的人们因为你的到来而欢腾，你看，他们都快疯了！你一定就是能给我们节日带来好运的人，现在让我先激发出你的潜力吧。\n";
                break;
            case 6:
                message = "因为你的帮助，道路重新开通了，外地的贺年礼物正陆陆续续运来呢！我真是说不出的开心。是你给了我们幸福生活，你很伟大！我代表长老和人民感谢你！\n";
                break;
            case 7:
                message = "太好了，制服了假大使，春节晚会能顺利的举行，全靠你了！\n";
                break;
            case 9:
                message = "真是活见鬼，这么喜气洋洋的日子，本来还想弄蘑菇回家弄年夜饭的呢！这次不知道怎么向老婆交待了……\n";
                break;
            case 10:
                message = "太感谢你了，你是一个最称职的大使，我们为你的成功而欢呼！我们的春节晚会开始了！你看！正在放烟花庆祝呢！…………祝愿天下的人们春节快乐！\n";
                break;
        }
        return message;
    }

    /**
     * Returns the dialog text for the given quest id / stage.
     *
     * @param npcId quest/NPC encoded as a packed int {@code (npc<<16)|stage}
     */
    public String getDialog(int npcId) {
        // Picks the NPC line in order: a greeting once the NPC's quest is done, the opening line
        // that also starts the quest, then the line matching checkQuest's result. It can change
        // quest state and pay rewards as a side effect.
        String message = "";
        int npc = npcId >> 16;

        if (GameView.flags[npc - 1] == 1) {
            message = "啊,勇士,又见到你真高兴\n";
        } else {
            if (GameView.keyStats[0] == 0 && (npcId & 0xFFFF) == 1) {
                // Starting copies the NPC's questRewards row into keyStats: for NPC 1, keyStats[0]
                // becomes (1 << 16) | 1 = 65537 and the following entries get the goals and
                // levels. keyStats[4] starts at 1 as NPC 3's hand-out stage.
                GameView.keyStats[0] = npc << 16 | questRewards[npc - 1][0];
                for (int i = 1; i < GameView.keyStats.length - 1; i++) {
                    GameView.keyStats[i] = questRewards[npc - 1][i];
                }
                GameView.keyStats[4] = 1;
                message = dialogTexts[(npcId >> 16) - 1][(npcId & 0xFFFF) - 1];
                // Makes the end of this dialogue open the quest log through onKey.
                questPending = true;
                return message;
            }

            switch (checkQuest(npcId)) {
                case 0:
                    message = "我的心正在忙着呢，请暂时不要打扰我的心\n";
                    break;
                case 1:
                    // A quest is active; if it belongs to another NPC, this one asks for help
                    // later.
                    if (GameView.keyStats[0] >> 16 == npcId >> 16) {
                        message = "拜托你的事情完成得怎样了,勇士?\n";
                    } else {
                        message = "啊,你看上去相当忙呢，等你忙完后是否可以来我这里也帮我一下呢？我严重要求你来帮一下我，感谢~\n";
                    }
                    break;
                case 2:
                    message = getQuestReply(npc);
                    break;
                case 3:
                    message = "你身上的物品太多了,请清理一下。\n";
                    break;
                case 4:
                    // Result 4 shows this NPC's line for the visited stage, after checkQuest has
                    // moved a talk chain on or handed out an item.
                    message = dialogTexts[(npcId >> 16) - 1][(npcId & 0xFFFF) - 1];
                    break;
            }
        }

        return message;
    }

    /**
     * Inspects the quest state stored in {@code GameView.keyStats} and decides
     * whether the player has completed the objective for {@code npcId}. On
     * success, commits rewards to {@code game} and resets the quest slots.
     *
     * @return 0=no quest active, 1=not yet complete or another NPC's quest,
     *         2=complete, 3=inventory full, 4=show the next dialogue line
     */
    private int checkQuest(int npcId) {
        // foundGoalItems records the ids matched in a fetch quest, for removal on completion.
        int result = 0;
        int[] foundGoalItems = {-1, -1};

        // Kill quest: done when talking to the quest giver with both remaining counts at zero or
        // below; an unused goal slot has count 0 and so counts as done.
        if ((GameView.keyStats[0] & 0xFFFF) == 1) {
            if (GameView.keyStats[0] >> 16 == npcId >> 16 && (GameView.keyStats[1] & 0xFFFF) <= 0 && (GameView.keyStats[2] & 0xFFFF) <= 0) {
                result = 2;
            } else {
                result = 1;
            }
        } else if ((GameView.keyStats[0] & 0xFFFF) == 2) {
            // Fetch quest: each nonzero goal in keyStats[1] and [2] is (item id << 16) | needed
            // count and matches an inventory entry with the same id and at least that count. For
            // quest 3, 39518215 is item 603 with count 7 and 39583745 is item 604 with count 1.
            int matchCount = 0;
            int lastMatchedSlot = 0;
            for (int slot = 1; slot <= 2; slot++) {
                // Ends as the highest nonzero goal slot, so matchCount equals it when every goal
                // was found.
                if (GameView.keyStats[slot] != 0) {
                    lastMatchedSlot = slot;
                }
                // The search stops at the first empty inventory entry.
                for (int item = 0; item < game.inventory.length && GameView.keyStats[slot] != 0 && game.inventory[item] != 0; item++) {
                    if (GameView.keyStats[slot] >> 16 == game.inventory[item] >> 16 && (GameView.keyStats[slot] & 0xFFFF) <= (game.inventory[item] & 0xFFFF)) {
                        foundGoalItems[slot - 1] = GameView.keyStats[slot] >> 16;
                        matchCount++;
                        break;
                    }
                }
            }

            // NPC 3 hands out item 604 once per stage, for the stage after the one stored in
            // keyStats[4]. A result of 2 from addItem is reported as a full inventory, and the
            // stage stays so that the item is handed out on the next visit.
            if (npcId >> 16 == 3 && (npcId & 0xFFFF) == GameView.keyStats[4] + 1 && npcId >> 16 == GameView.keyStats[0] >> 16) {
                int canAdd = game.addItem(604);
                result = 4;
                if (canAdd == 2) {
                    result = 3;
                } else {
                    GameView.keyStats[4]++;
                }
            } else if (matchCount == lastMatchedSlot && GameView.keyStats[0] >> 16 == npcId >> 16 && (npcId & 0xFFFF) == 1) {
                result = 2;
            } else {
                result = 1;
            }
        } else if ((GameView.keyStats[0] & 0xFFFF) == 3) {
            // Talk chain: keyStats[1] is the last stage reached and questRewards[npc - 1][2] the
            // final one. Visiting the giver at the next stage either completes or records that
            // stage. For NPC 9 (stages 1 to 3), stage 2 stores 2 and shows its line; stage 3
            // completes.
            if (GameView.keyStats[0] >> 16 == npcId >> 16 && GameView.keyStats[1] == (npcId & 0xFFFF) - 1) {
                if ((npcId & 0xFFFF) == questRewards[(npcId >> 16) - 1][2]) {
                    result = 2;
                } else {
                    GameView.keyStats[1] = npcId & 0xFFFF;
                    result = 4;
                }
            } else {
                result = 1;
            }
        }

        // Rewards come from the active quest's row: the item first, and a refused item returns 3
        // before any gold or experience is paid, leaving the quest active.
        if (result == 2) {
            if (questRewards[(GameView.keyStats[0] >> 16) - 1][5] >> 16 != 0) {
                int canAdd = game.addItem(questRewards[(GameView.keyStats[0] >> 16) - 1][5] >> 16);
                if (canAdd != 0) return 3;
                game.messageLog = new StringBuffer()
                        .append(game.messageLog)
                        .append("获得: ")
                        .append(game.skills[0].getItemName(questRewards[(GameView.keyStats[0] >> 16) - 1][5] >> 16))
                        .toString();
            }

            // Field 4 packs (gold << 16) | experience: 3276910 for quest 1 is 50 gold and 110
            // experience.
            game.gold += questRewards[(GameView.keyStats[0] >> 16) - 1][4] >> 16;
            game.messageLog = new StringBuffer().append(game.messageLog).append("获得金钱: ").append(questRewards[(GameView.keyStats[0] >> 16) - 1][4] >> 16).toString();
            game.experience += questRewards[(GameView.keyStats[0] >> 16) - 1][4] & 0xFFFF;
            game.messageLog = new StringBuffer().append(game.messageLog).append("  获得经验: ").append(questRewards[(GameView.keyStats[0] >> 16) - 1][4] & 0xFFFF).toString();
            game.levelUp();

            // Quest 5 also fills experience to the next threshold and levels up again, on top of
            // its normal reward.
            if (GameView.keyStats[0] >> 16 == 5) {
                game.experience = game.getExpToNextLevel();
                game.levelUp();
            }

            // Only fetch quests fill foundGoalItems; each found id is passed to removeItem.
            for (int i = 1; i >= 0; i--) {
                if (foundGoalItems[i] != -1) {
                    game.removeItem(foundGoalItems[i]);
                }
            }

            // Marks the NPC done so getDialog greets instead, and clears keyStats so another quest
            // can start.
            GameView.flags[(GameView.keyStats[0] >> 16) - 1] = 1;
            for (int i = 0; i < GameView.keyStats.length; i++) {
                GameView.keyStats[i] = 0;
            }
        }

        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Text utilities
    // ═════════════════════════════════════════════════════════════════════════
    public void wrapText(int padding) {
        // Splits textBuffer into lines and stores each as (length << 16) | start in lineOffsets. A
        // newline ends a line and becomes a space kept in it. A line also ends when the text from
        // its start up to, but not including, the current character measures at least width -
        // padding; that text becomes the line. Characters after the last break form no line. With
        // width 176 and padding 36 the limit is 140 pixels.
        int startIndex = 0;
        boolean lineBreak = false;
        int i = 0;
        lineCount = 0;

        try {
            while (i < textBuffer.length() && textBuffer != null) {
                if (textBuffer.charAt(i) == '\n') {
                    textBuffer.setCharAt(i, ' ');
                    lineBreak = true;
                } else {
                    if (startIndex != i && font.stringWidth(textBuffer.toString().substring(startIndex, i)) >= width - padding) {
                        lineBreak = true;
                        // Stepping back one makes the stored length i - startIndex + 1 cover only
                        // the characters before the checked one, and the increment below brings
                        // the loop back to it as the next line's start.
                        i--;
                    }
                }
                if (lineBreak) {
                    // Shift binds looser than +, so this is ((i - startIndex + 1) << 16) |
                    // startIndex. lineOffsets holds 50 lines; storing more throws, and the catch
                    // ends wrapping.
                    lineOffsets[lineCount++] = i - startIndex + 1 << 16 | startIndex;
                    startIndex = i + 1;
                    lineBreak = false;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  Dialogue setup
    // ═════════════════════════════════════════════════════════════════════════
    protected void showDialog(int npcId, Image mapSprite, int columns, boolean isIntro) {
        // Loads an NPC line for the dialogue box. With isIntro the line comes from getDialog,
        // which may start or grade a quest; otherwise the low half indexes dialogTexts directly,
        // without getDialog's - 1. lastIndex becomes the line count, selectedColumn the speaker
        // image's x offset and mapSprite the speaker. The mode is not changed here.
        if (isIntro) {
            textBuffer = new StringBuffer(getDialog(npcId));
        } else {
            textBuffer = new StringBuffer(dialogTexts[(npcId >> 16) - 1][npcId & 0xFFFF]);
        }
        wrapText(36);
        lastIndex = lineCount;
        speaker = mapSprite;
        selectedColumn = columns;
    }

    /**
     * Set by getDialog when a quest has just started, and cleared by onKey when that dialogue
     * ends.
     */
    private boolean questPending = false;

    /**
     * The image of whoever speaks in dialogue mode.
     */
    private Object speaker = null;

    // ═════════════════════════════════════════════════════════════════════════
    //  Screen-specific renderers
    // ═════════════════════════════════════════════════════════════════════════
    private void drawMap(Graphics g) {
        // Draws every map area as a coloured box shifted by the scroll offsets, marks the player
        // in the current area, and adds blinking red wedges on the four edges.
        g.setClip(4, 4, width - 8, height - 23);

        for (int i = 0; i < mapRects.length; i++) {
            // Colour groups: areas 0, 4, 8 and 12 orange, 2, 6 and 14 light blue, the rest green.
            if (i % 4 == 0) {
                g.setColor(0xF7941D);
            } else if (i == 2 || i == 6 || i == 14) {
                g.setColor(0x99CDFF);
            } else {
                g.setColor(0xFF00);
            }

            g.fillRect(mapRects[i][0] + 4 - selectedColumn * 3, mapRects[i][1] + 4 - selectedIndex * 3, mapRects[i][2], mapRects[i][3]);

            if (BattleUnit.stage.mapId == i) {
                g.setColor(0xFF);
                // Areas 0 and 1 share the marker origin of area 1, and areas 7 to 9 that of area
                // 9.
                int markerIndex = i;
                if (i == 0 || i == 1) {
                    markerIndex = 1;
                } else if (i > 6 && i < 10) {
                    markerIndex = 9;
                }
                // One 24-pixel tile becomes 3 map pixels: posX 120 moves the marker 5 × 3 = 15
                // pixels right.
                g.fillRect(mapRects[markerIndex][0] + 3 - selectedColumn * 3 + game.posX / 24 * 3, mapRects[markerIndex][1] + 3 - selectedIndex * 3 + game.posY / 24 * 3, 6, 6);
            }

            g.setColor(0);
            g.drawRect(mapRects[i][0] + 4 - selectedColumn * 3, mapRects[i][1] + 4 - selectedIndex * 3, mapRects[i][2] - 1, mapRects[i][3] - 1);
            g.drawString(BattleMap.mapNames[i], mapRects[i][0] + 4 + mapRects[i][2] / 2 - selectedColumn * 3, mapRects[i][1] + 4 + mapRects[i][3] / 2 - 5 - selectedIndex * 3, Graphics.HCENTER | Graphics.TOP);
        }

        // animStep counts frames here: the wedges show on counts 3 to 7 and the count restarts
        // after 7, so they are visible 5 frames in 7.
        animStep++;
        if (animStep >= 3) {
            g.setColor(0xFF0000);
            g.setClip(0, 0, width, 6);
            g.fillArc(35, -60, 120, 120, 240, 60);
            g.setClip(0, height - 6, width, 6);
            g.fillArc(35, 147, 120, 120, 60, 60);
            g.setClip(0, 0, 6, height);
            g.fillArc(-60, 44, 120, 120, 330, 60);
            g.setClip(width - 5, 0, 6, height);
            g.fillArc(115, 44, 120, 120, 150, 60);
            if (animStep > 6) {
                animStep = 0;
            }
        }
    }

    /**
     * Draws every wrapped line with 2 pixels extra spacing, lifted by scrollY; at scrollY 64 the
     * first line is at y = height, just off screen, and each tick raises it 3 pixels.
     */
    private void drawTextBody(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFF200);

        for (int i = 0; i < lineOffsets.length && i < lineCount; i++) {
            try {
                g.drawString(
                        textBuffer.toString().substring(
                                lineOffsets[i] & 0xFFFF,
                                (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF),
                        12,
                        -1 * scrollY + height + 64 + i * (font.getHeight() + 2),
                        Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Help page: a grey title bar with a title shadowed by 1 pixel, a white footer, and a
     * scrolling body with a striped scroll bar.
     */
    private void drawHelp(Graphics g) {
        g.setClip(0, 0, width, height);
        int textHeight = font.getHeight();

        g.setColor(0xD6D3D6);
        g.fillRect(0, 0, width, 20);
        g.setColor(0);
        g.drawString("用户指南", width / 2 + 1, 11 - textHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff);
        g.drawString("用户指南", width / 2, 10 - textHeight / 2, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        g.fillRect(0, height - 20, width, 20);
        g.setColor(0);
        g.drawString("返回", width - 4, height - (20 - textHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);

        g.setColor(0xEFEBEF);
        g.fillRect(0, 20, width, height - 40);
        g.setColor(0);

        int visibleLines = (height - 40) / font.getHeight();
        // Shows one line fewer than fit, starting at selectedIndex.
        for (int i = selectedIndex; i < selectedIndex + visibleLines - 1 && i < lineCount; i++) {
            try {
                g.drawString(textBuffer.toString().substring(
                        lineOffsets[i] & 0xFFFF,
                        (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF),
                        0,
                        (i - selectedIndex) * font.getHeight() + 20,
                        Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int scrollBarWidth = width / 20;
        g.setColor(0);
        g.fillRect(width - width / 20, 20, scrollBarWidth, height - 40);
        g.setColor(0xFF6500);
        for (int y = 20; y < height - 20; y += 2) {
            g.drawLine(width - scrollBarWidth, y, width, y);
        }

        g.setColor(0xff0000);
        visibleLines = lineCount - (height - 40) / font.getHeight();
        if (visibleLines > 0) {
            // The 30-pixel thumb travels height - 70 pixels: at selectedIndex 0 its top is at 20,
            // and at the last top line it ends at height - 20.
            g.fillRect(width - scrollBarWidth, 20 + (height - 40 - 30) * selectedIndex / visibleLines, scrollBarWidth, 30);
        }
    }

    /**
     * Lists the four destinations, greyed when they fail the same tests onKey applies, boxes the
     * selected one and shows its description below the line at y 114.
     */
    private void drawTravel(Graphics g) {
        drawFrame(g, 1, 1, 174, 189, 2, 3);

        int offsetX = 21;
        int offsetY = 15;
        int selectedX = 22;
        int selectedY = 39;

        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("需要金钱 : " + game.level * 10, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 4; i++) {
            g.setClip(0, 0, width, height);
            if ((BattleMap.destinations[i] & 0xFFFF) != 0 && BattleMap.destinations[i] >> 16 != BattleUnit.stage.mapId && game.gold >= game.level * 10) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x818181);
            }
            g.drawString(BattleMap.mapNames[BattleMap.destinations[i] >> 16], selectedX, selectedY + i * 18 + 2, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xffff00);
        // Rows are 18 pixels apart, matching the names above.
        g.drawRect(selectedX - 4, selectedY - 2 + 18 * Math.abs(selectedIndex), width - selectedX - 11, 18);
        g.setColor(0xff00);
        g.drawLine(8, 114, width - 8, 114);
        drawText(g, 10, 116);

        int infoX = 4;
        int infoY = 94;
        // The 确定 label shows for unlocked destinations other than the current map without checking
        // gold, while the name colours above also check gold.
        if ((BattleMap.destinations[selectedIndex] & 0xFFFF) != 0 && BattleMap.destinations[selectedIndex] >> 16 != BattleUnit.stage.mapId) {
            g.drawString("确定", infoX, height - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Paints the 50-pixel box at the bottom: up to three lines from selectedIndex, vertically
     * centred, a blinking green half-disc at the bottom right, and the speaker image in a 22-pixel
     * strip on the left.
     */
    private void drawDialogBox(Graphics g) {
        int boxHeight = 50;

        g.setClip(0, height - boxHeight, width, boxHeight);
        g.setColor(0x1A1364);
        g.fillRect(0, height - boxHeight, width, boxHeight);
        g.setColor(0xffff00);
        g.drawRect(0, height - boxHeight, width - 1, boxHeight - 1);

        try {
            int visibleStartX = 26;
            int visibleStartY = height - boxHeight;

            g.setColor(0xffffff);
            // Stops at lastIndex, the line count, so the last page may show fewer than three
            // lines.
            for (int i = 0; i < 3 && selectedIndex + i < lastIndex; i++) {
                g.drawString(
                        textBuffer.toString().substring(
                                lineOffsets[selectedIndex + i] & 0xFFFF,
                                (lineOffsets[selectedIndex + i] >> 16) + lineOffsets[selectedIndex + i] & 0xFFFF),
                        visibleStartX,
                        visibleStartY + (boxHeight - 3 * font.getHeight() + 2) / 2 + i * (font.getHeight() + 1),
                        Graphics.TOP | Graphics.LEFT);
            }

            // Frame counter shared in meaning with the map: the mark shows on counts 5 to 11 of
            // each 11-frame cycle.
            animStep++;
            if (animStep >= 5) {
                g.setColor(0xff00);
                g.fillArc(width - 12, height - 8, 7, 6, -360, -180);
                if (animStep > 10) {
                    animStep = 0;
                }
            }

            g.setClip(1, height - boxHeight - 1, 22, boxHeight - 2);
            // The speaker image is centred on the box.
            g.drawImage((Image) speaker, -selectedColumn, height - boxHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item screens: owned count and gold at the top, a comparison arrow for gear, three list rows
     * with prices in the shop, the selection box, scroll bar, column marker, description and
     * soft-key labels.
     */
    private void drawItems(Graphics g) {
        drawFrame(g, 1, 1, 174, 189, 2, 3);
        int startX = 23;
        int startY = 13;

        g.setClip(startX, startY, 17, 17);
        // Cells 6 and 7 of the sprite sheet are the count and gold icons.
        g.drawImage(spriteSheet, startX - 102, startY, Graphics.TOP | Graphics.LEFT);
        g.setClip(startX + 45, startY, 17, 17);
        g.drawImage(spriteSheet, startX + 45 - 119, startY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);

        int quantity = 0;
        // In 买 this finds how many of the catalogue item are already owned; no match leaves 0.
        for (int i = 0; i < game.inventory.length; i++) {
            if (itemList[selectedIndex] >> 16 == game.inventory[i] >> 16) {
                quantity = game.inventory[i] & 0xFFFF;
            }
        }

        g.drawString("" + quantity, startX + 22, startY + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + game.gold, startX + 67, startY + 4, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 2; i++) {
            // Weapons (201–399) compare against equippedItems[0] and armour (401–599) against [1].
            // Arrow cell 8 shows when the selected id is higher or nothing is equipped, 9 when it
            // is lower, 10 when equal.
            if (itemList[selectedIndex] >> 16 > (i + 1) * 200 && itemList[selectedIndex] >> 16 < (i + 2) * 200) {
                int arrowType = 10;
                if (game.equippedItems[i] != 0) {
                    if (game.equippedItems[i] >> 16 > itemList[selectedIndex] >> 16) {
                        arrowType = 9;
                    } else if (game.equippedItems[i] >> 16 < itemList[selectedIndex] >> 16) {
                        arrowType = 8;
                    }
                } else {
                    arrowType = 8;
                }
                g.setColor(0);
                g.setClip(startX + 120, startY, 17, 17);
                g.fillRect(startX + 120, startY, 17, 17);
                g.drawImage(spriteSheet, startX + 120 - arrowType * 17, startY, Graphics.TOP | Graphics.LEFT);
            }
        }

        int listX = 20;
        int listY = 35;

        for (int i = 0; i < 3; i++) {
            // Rows are 25 pixels apart (24 plus a 1-pixel gap); the icon cell is the item type, id
            // / 200.
            if (itemList[i + scrollTop] != 0) {
                int itemType = (itemList[i + scrollTop] >> 16) / 200;
                g.setClip(listX, listY + i * 24 + i, 24, 24);
                g.drawImage(slotImage, listX - itemType * 24, listY + i * 24 + i, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, width, height);
                g.setColor(0xffffff);
                g.drawString(game.skills[0].getItemName(itemList[i + scrollTop] >> 16), listX + 30, listY + 3 + i * 24 + i, Graphics.TOP | Graphics.LEFT);

                String priceText = "";
                if (mode.equals("卖")) {
                    priceText = game.skills[0].getSellPrice(itemList[i + scrollTop] >> 16) + "$";
                } else if (mode.equals("买")) {
                    priceText = game.skills[0].getPrice(itemList[i + scrollTop] >> 16) + "$";
                }
                g.drawString(priceText, width - 35, listY + 3 + i * 24 + i, Graphics.TOP | Graphics.RIGHT);
            }
        }

        int selectedX = 20;
        int selectedY = 35;
        g.setColor(0xffff00);
        // d + 24 × |d| is 25d for the non-negative row offset d, so the box lands on the row drawn
        // above: offset 2 puts it at 34 + 50 = 84.
        g.drawRect(selectedX - 1, selectedY - 1 + (selectedIndex - scrollTop) + 24 * Math.abs(selectedIndex - scrollTop), width - selectedX - 31, 24);

        drawScrollBar(g, 152, 33);
        g.setColor(0xff00);
        g.drawLine(8, 116, width - 8, 116);
        // Marks column 0 or 1 at x 1 or 76, above the bottom labels.
        g.drawRect(1 + selectedColumn * 75, height - 18, 27, 17);

        int textX = 10;
        int textY = 120;
        // The description is hidden while a result message occupies the same area.
        if (itemList[selectedIndex] != 0 && resultCode == -1) {
            drawText(g, textX, textY);
        }

        g.setColor(0xffff00);
        if (mode.equals("物品")) {
            // Consumables (ids up to 200) and ids above 600 get the 装配 label, gear gets 装备.
            if (itemList[selectedIndex] == 0 || itemList[selectedIndex] >> 16 <= 200 || itemList[selectedIndex] >> 16 > 600) {
                g.drawString("装配", 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawString("装备", 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawString("丢弃", width / 2 - 12, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            // Shop screens label the confirm key with the mode name itself.
            g.drawString(mode, 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Skill screens: in 技能 the hotbar with a blinking cursor on the chosen slot, in 学习 the level
     * and gold needed for the selected skill, then three list rows, the selection box, scroll bar,
     * label and description.
     */
    private void drawSkills(Graphics g) {
        drawFrame(g, 1, 1, 174, 189, 2, 3);
        int startX = 13;
        int startY = 13;

        g.setClip(0, 0, width, height);

        if (mode.equals("技能")) {
            // skillImage serves as the digit strip here.
            drawHotbar(g, startX, startY, game, slotImage, skillImage, spriteSheet, false);
            g.setColor(0xFEFFBB);
            if (blinkState == 1) {
                g.drawRect(startX + selectedColumn * 24 + selectedColumn - 1, startY - 1, 24, 24);
                g.drawRect(startX + selectedColumn * 24 + selectedColumn, startY, 23, 23);
            }
        } else if (mode.equals("学习")) {
            g.setColor(0xffff00);
            // Skills at maxLevel show a notice instead of requirements.
            if (game.skills[selectedIndex].level < game.skills[selectedIndex].maxLevel) {
                g.drawString("需要等级 : " + game.skills[selectedIndex].getRequirement(), startX + 2, startY, Graphics.TOP | Graphics.LEFT);
                g.drawString("需要金钱 : " + game.skills[selectedIndex].getCost(), startX + 2, startY + 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(game.gold + "", startX + 102, startY, Graphics.TOP | Graphics.LEFT);
                g.setClip(startX + 85, startY - 4, 17, 17);
                g.drawImage(spriteSheet, startX + 85 - 119, startY - 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, width, height);
            } else {
                g.drawString("技能无法再提升！", startX + 2, startY, Graphics.TOP | Graphics.LEFT);
            }
        }

        int listX = 13;
        int listY = 44;

        for (int i = 0; i < 3; i++) {
            // Skill icons start at cell 4 of slotImage, as in drawHotbar.
            int iconIndex = scrollTop + 4 + i;
            g.setClip(listX, listY + i * 24 + i, 24, 24);
            g.drawImage(slotImage, listX - iconIndex * 24, listY + i * 24 + i, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, width, height);

            // Names are white when learned (技能) or affordable by level and gold (学习), grey
            // otherwise.
            if (mode.equals("技能")) {
                if (game.skills[scrollTop + i].level != 0) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0x818181);
                }
            } else if (mode.equals("学习")) {
                if (game.level >= game.skills[scrollTop + i].getRequirement() && game.gold >= game.skills[scrollTop + i].getCost()) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0x818181);
                }
            }
            g.drawString(game.skills[scrollTop + i].getName() + "  等级:" + game.skills[scrollTop + i].level, listX + 33, listY + i * 24 + 6 + i, Graphics.TOP | Graphics.LEFT);
        }

        int selectedX = 13;
        int selectedY = 44;
        g.setColor(0xffff00);
        g.drawRect(selectedX - 1, selectedY - 1 + (selectedIndex - scrollTop) + 24 * Math.abs(selectedIndex - scrollTop), width - selectedX - 25, 24);

        drawScrollBar(g, 160, 45);
        g.drawLine(7, 124, width - 8, 124);

        int infoX = 4;
        if (mode.equals("学习")) {
            // The 学习 label appears only when the selected skill is affordable by level and gold.
            if (game.level >= game.skills[selectedIndex].getRequirement() && game.gold >= game.skills[selectedIndex].getCost()) {
                g.drawString("学习", infoX, height - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            g.drawString("确定", infoX, height - 4, Graphics.BOTTOM | Graphics.LEFT);
        }

        int textX = 15;
        int textY = 128;
        if (resultCode == -1) {
            drawText(g, textX, textY);
        }
    }

    /**
     * Draws the first four wrapped lines, one font height apart; longer descriptions are cut off.
     */
    private void drawText(Graphics g, int x, int y) {
        g.setColor(0xffffff);
        for (int i = 0; i < 4 && i < lineCount; i++) {
            try {
                g.drawString(
                        textBuffer.toString().substring(
                                lineOffsets[i] & 0xFFFF,
                                (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF),
                        x,
                        i * font.getHeight() + y,
                        Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void drawStatus(Graphics g) {
        drawFrame(g, 1, 4, 174, 73, 2, 1);
        drawFrame(g, 1, 84, 174, 105, 2, 1);

        int portraitX = 21;
        int portraitY = 15;

        g.setColor(0xFEFFBB);
        // Light top-left and dark bottom-right lines give the portrait box its bevel.
        g.drawLine(portraitX, portraitY, portraitX + 39, portraitY);
        g.drawLine(portraitX, portraitY, portraitX, portraitY + 52);
        g.setColor(0xFFAE00);
        g.drawLine(portraitX + 39, portraitY, portraitX + 39, portraitY + 53);
        g.drawLine(portraitX, portraitY + 52, portraitX + 39, portraitY + 52);

        g.setColor(0);
        g.drawLine(portraitX + 1, portraitY + 1, portraitX + 1 + 37, portraitY + 1);
        g.drawLine(portraitX + 1, portraitY + 1, portraitX + 1, portraitY + 1 + 48);
        g.setColor(0x522600);
        g.drawLine(portraitX + 1 + 39, portraitY + 1, portraitX + 1 + 39, portraitY + 1 + 50);
        g.drawLine(portraitX + 1, portraitY + 1 + 50, portraitX + 1 + 39, portraitY + 1 + 50);
        g.setColor(0x9A6600);
        g.drawRect(portraitX + 1 + 1, portraitY + 1 + 1, 35, 48);
        g.setColor(0xFFF200);
        g.fillRect(portraitX + 1 + 2, portraitY + 1 + 2, 34, 47);

        g.setClip(portraitX + 1 + 8, portraitY + 1 + 14, 24, 28);
        g.drawImage(portrait, portraitX + 1 + 8, portraitY + 1 + 14, Graphics.TOP | Graphics.LEFT);

        int equipX = 64;
        int equipY = 15;
        int equipGap = 29;

        g.setClip(equipX, equipY, 24, 24);
        g.drawImage(slotImage, equipX - 24, equipY, Graphics.TOP | Graphics.LEFT);
        g.setClip(equipX, equipY + equipGap, 24, 24);
        g.drawImage(slotImage, equipX - 24 * 2, equipY + equipGap, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);

        // Names come from the high half of each equipped entry.
        if (game.equippedItems[0] != 0) {
            g.drawString(game.skills[0].getItemName(game.equippedItems[0] >> 16), equipX + 28, equipY + 5, Graphics.TOP | Graphics.LEFT);
        }
        if (game.equippedItems[1] != 0) {
            g.drawString(game.skills[0].getItemName(game.equippedItems[1] >> 16), equipX + 28, equipY + 35, Graphics.TOP | Graphics.LEFT);
        }

        int statX = 25;
        int statY = 92;
        int statGap = 15;

        g.setColor(0xff00);
        g.drawString("等级 : " + game.level, statX, statY, Graphics.TOP | Graphics.LEFT);
        g.drawString("生命 : " + game.hp + "/" + game.getMaxHp(), statX, statY + statGap, Graphics.TOP | Graphics.LEFT);
        g.drawString("经验 : " + game.experience + " / " + game.getExpToNextLevel(), statX, statY + statGap * 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("攻击 : " + game.getMinAttack() + " - " + game.getMaxAttack(), statX, statY + statGap * 3, Graphics.TOP | Graphics.LEFT);
        g.drawString("防御 : " + game.getDefense(), statX, statY + statGap * 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("金钱 : " + game.gold, statX, statY + statGap * 5, Graphics.TOP | Graphics.LEFT);
    }
}
