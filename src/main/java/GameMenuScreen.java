/*
 * Loads the interface images once and supplies shared drawing helpers: text, image-strip numbers,
 * framed panels, bars and soft-key labels. The pause menu, confirm boxes, save list, volume and
 * help screens here use them, and other screens reuse them too. The role menu and the
 * script-opened menu share one static state: mode, cursor, listScroll, mainTab and tabCount.
 * setMode sets that state up and handleKeys changes it. paint or paintScreen draws it each frame
 * through drawMenu, and handleInput or handleActiveInput run the same key handling, clearing
 * roleMenuOpen or active when it reports a close. Meridian levels and cultivation are statics that
 * ImageUtil saves in and restores from save record 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面图片、界面绘制工具，以及它画出并驱动的菜单：
 * 中断菜单、确认框、读取列表、音量、帮助/关于、角色菜单（右软键）和剧情打开的菜单（模式20/30）。
 */
public final class GameMenuScreen {
    /**
     * Created lazily by getInstance; the menu state is static, so the instance mainly carries the
     * non-static draw methods.
     */
    private static GameMenuScreen instance = null;

    // 角色菜单打开中（右软键）
    public static boolean roleMenuOpen = false;
    // 剧情命令打开的菜单（模式20/30）打开中
    public static boolean active = false;
    /**
     * drawMenu lays out one tab per count and handleKeys wraps mainTab within it; setMode
     * refreshes it from players.length.
     */
    public static int tabCount = 0; // 角色菜单的页签数 = 队伍人数
    /**
     * Indexes GameCanvas.players directly in drawMenu and useItem, so it has to stay below
     * players.length; setMode does not reset it.
     */
    public static int mainTab = 0; // 当前页签（队员）
    /**
     * Only the value 20 changes behaviour here: drawMenu and handleKeys treat every other value as
     * the bag list.
     */
    private static byte mode = 99; // 99 角色菜单，20 经脉，30 物品
    /**
     * Row in the meridian list or index into DataTables.bagSlots; it wraps in handleKeys and drops
     * back to 0 after an item is used.
     */
    private static int cursor = 0; // 菜单内的光标
    /**
     * Kept by handleKeys so that cursor lies in [listScroll, listScroll + BAG_ROWS).
     */
    private static int listScroll = 0; // 物品列表第一行

    public static int saveListRow = 0; // 读取列表：光标在三行窗口中的行（0..2）
    /**
     * drawArchiveSlots draws slots scrollOffset to scrollOffset + 2 and indexes saveNames with
     * them, so it can go no higher than saveNames.length - 3.
     */
    public static short scrollOffset = 0; // 读取列表：窗口的第一个存档
    public int lastSaveSlot = 4; // 最大的存档序号（共5个）
    public int pageSize = 7; // 战斗物品列表可见行数（= BattleScreen.visibleRows）
    public static int visibleItemCount = 12; // 帮助/关于面板可见行数
    /**
     * Used for highlight-bar heights (rowHeight + 2 or + 4), not for row spacing, which is LINE.
     */
    public static int rowHeight = 16; // 字高
    /**
     * Highlight bars behind tab names are charWidth * 4 wide and start charWidth * 2 left of the
     * tab centre, so they cover a name of up to four glyphs.
     */
    public static int charWidth = 12; // 汉字宽
    public static int blinkPeriod = 3; // 闪烁每相帧数

    // 经脉等级 [角色stateId][类别0..2]，及用来提升经脉的修为（战斗胜利所得）
    public static byte[][] upgradeLevels = new byte[8][3];
    /**
     * raiseMeridian spends it and addCultivation raises it; it is saved and restored with
     * upgradeLevels in ImageUtil's settings record.
     */
    public static int cultivation = 0;

    /**
     * Counts down once per drawConfirm call, and 1 means fully open; resetConfirmPop sets 4, which
     * gives three growing frames.
     */
    private static int popPhase = 1; // 确认框弹出动画

    /**
     * Order matters: drawPauseMenu greys indexes 1 and 2 as the save and load rows, and the box
     * height is derived from the length.
     */
    private static final String[] PAUSE_ITEMS = { "返回", "保存", "读取", "音量", "帮助", "回主菜单" };
    private static final String[] HELP_TABS = { "背景", "玩法", "按键" };
    private static final String[] MERIDIANS = { "攻击经脉", "生命经脉", "防御经脉" };
    /**
     * Two pixels more than rowHeight, so highlight bars of rowHeight + 2 drawn at rowY - 1 touch
     * the next row's bar without overlapping.
     */
    private static final int LINE = 18; // 菜单行距
    /**
     * Also the scroll window handleKeys keeps in both modes; the item description sits BAG_ROWS
     * rows below the list top.
     */
    private static final int BAG_ROWS = 5; // 角色菜单物品列表可见行数

    /**
     * init fills every image field; a file that fails to load leaves its field null, because
     * ImageUtil.loadImage returns null after an IOException.
     */
    public static Image zuoruanjian, youruanjian, roleYinYing, roleBiao;
    public static Image map06, map07, map08, map09, worldMap02;
    public static Image ljNum, hitNum, healDigits, ljXnum, xzhan;
    public static Image headerImage, panelCorner, cornerImage, panelImage2;
    public static Image barFrame, barFill, barImage2, smallDigits, levelDigits, skillKeyDigits;
    public static Image statusPanel, energyIcon, skillSlotFrame, skillSlotLit;
    public static Image gaugeTile, leadMarker, memberMarker, arrowImage, tabArrow;
    public static Image portrait0, portrait2, portrait6, portrait7;
    public static Image head0, head2, head6, head7;
    public static Image figure0, figure2, figure6, figure7;
    public static Image valueLabel, goldLabel, expLabel, itemsLabel, powerLabel, moneyLabel, dropMoneyLabel;
    public static Image victoryTitle, defeatTitle, levelUpTitle, ultimateTitle, timerIcon;

    /**
     * The first call creates the instance; later calls return the same object.
     */
    public static GameMenuScreen getInstance() {
        if (instance == null) {
            instance = new GameMenuScreen();
        }
        return instance;
    }

    /**
     * Maps a short name to /ui/<name>.gxz; ImageUtil caches by that full path, so repeated init
     * calls reuse images already loaded.
     */
    private static Image ui(String name) {
        return ImageUtil.loadImage("/ui/" + name + ".gxz");
    }

    // 载入界面图片
    public static void init() {
        // The draw helpers below dereference these images (cornerImage, panelCorner, statusPanel
        // and others), so init has to run before any of them.
        zuoruanjian = ui("zuoruanjian");
        youruanjian = ui("youruanjian");
        roleYinYing = ui("roleYinYing");
        roleBiao = ui("roleBiao");
        map06 = ui("map06");
        map07 = ui("map07");
        map08 = ui("map08");
        map09 = ui("map09");
        worldMap02 = ui("worldMap02");
        ljNum = ui("ljNum");
        hitNum = ui("hitNum");
        healDigits = ui("healDigits");
        ljXnum = ui("ljXnum");
        xzhan = ui("xzhan");
        headerImage = ui("headerImage");
        panelCorner = ui("panelCorner");
        cornerImage = ui("cornerImage");
        panelImage2 = ui("panelImage2");
        barFrame = ui("barFrame");
        barFill = ui("barFill");
        barImage2 = ui("barImage2");
        smallDigits = ui("smallDigits");
        levelDigits = ui("levelDigits");
        skillKeyDigits = ui("skillKeyDigits");
        statusPanel = ui("statusPanel");
        energyIcon = ui("energyIcon");
        skillSlotFrame = ui("skillSlotFrame");
        skillSlotLit = ui("skillSlotLit");
        gaugeTile = ui("gaugeTile");
        leadMarker = ui("leadMarker");
        memberMarker = ui("memberMarker");
        arrowImage = ui("arrowImage");
        tabArrow = ui("tabArrow");
        portrait0 = ui("portrait0");
        portrait2 = ui("portrait2");
        portrait6 = ui("portrait6");
        portrait7 = ui("portrait7");
        head0 = ui("head0");
        head2 = ui("head2");
        head6 = ui("head6");
        head7 = ui("head7");
        figure0 = ui("figure0");
        figure2 = ui("figure2");
        figure6 = ui("figure6");
        figure7 = ui("figure7");
        valueLabel = ui("valueLabel");
        goldLabel = ui("goldLabel");
        expLabel = ui("expLabel");
        itemsLabel = ui("itemsLabel");
        powerLabel = ui("powerLabel");
        moneyLabel = ui("moneyLabel");
        dropMoneyLabel = ui("dropMoneyLabel");
        victoryTitle = ui("victoryTitle");
        defeatTitle = ui("defeatTitle");
        levelUpTitle = ui("levelUpTitle");
        ultimateTitle = ui("ultimateTitle");
        timerIcon = ui("timerIcon");
        // Both menus start closed after the images are (re)loaded.
        roleMenuOpen = false;
        active = false;
    }

    // 确认框（保存、回主菜单）打开前：重新弹出
    public static void resetConfirmPop() {
        // Value 4 makes drawConfirm divide the box width by 3, then 2, then 1 on its next three
        // draws.
        popPhase = 4;
    }

    // 99 角色菜单，20 经脉，30 物品；剧情打开的菜单没有调用者给的页签数
    public static void setMode(byte m) {
        // cursor and listScroll return to the top so an index from the previous list cannot point
        // past the new one; mainTab is left as it was.
        mode = m;
        cursor = 0;
        listScroll = 0;
        // Tabs always follow the current party size, whatever opened the menu.
        tabCount = GameCanvas.players.length;
    }

    // ---------------------------------------------------------------- 文字、数字

    // 用 FontRenderer 和 GameCanvas 启动时载入的 /ui/Font12.dat 画字（否则没有谁读这个字库）：调用者按12像素一字排版
    // （TileMap 标签宽 length*textSize(12)，BattleScreen 页签高亮宽 charWidth*5 以12居中），行距16（line<<4）即字模高。
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        // One colour is passed for both FontRenderer colours and font 0 is used; anchor goes to
        // drawString unchanged.
        FontRenderer.setColors(color, color);
        FontRenderer.drawString(g, 0, s, x, y, anchor);
    }

    // 数字图片条（cells 格等宽）画数字，x 为右边缘
    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int cells) {
        // Decimal shortcut for the radix version below.
        drawNumber(g, strip, value, x, y, 10, cells);
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int radix, int cells) {
        // Each digit cell is the strip width divided by cells: a 100-pixel strip with 10 cells
        // gives w = 10.
        int w = strip.getWidth() / cells;
        // do-while draws at least one cell, so 0 shows as one 0 digit. Digits go right to left:
        // 205 with x = 100 puts 5 at 90, 0 at 80 and 2 at 70.
        do {
            x -= w;
            // value % radix picks the cell, so cell k of the strip has to hold digit k, and radix
            // must not exceed cells.
            ImageUtil.drawRegion(g, strip, value % radix * w, 0, w, strip.getHeight(), x, y, 0);
            value /= radix;
        } while (value > 0);
    }

    // 连击数：x 为左边缘，各位数字上下跳动
    public static void drawBouncingNumber(Graphics g, Image strip, int value, int x, int y, int radix, int cells) {
        // Digits are counted first because the number is laid out left to right from x: 123 in
        // radix 10 gives 3 digits.
        int w = strip.getWidth() / cells;
        int digits = 1;
        for (int v = value / radix; v > 0; v /= radix) {
            digits++;
        }
        // The least significant digit goes into the rightmost slot first: 123 puts 3 at x + 2w, 2
        // at x + w and 1 at x.
        for (int i = digits - 1; i >= 0; i--) {
            // The parity of frameCounter + i lifts every other digit by 2 pixels, and the lifted
            // set swaps each frame, so neighbouring digits alternate up and down.
            int dy = (GameCanvas.frameCounter + i) % 2 == 0 ? -2 : 0;
            ImageUtil.drawRegion(g, strip, value % radix * w, 0, w, strip.getHeight(), x + i * w, y + dy, 0);
            value /= radix;
        }
    }

    // ---------------------------------------------------------------- 面板

    private static void panel(Graphics g, int x, int y, int w, int h, int fill, int line) {
        // Fills the whole rectangle, then outlines it one pixel in: drawRect with w - 3 covers w -
        // 2 pixels, from x + 1 to x + w - 2.
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(line);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * One corner image serves all four corners by rotation. Offsets use the unrotated width and
     * height, so the rotated copies meet the edges exactly only when the image is square.
     */
    private static void corners(Graphics g, Image c, int x, int y, int w, int h) {
        g.drawImage(c, x, y, 0);
        ImageUtil.drawWithMode(g, c, x + w - c.getWidth(), y, 0, ImageUtil.ROT90);
        ImageUtil.drawWithMode(g, c, x, y + h - c.getHeight(), 0, ImageUtil.ROT270);
        ImageUtil.drawWithMode(g, c, x + w - c.getWidth(), y + h - c.getHeight(), 0, ImageUtil.ROT180);
    }

    // 浅色窗口，黑字
    public static void drawWindow(Graphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 0xf0e0b0, 0x996633);
    }

    // 页签栏底
    public static void drawAltWindow(Graphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 0x3a2a1a, 0xcc9933);
    }

    public static void drawDarkPanel(Graphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 0x201810, 0x996633);
    }

    // 对话框上方的说话人名牌，黑字
    public static void drawBluePanel(Graphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 0x99ccff, 0x336699);
    }

    // 对话框、弹出框
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 0x000000, 0x996633);
        // The rotated panelCorner pieces go over the black panel's four corners.
        corners(g, panelCorner, x, y, w, h);
    }

    // 选中行的高亮条
    public static void drawHighlightBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x996633);
        g.fillRect(x, y, w, h);
    }

    // 面板；highlighted 为闪烁的目标框
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        // The highlighted form draws only two yellow outlines and returns without filling, so it
        // is drawn over a normal box, as drawSaveSlot does.
        if (highlighted) {
            g.setColor(0xffff00);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            return;
        }
        panel(g, x, y, w, h, 0x3a2a1a, 0x996633);
        // Several layouts offset their text by cornerImage's width or height so it clears these
        // corner pieces.
        corners(g, cornerImage, x, y, w, h);
    }

    // 对话框底边左右两端的装饰
    public static void drawOrnamentLeft(Graphics g, int x, int y) {
        g.drawImage(panelImage2, x, y, 0);
    }

    public static void drawOrnamentRight(Graphics g, int x, int y) {
        // The same image mirrored, so both ends match.
        ImageUtil.drawWithMode(g, panelImage2, x, y, 0, ImageUtil.MIRROR);
    }

    // 标题后面从 x 滑到屏幕右边的横条
    public static void drawTitleStripe(Graphics g, int y, int x) {
        g.setColor(0x662200);
        // A fixed 20-pixel band from x to the screen's right edge.
        g.fillRect(x, y, GameCanvas.screenWidth - x, 20);
    }

    // 列表面板和滚动条（maxScroll<=0 时没有滚动条）
    public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int maxScroll, int scroll) {
        // The box is drawn every time; the track sits 5 pixels inside the right corner piece and
        // spans the height between the top and bottom corner images.
        drawBox(g, x, y, w, h, false);
        if (maxScroll > 0) {
            int barX = x + w - cornerImage.getWidth() - 5;
            int barY = y + cornerImage.getHeight();
            int barH = h - (cornerImage.getHeight() << 1);
            // The thumb is one (maxScroll + 1)-th of the track: an 80-pixel track with maxScroll 3
            // gives a 20-pixel thumb.
            int thumbH = barH / (maxScroll + 1);
            g.setColor(0x201810);
            g.fillRect(barX, barY, 4, barH);
            g.setColor(0xcc9933);
            // The thumb runs from the top at scroll 0 to the bottom at scroll == maxScroll: with
            // track 80 and thumb 20, scroll 3 of 3 puts it 60 pixels down.
            g.fillRect(barX, barY + (barH - thumbH) * scroll / maxScroll, 4, thumbH);
        }
    }

    public static boolean isBlinkOn(int period, int phases) {
        // True for the first period frames of each period * phases cycle: period 3 with 2 phases
        // is on for frames 0-2, off for 3-5 and on again at 6.
        return GameCanvas.frameCounter / period % phases == 0;
    }

    // ---------------------------------------------------------------- 条

    public static void drawTimerBar(Graphics g, int x, int y, int w, int value, boolean framed, int max) {
        // The fill is proportional and capped at w, so a value above max still draws a full bar;
        // max is the divisor and has to be non-zero. Value 30 of max 60 with w 40 fills 20 pixels.
        int fill = value * w / max;
        if (fill > w) {
            fill = w;
        }
        g.setColor(0x333333);
        g.fillRect(x, y, w, 5);
        g.setColor(0xffcc00);
        g.fillRect(x, y, fill, 5);
        if (framed) {
            g.setColor(0xffffff);
            // The white outline lies one pixel outside the 5-pixel bar.
            g.drawRect(x - 1, y - 1, w + 1, 6);
        }
    }

    // 怒气条；到 full 时变色闪烁
    public static void drawProgressBar(Graphics g, int x, int y, int w, int full, int value, int max) {
        // Same proportional fill as drawTimerBar, but 6 pixels tall and always outlined.
        int fill = value * w / max;
        if (fill > w) {
            fill = w;
        }
        g.setColor(0x333333);
        g.fillRect(x, y, w, 6);
        // At or above full, the fill switches between yellow and red-orange on alternate frames;
        // below full it stays red-orange.
        g.setColor(value >= full && GameCanvas.frameCounter % 2 == 0 ? 0xffff00 : 0xff3300);
        g.fillRect(x, y, fill, 6);
        g.setColor(0xffffff);
        g.drawRect(x - 1, y - 1, w + 1, 7);
    }

    // 战斗中队员的状态面板：生命条（x+20 起 38 像素）和真气条
    public static void drawStatusBars(Graphics g, int x, int y, int unusedA, int unusedB, int hpPct, int spPct) {
        // Only spPct is capped at 100.
        if (spPct > 100) {
            spPct = 100;
        }
        g.drawImage(statusPanel, x, y, 0);
        g.setColor(0x33cc33);
        // Both bars are 38 pixels long at 100 percent: hpPct 50 gives 38 * 50 / 100 = 19 pixels.
        g.fillRect(x + 20, y + 3, 38 * hpPct / 100, 3);
        g.setColor(0x3399ff);
        g.fillRect(x + 20, y + 9, 38 * spPct / 100, 3);
    }

    // 软键提示：左“使用”，右“返回”
    public static void drawButtons(Graphics g, boolean left) {
        // Draws one label per call, so a screen that shows both labels calls this twice, once with
        // each value.
        if (left) {
            drawText(g, "使用", 4, GameCanvas.screenHeight - 18, Graphics.TOP | Graphics.LEFT, 0xffffff);
        } else {
            drawText(g, "返回", GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 18, Graphics.TOP | Graphics.RIGHT, 0xffffff);
        }
    }

    // ---------------------------------------------------------------- 队员

    private static Fighter2 findMember(int memberId) {
        // Scans the whole party and keeps the last member whose stateId matches; it returns null
        // when none does.
        Fighter2 member = null;
        for (int i = 0; i < GameCanvas.players.length; i++) {
            if (GameCanvas.players[i].stateId == memberId) {
                member = GameCanvas.players[i];
            }
        }
        return member;
    }

    /**
     * Turns a party slot into the stateId that the lookups here take.
     */
    public static int getMemberId(int slot) {
        return GameCanvas.players[slot].stateId;
    }

    // 等级
    public static int getMemberLevel(int memberId) {
        return findMember(memberId).level;
    }

    public static int getMemberHp(int memberId) {
        // hp clamped to 0..calcMaxHp for display; the member itself is not changed.
        Fighter2 member = findMember(memberId);
        int hp = member.hp;
        if (hp < 0) {
            hp = 0;
        }
        if (hp > member.calcMaxHp()) {
            hp = member.calcMaxHp();
        }
        return hp;
    }

    public static int getMemberMaxHp(int memberId) {
        return findMember(memberId).calcMaxHp();
    }

    // 加生命（药品），限于 0..最大生命
    public static void addMemberHp(int memberId, short amount) {
        // amount may be negative; the result is clamped like getMemberHp but written back: hp 90,
        // max 100 and amount 30 end at 100.
        Fighter2 member = findMember(memberId);
        member.hp += amount;
        if (member.hp < 0) {
            member.hp = 0;
        }
        if (member.hp >= member.calcMaxHp()) {
            member.hp = member.calcMaxHp();
        }
    }

    public static int getUpgradeLevel(int stateId, int category) {
        // stateId selects one of the 8 rows of upgradeLevels and category one of its 3 columns.
        return upgradeLevels[stateId][category];
    }

    public static void addCultivation(int n) {
        cultivation += n;
    }

    private static String memberName(int stateId) {
        // stateIds 2 and 4 share a name and memberFigure's image; any id not listed gives an empty
        // name.
        switch (stateId) {
        case 0:
            return "石破天";
        case 2:
        case 4:
            return "丁当";
        case 6:
            return "丁不四";
        case 7:
            return "白自在";
        default:
            return "";
        }
    }

    private static Image memberFigure(int stateId) {
        // The default covers stateId 7 and any id not listed, so an unknown member still draws an
        // image.
        switch (stateId) {
        case 0:
            return figure0;
        case 2:
        case 4:
            return figure2;
        case 6:
            return figure6;
        default:
            return figure7;
        }
    }

    // ---------------------------------------------------------------- 中断菜单、确认框、存档、音量、帮助

    // 中断菜单：返回/保存/读取/音量/帮助/回主菜单；剧情中和战斗中不能保存、读取（灰字）
    public void drawPauseMenu(Graphics g, int menuCursor) {
        // Like each full-screen drawer here, it resets the clip to the whole screen first, so a
        // clip left by earlier drawing cannot cut the box off.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int w = 120;
        int h = PAUSE_ITEMS.length * LINE + 20;
        // Minus binds tighter than >>, so this is (screenWidth - w) / 2, which centres the box.
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        // locked only changes the text colour here.
        boolean locked = GameCanvas.instance.inScript || GameCanvas.battleState != 0;
        drawFrame(g, x, y, w, h);
        for (int i = 0; i < PAUSE_ITEMS.length; i++) {
            int rowY = y + 10 + i * LINE;
            int color = i == menuCursor ? 0xffffff : 0xcea972;
            // Grey overrides the white cursor colour, so a locked row under the cursor still shows
            // grey on the highlight bar.
            if (locked && (i == 1 || i == 2)) {
                color = 0x808080;
            }
            if (i == menuCursor) {
                drawHighlightBar(g, x + 10, rowY - 1, w - 20, rowHeight + 2);
            }
            drawText(g, PAUSE_ITEMS[i], GameCanvas.screenWidth >> 1, rowY, Graphics.TOP | Graphics.HCENTER, color);
        }
    }

    private static void drawConfirm(Graphics g, String question) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int w = 180;
        int h = 80;
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        // While popPhase is above 1, the box narrows around the screen centre. On a 240-pixel
        // screen x starts at 30: phase 3 gives x 90 and w 60, phase 2 gives x 75 and w 90, and
        // phase 1 gives x 30 and w 180.
        if (popPhase > 1) {
            popPhase--;
            x = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - x) / popPhase;
            w /= popPhase;
        }
        drawFrame(g, x, y, w, h);
        // Text appears only once the box has full width, including on the draw that brought
        // popPhase down to 1.
        if (popPhase <= 1) {
            drawText(g, question, GameCanvas.screenWidth >> 1, y + 16, Graphics.TOP | Graphics.HCENTER, 0xffffff);
            drawText(g, "确定", x + 12, y + h - 26, Graphics.TOP | Graphics.LEFT, 0xcea972);
            drawText(g, "返回", x + w - 12, y + h - 26, Graphics.TOP | Graphics.RIGHT, 0xcea972);
        }
    }

    public static void drawConfirmSave(Graphics g) {
        drawConfirm(g, "保存游戏进度？");
    }

    public static void drawConfirmReturnMenu(Graphics g) {
        drawConfirm(g, "返回主菜单？");
    }

    // 一个存档栏：序号和存档时间（空栏为“空”）
    public static void drawSaveSlot(Graphics g, int x, int y, int w, int h, int slot, int selected) {
        // The selected slot gets the yellow outline drawn over its normal box.
        drawBox(g, x, y, w, h, false);
        if (slot == selected) {
            drawBox(g, x, y, w, h, true);
        }
        int color = slot == selected ? 0xffffff : 0xcea972;
        drawText(g, "记录" + (slot + 1), x + cornerImage.getWidth() + 4, y + 10, Graphics.TOP | Graphics.LEFT, color);
        // saveNames[slot] holds the saved time string or the empty marker, as ImageUtil.loadHeader
        // and saveHeader fill it.
        drawText(g, GameCanvas.saveNames[slot], x + (w >> 1), y + 34, Graphics.TOP | Graphics.HCENTER, color);
    }

    // 游戏中的读取列表：三栏一窗，窗口从 scrollOffset 起
    public static void drawArchiveSlots(Graphics g, int selected) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        BattleScreen.drawBackground(g);
        // Three 65-pixel slots at 70-pixel steps from y 50 (50, 120, 190), numbered from
        // scrollOffset; selected is compared with the absolute slot number, not the row.
        for (int i = scrollOffset; i < 3 + scrollOffset; i++) {
            drawSaveSlot(g, 40, 50 + 70 * (i - scrollOffset), GameCanvas.screenWidth - 80, 65, i, selected);
        }
        // Only the back label is drawn here.
        drawButtons(g, false);
    }

    // 音量 0..5
    public void drawVolumeSettings(Graphics g, int level) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int w = 160;
        int h = 110;
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - h >> 1;
        drawFrame(g, x, y, w, h);
        drawText(g, "音量", GameCanvas.screenWidth >> 1, y + 10, Graphics.TOP | Graphics.HCENTER, 0xffffff);
        // Five bars 16 pixels wide and 24 apart grow from 8 to 40 pixels with their bottoms at y +
        // 80. A bar is lit when its index is below level, so level 0 lights none and 5 lights all.
        for (int i = 0; i < 5; i++) {
            int barH = 8 + i * 8;
            g.setColor(i < level ? 0xffcc00 : 0x404040);
            g.fillRect(x + 25 + i * 24, y + 80 - barH, 16, barH);
        }
        drawText(g, "左右键调节", GameCanvas.screenWidth >> 1, y + 86, Graphics.TOP | Graphics.HCENTER, 0xcea972);
    }

    // 帮助（三个页签）和关于：lines 从 scroll 起显示 visibleItemCount 行
    public void drawHelpScreen(Graphics g, int maxScroll, int scroll, String[] lines, boolean tabs, int tab) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = 10;
        int y = 10;
        int w = GameCanvas.screenWidth - 20;
        int h = GameCanvas.screenHeight - 20;
        drawFrame(g, x, y, w, h);
        if (tabs) {
            for (int i = 0; i < HELP_TABS.length; i++) {
                // Tab i is centred in the i-th third of the width: with w 220 the centres are x +
                // 36, x + 110 and x + 183.
                int cx = x + w * (2 * i + 1) / (HELP_TABS.length * 2);
                if (i == tab) {
                    drawHighlightBar(g, cx - charWidth * 2, y + 9, charWidth * 4, rowHeight + 2);
                }
                drawText(g, HELP_TABS[i], cx, y + 10, Graphics.TOP | Graphics.HCENTER, i == tab ? 0xffffff : 0xcea972);
            }
        } else {
            drawText(g, "关于", GameCanvas.screenWidth >> 1, y + 10, Graphics.TOP | Graphics.HCENTER, 0xffffff);
        }
        int top = y + 40;
        // Draws at most visibleItemCount lines starting at scroll, and stops early at the end of
        // lines.
        for (int i = scroll; i < lines.length && i < scroll + visibleItemCount; i++) {
            drawText(g, lines[i], x + 12, top + (i - scroll) * LINE, Graphics.TOP | Graphics.LEFT, 0xffffff);
        }
        // Same thumb size and position rule as drawScrollBar, on a track of visibleItemCount *
        // LINE pixels.
        if (maxScroll > 0) {
            int barH = visibleItemCount * LINE;
            int thumbH = barH / (maxScroll + 1);
            g.setColor(0x3a2a1a);
            g.fillRect(x + w - 10, top, 4, barH);
            g.setColor(0xcc9933);
            g.fillRect(x + w - 10, top + (barH - thumbH) * scroll / maxScroll, 4, thumbH);
        }
        drawButtons(g, false);
    }

    // ---------------------------------------------------------------- 角色菜单和剧情菜单

    // 角色菜单（全屏，地图不画）：页签、状态、物品
    public void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The full-screen fill hides the map; paintScreen skips it and draws over the game
        // picture.
        g.setColor(0x786456);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawMenu(g);
    }

    // 剧情打开的菜单，画在游戏画面上：模式20 经脉，模式30 物品
    public void paintScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawMenu(g);
    }

    private static void drawMenu(Graphics g) {
        // The tab bar and the panels below span the screen minus a 2-pixel margin on each side.
        int width = GameCanvas.screenWidth - 4;
        drawAltWindow(g, 2, 2, width, 37);
        for (int i = 0; i < tabCount; i++) {
            // Tab centres divide the width into tabCount + 1 equal parts: width 236 with 3 members
            // gives 61, 120 and 179.
            int cx = 2 + width * (i + 1) / (tabCount + 1);
            String name = memberName(getMemberId(i));
            if (i == mainTab) {
                drawHighlightBar(g, cx - charWidth * 2, 10, charWidth * 4, rowHeight + 4);
            }
            drawText(g, name, cx, 12, Graphics.TOP | Graphics.HCENTER, i == mainTab ? 0xffffff : 0xa6927c);
        }
        // The status box always shows players[mainTab]; the lower half depends on mode.
        drawStatus(g, GameCanvas.players[mainTab], 2, 42, width);
        if (mode == 20) {
            drawMeridians(g, GameCanvas.players[mainTab], 2, 172, width);
        } else {
            // Every mode other than 20 shows the bag together with the use label.
            drawBag(g, 2, 172, width, 120);
            drawButtons(g, true);
        }
        // The back label is drawn in every mode.
        drawButtons(g, false);
    }

    // 名字、等级、生命、真气、经验、装备、经脉、修为
    private static void drawStatus(Graphics g, Fighter2 member, int x, int y, int w) {
        drawBox(g, x, y, w, 126, false);
        int left = x + cornerImage.getWidth() + 4;
        int top = y + 8;
        g.drawImage(memberFigure(member.stateId), x + w - cornerImage.getWidth() - 4, top, Graphics.TOP | Graphics.RIGHT);
        drawText(g, memberName(member.stateId) + "  等级 " + member.level, left, top, 0, 0xffffff);
        drawText(g, "生命 " + member.hp + "/" + member.calcMaxHp(), left, top + LINE, 0, 0xffffff);
        // hitCount is shown as the current energy against maxSp; useItem raises the same field.
        drawText(g, "真气 " + member.hitCount + "/" + member.maxSp, left, top + LINE * 2, 0, 0xffffff);
        drawText(g, "经验 " + member.expGained + "/" + member.getExpNeeded(), left, top + LINE * 3, 0, 0xffffff);
        String equip = "";
        // Only positive equipment ids are listed, each name followed by a space; with none, the
        // placeholder word is shown.
        for (int i = 0; i < member.equipment.length; i++) {
            if (member.equipment[i] > 0) {
                equip += DataTables.findEquipNames((short) member.equipment[i])[0] + " ";
            }
        }
        drawText(g, "装备 " + (equip.length() == 0 ? "无" : equip), left, top + LINE * 4, 0, 0xffffff);
        drawText(g, "经脉 " + upgradeLevels[member.stateId][0] + " " + upgradeLevels[member.stateId][1] + " "
                + upgradeLevels[member.stateId][2] + "  修为 " + cultivation, left, top + LINE * 5, 0, 0xffffff);
    }

    // 物品列表，光标行高亮，下面是说明
    private static void drawBag(Graphics g, int x, int y, int w, int h) {
        // countActive gives the number of filled rows, read as bagSlots[0..count-1]. The scroll
        // limit is count - BAG_ROWS, which is 0 or less (no bar) for 5 items or fewer; 7 items
        // give a limit of 2.
        int count = DataTables.countActive(DataTables.bagSlots);
        drawScrollBar(g, x, y, w, h, count - BAG_ROWS, listScroll);
        int left = x + cornerImage.getWidth() + 4;
        int right = x + w - cornerImage.getWidth() - 10;
        int top = y + cornerImage.getHeight();
        // An empty bag shows a message and skips the description, which would otherwise index
        // bagSlots[cursor].
        if (count == 0) {
            drawText(g, "没有物品", left, top, 0, 0xcea972);
            return;
        }
        for (int i = listScroll; i < count && i < listScroll + BAG_ROWS; i++) {
            int rowY = top + (i - listScroll) * LINE;
            int color = 0xa6927c;
            if (i == cursor) {
                drawHighlightBar(g, left - 2, rowY - 1, right - left + 4, rowHeight + 2);
                color = 0xffffff;
            }
            // Each row shows the name for column 0's id and, right-aligned, the count in column 1.
            drawText(g, DataTables.findEquipNames(DataTables.bagSlots[i][0])[0], left, rowY, 0, color);
            drawText(g, "" + DataTables.bagSlots[i][1], right, rowY, Graphics.TOP | Graphics.RIGHT, color);
        }
        // Clipping to the list's inner width cuts a long description at the box edge; the
        // full-screen clip is restored right after so later drawing is not cut.
        g.setClip(left, y, right - left, h);
        // The description (name entry 1) follows cursor, not listScroll, and sits just below the
        // last visible row.
        drawText(g, DataTables.findEquipNames(DataTables.bagSlots[cursor][0])[1], left, top + BAG_ROWS * LINE, 0, 0xcea972);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // 经脉：DataTables.bonusTable（jingmai.dat）第 k 行是第 k 类经脉，[1] 每级所需修为，[2] 最高等级，
    // [3..8] 每级加成（Fighter2 读）
    private static void drawMeridians(Graphics g, Fighter2 member, int x, int y, int w) {
        // The level comes from this member's upgradeLevels row; the maximum and cost come from
        // columns 2 and 1 of the matching bonusTable row, the same columns raiseMeridian checks.
        drawBox(g, x, y, w, 20 + MERIDIANS.length * LINE, false);
        int left = x + cornerImage.getWidth() + 4;
        int top = y + 10;
        for (int i = 0; i < MERIDIANS.length; i++) {
            int rowY = top + i * LINE;
            int color = 0xa6927c;
            if (i == cursor) {
                // The highlight spans the box's inner width, with equal margins on both sides.
                drawHighlightBar(g, left - 2, rowY - 1, w - 2 * (left - x) + 4, rowHeight + 2);
                color = 0xffffff;
            }
            drawText(g, MERIDIANS[i] + " " + upgradeLevels[member.stateId][i] + "/" + DataTables.bonusTable[i][2]
                    + "  修为 " + DataTables.bonusTable[i][1], left, rowY, 0, color);
        }
    }

    // 角色菜单按键；右软键关闭
    public void handleInput() {
        if (handleKeys()) {
            roleMenuOpen = false;
        }
    }

    // 剧情菜单按键；右软键关闭
    public void handleActiveInput() {
        if (handleKeys()) {
            active = false;
        }
    }

    // 左右换队员，上下移光标，确认键使用物品或提升经脉；返回 true 表示关闭
    private static boolean handleKeys() {
        // rows is taken before any key is handled: 3 in mode 20, otherwise the active bag count. A
        // count of zero disables cursor moves and use.
        int rows = mode == 20 ? MERIDIANS.length : DataTables.countActive(DataTables.bagSlots);
        // Each action accepts either of two key codes. mainTab wraps: going back from 0 lands on
        // tabCount - 1, and going forward from the last tab lands on 0.
        if (GameCanvas.checkKey(10) || GameCanvas.checkKey(4)) {
            if (--mainTab < 0) {
                mainTab = tabCount - 1;
            }
        }
        if (GameCanvas.checkKey(12) || GameCanvas.checkKey(6)) {
            if (++mainTab >= tabCount) {
                mainTab = 0;
            }
        }
        // The cursor wraps the same way within rows; changing tab leaves it where it is, since the
        // bag and the meridian rows are the same for every member.
        if ((GameCanvas.checkKey(11) || GameCanvas.checkKey(2)) && rows > 0) {
            if (--cursor < 0) {
                cursor = rows - 1;
            }
        }
        if ((GameCanvas.checkKey(13) || GameCanvas.checkKey(8)) && rows > 0) {
            if (++cursor >= rows) {
                cursor = 0;
            }
        }
        // listScroll follows the cursor to keep it inside the BAG_ROWS window: cursor 6 with
        // listScroll 0 moves listScroll to 2, and wrapping back to 0 resets it to 0. With 3
        // meridian rows it stays at 0.
        if (cursor < listScroll) {
            listScroll = cursor;
        }
        if (cursor >= listScroll + BAG_ROWS) {
            listScroll = cursor - BAG_ROWS + 1;
        }
        // Use is checked after the moves in the same call, so it acts on the row the cursor has
        // just reached.
        if ((GameCanvas.checkKey(17) || GameCanvas.isSelectKey()) && rows > 0) {
            if (mode == 20) {
                raiseMeridian();
            } else {
                useItem();
            }
        }
        // The close key is checked last, after any action taken in this call.
        return GameCanvas.checkKey(18);
    }

    // 用修为把当前队员的一类经脉提升一级
    private static void raiseMeridian() {
        // cursor selects both the bonusTable row and the level column, and the level row belongs
        // to the current tab's stateId.
        short[] row = DataTables.bonusTable[cursor];
        byte[] levels = upgradeLevels[getMemberId(mainTab)];
        // A raise needs the level to be below the maximum in row[2] and cultivation to cover the
        // cost in row[1]. With cost 50, cultivation 120 and level 2 of 5, the level becomes 3 and
        // 70 is left; otherwise nothing changes.
        if (levels[cursor] < row[2] && cultivation >= row[1]) {
            cultivation -= row[1];
            levels[cursor]++;
        }
    }

    // 对当前队员使用物品，类别（id/100%10）同战斗中：0 单人加血，1 全体加血，2 复活，4 加真气
    private static void useItem() {
        // cursor is the bagSlots index, and column 2 of the item's stats is the amount applied.
        short id = DataTables.bagSlots[cursor][0];
        short amount = DataTables.getEquipStats(id)[2];
        Fighter2 member = GameCanvas.players[mainTab];
        // The hundreds digit gives the kind: id 1203 gives 1203 / 100 = 12 and 12 % 10 = 2, a
        // revive.
        int kind = id / 100 % 10;
        // A member at 0 hp or below can only take kind 2; any other item is kept and nothing
        // happens.
        if (member.hp <= 0 && kind != 2) {
            return;
        }
        switch (kind) {
        case 0:
        // Revive and single heal both add amount through addMemberHp, which caps it at max hp.
        case 2:
            addMemberHp(member.stateId, amount);
            break;
        case 1:
            // A group heal skips members at 0 hp or below.
            for (int i = 0; i < GameCanvas.players.length; i++) {
                if (GameCanvas.players[i].hp > 0) {
                    addMemberHp(getMemberId(i), amount);
                }
            }
            break;
        case 4:
            // The energy gain is capped at maxSp.
            member.hitCount += amount;
            if (member.hitCount >= member.maxSp) {
                member.hitCount = member.maxSp;
            }
            break;
        // Unknown kinds return before removeItem, so the item is not used up.
        default:
            return;
        }
        // One unit is removed only after an effect took place; cursor and scroll return to the top
        // because the list may have shrunk.
        DataTables.getInstance().removeItem(id, (short) 1);
        cursor = 0;
        listScroll = 0;
    }
}
