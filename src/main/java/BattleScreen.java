/*
 * Runs one turn-free battle scene as a frame-driven state machine: tick() advances the logic once
 * per frame and paint() draws the same frame on a MIDP Graphics, both switching on the static
 * state and its sub-step phase. The enemies live in actors (Fighter) and the party in
 * GameCanvas.players (Fighter2, index 0 being GameCanvas.hero). tick moves them, reads keys to
 * start hero or member skills through useSkill, and fills a rage gauge. When the gauge is full it
 * opens an ultimate menu (state 13) that launches useUltimate. When enemies or the hero fall, it
 * walks the victory (1 then 20) or defeat (2) sequences, finishing by setting
 * GameCanvas.battleState. prepareBattle must run before the first tick or paint, because it rolls
 * the loot and allocates the per-member arrays that paint writes into. releaseResources and
 * resetBattle clear the shared static state afterwards, and most counters are static, so they
 * carry over between battles unless one of those runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Enemy fighters of the current battle. They are indexed by targetIndex and by each player's
     * targetActorIdx, and are set to null by releaseResources. Because tick and paint read
     * actors.length unguarded, neither may run again until the array is reassigned.
     */
    public static Fighter[] actors;
    private static BattleScreen instance = null;
    /**
     * Current battle state id read by both tick and paint. Values used here: 0 is live fighting, 1
     * and 20 are the victory sequence and results panel, 2 is defeat, 11 and 12 are hero and
     * member skill cut-ins, 13 is the ultimate menu, 14, 16 and 17 are ultimate playback, 15 is
     * the retreat walk, 19 is the item menu, and 21 to 23 are tutorial overlays.
     */
    public static byte state = 0;
    /**
     * Fallback target actor index, used when a player's own target lookup comes back negative and
     * as the draw position of skill effect 2.
     */
    public static short targetIndex = 0;
    public static byte intercept = -1;
    public static short reserveValue = 0;
    /**
     * Index into GameCanvas.players of the fighter whose skill or ultimate is playing, taken from
     * that player's playerIndex. paint states 11, 12, 16 and 17 index players with it directly, so
     * it must be valid whenever those states are set. It is -1 after a reset.
     */
    public static short activeIndex = -1;
    /**
     * Five rows of {skill id, availability flag}. Rows 0 to 2 are the hero's skills bound to key
     * codes 1, 7 and 9 in state 0. Rows 3 and 4 are the hero's ultimates offered in the state 13
     * menu. A flag above 0 means the row is usable and -1 means it is locked.
     */
    public static byte[][] skillSlots = new byte[5][2];
    /**
     * Per-party-member display values (HP percent, red bar width, charge percent) recomputed by
     * paint each frame. They are allocated by prepareBattle to the party size and nulled by
     * releaseResources.
     */
    private short[] hpPercents = null;
    private short[] mpPercents = null;
    private short[] hpBarWidths = null;
    /**
     * Marker x offsets on the bottom timeline track, one per player and one per actor, sized in
     * prepareBattle.
     */
    private short[] playerMarkX = null;
    private short[] actorMarkX = null;
    /**
     * Hero's stored charge level. It indexes damageThresholds, so it must stay in 0..5. A hero
     * skill key fires only when skillLevel >= hero.getSkillCost(), and useSkill subtracts that
     * cost. paint lights skill slot n once skillLevel reaches n, and prints skillLevel - 1 as
     * digits.
     */
    public static byte skillLevel = 0;
    /**
     * Combo hit count. paint shows it once it reaches 4 while comboActive is set.
     */
    public short comboHits = 0;
    public short maxCombo = 0;
    /**
     * Frames since the combo started. tickCombo clears the combo on the call that sees the old
     * value 31, so the 32nd call after a reset to 0.
     */
    public short comboTimer = 0;
    public boolean comboActive = false;
    /**
     * Sub-step inside the current state. Most states step it forward themselves and set it back to
     * 0 on exit, so callers entering a state normally expect it at 0.
     */
    public static byte phase = 0;
    /**
     * Step of tutorial state 22: 0 waits on the hero-skill hint and 1 waits on the member-skill
     * hint.
     */
    public static byte subState = 0;
    /**
     * Background scroll saved by useSkill and useUltimate before the camera pans to the acting
     * fighter; moveCameraToTarget pans back to it.
     */
    private int savedCameraX = 0;
    public byte pendingMode = 0;
    /**
     * True from useSkill until the cut-in hands control back. While set, state 0 accepts no new
     * skill key.
     */
    public static boolean busy = false;
    /**
     * State to return to when the ultimate menu (13) or item menu (19) closes. setState does not
     * overwrite it while leaving state 13, so it still holds the state from before the menu.
     */
    public static byte previousState = -1;
    /**
     * Countdown for the ultimate menu. It starts at 100 when the menu opens and tick drains it by
     * 2 per frame, or by 10 once all four menu slots are spent. For example, with a slot still
     * open the menu stays 50 frames; once the last slot is used the remainder drains five times
     * faster.
     */
    private byte ultimateTimer = -1;
    /**
     * Divisor that grows the ultimate-menu name boxes from narrow to full width. It is set to 6
     * when the menu opens and paint decrements it each frame until it reaches 1. drawNameBox draws
     * text only once it is below 2.
     */
    private static byte textSplit = 6;
    /**
     * Set when a hero skill starts and cleared when state 0 next sees battleStarted or the
     * ultimate menu closes. While set, no second hero skill can start.
     */
    public static boolean skillQueued = false;
    /**
     * Set when a party member's skill starts. It blocks further member skill keys until cleared
     * (by state 12 finishing with a skill other than ids 8, 13 or 18, or by useUltimate).
     */
    public static boolean guardQueued = false;
    /**
     * Largest single hit of the battle, shown on the results panel and zeroed by both reset
     * methods.
     */
    public int maxHit = 0;
    /**
     * Hold counter for state 11 phase 1. paint shows the hero's hit effects only while it is below
     * 10.
     */
    public static short frameCounter = 0;
    /**
     * Skill id copied from skillSlots[n][0] when a hero skill key fires. State 11 poses ids 0 and
     * 2 with extra animations and maps 0 to changeState 17, 2 to 24, and anything else to 15.
     */
    public static byte selectedSkill = 0;
    /**
     * Ultimate id handed to useUltimate from the state 13 menu; member entries come from
     * getTeamUltimateId.
     */
    public static byte chosenSkill = 0;
    /**
     * Set when tick opens the ultimate menu and cleared when the menu closes or state 0 next sees
     * battleStarted.
     */
    public static boolean battleEnded = false;
    /**
     * Rage gauge clamped to 0..100 by addRage and tick. It decays by one every third frame in
     * state 0 while not full, and useUltimate subtracts the chosen ultimate's cost from it.
     */
    private static short rage = 0;
    /**
     * Battle rewards built by prepareBattle. Row 0 holds the coin total in column 1, and each
     * later row is {item id, count}. A length of 1 therefore means no items dropped.
     */
    private short[][] loot = null;
    /**
     * Set by useUltimate so tick does not reopen the ultimate menu while one is playing. State 0
     * clears it together with skillQueued and battleEnded.
     */
    public static boolean battleStarted = false;
    /**
     * Ultimate menu entries: 0 is the hero's ultimate in skillSlots row 3, 1 is row 4, 2 is party
     * member 1's team ultimate, and 3 is member 2's. 1 means offerable and -1 means used or
     * locked. resetSlots refills them.
     */
    private byte[] slotAvailable = new byte[4];
    public static boolean rageFull = false;
    /**
     * Cut-in effect drawn before the fighters, so it sits behind them. hitEffectBack is drawn
     * after them. prepareBattle loads them with animation data 11 and 12.
     */
    private static AnimationPlayer hitEffect = new AnimationPlayer();
    private static AnimationPlayer hitEffectBack = new AnimationPlayer();
    /**
     * Which message drawMessage shows (0 intro, 1 to 4 the tutorial hints) and, for 6, the
     * quit-confirm step of state 23. -1 means none.
     */
    private static byte overlayType = -1;
    /**
     * Tutorial flags armed together by startBattle and cleared one by one as the player follows
     * each hint; tick and paint gate the overlay states on them.
     */
    public static boolean hasIntro = false;
    public static boolean introVisible = false;
    public static boolean hintVisible = false;
    /**
     * While set, getAttack returns a fixed 40 for a player whose stateId is 6.
     */
    public static boolean dialogOpen = false;
    public static boolean skillHintOn = false;
    public static boolean enemyHintOn = false;
    public static boolean extraHintOn = false;
    public static boolean extraHintOn2 = false;
    /**
     * While set, getSkillAttack returns fixed values for stateIds 4 and 5.
     */
    public static boolean quickFlag = false;
    /**
     * Holds state 23 on its quit overlay until the select key clears it.
     */
    public static boolean confirmQuit = false;
    /**
     * Set once the tutorial ultimate has been used. The next prepareBattle then drops the two
     * skill hints for good.
     */
    public static boolean finished = false;
    public static boolean firstRun = true;
    public static boolean gaugeFrozen = false;
    public static boolean attackLocked = false;
    public static boolean isPausedMenu = false;
    public static boolean isShowingDialog = false;
    public static boolean isTransitioning = false;
    /**
     * Charge needed for each skillLevel, indexed 0..5. The hero's charge bar is 100 * hitCount /
     * damageThresholds[skillLevel]; for example hitCount 100 at level 0 gives 100 * 100 / 200 = 50
     * percent.
     */
    public static short[] damageThresholds = new short[]{200, 225, 250, 275, 300, 300};
    /**
     * Slide-in distance of the combo counter from the right edge. paint adds 40 per frame and caps
     * it at 80, so the counter is fully in after two frames.
     */
    static byte shakeOffset = 0;
    /**
     * Title stripe x position. It slides left 60 px per frame, and only after it reaches 0 does
     * sliderOffset slide the title image in from -screenWidth by 60 px per frame.
     */
    private int sliderX = GameCanvas.screenWidth;
    private int sliderOffset = -GameCanvas.screenWidth;
    /**
     * Text that drawNameBox sizes its box to and prints. paint replaces it before each box in the
     * ultimate menu.
     */
    private String currentText = "";
    /**
     * Shared frame counter consumed by tryWait. Each waiting step sets it back to 0 when it moves
     * on, otherwise the next wait starts part-way through.
     */
    private static int tickCounter = 0;
    /**
     * Item menu page: 0 is the bag, 1 the enemy status view.
     */
    private byte menuTab = 0;
    /**
     * Cursor row in DataTables.bagSlots while menuTab is 0.
     */
    private byte menuIndex = 0;
    /**
     * -1 while choosing an item. 0 or more while choosing the party member who receives it, as an
     * index into GameCanvas.players.
     */
    private byte targetSlot = -1;
    /**
     * Cursor position inside the visible window (0..visibleRows - 1); scrollOffset is the first
     * bag row shown.
     */
    private int scrollStart = 0;
    private int scrollOffset = 0;
    private int barOffset = 0;
    /**
     * Target rule of the chosen item, read as the tens... digit (id / 100) % 10 of its id: 0 heals
     * one member, 1 heals everyone, 2 heals and revives one member, 4 restores energy.
     */
    private int selectedTarget = -1;
    private int visibleRows = 7;
    private String[] tabNames = new String[]{"使用道具", "敌人状态"};
    /**
     * Slide of the results windows. It grows 20 px per frame once the title is in and stops at
     * 103.
     */
    private int scrollY = 0;
    /**
     * Level-up panel slide, growing 60 px per frame from -screenWidth to 0.
     */
    private int panelY = -GameCanvas.screenWidth;
    /**
     * Divisor that widens the level-up window. It starts at 10 and drops by one each frame until
     * 1, which marks the panel finished.
     */
    private byte panelPhase = 0;
    /**
     * True once the results panel is fully shown; state 20 waits for it before accepting the
     * continue key.
     */
    private boolean panelDone = false;
    /**
     * Experience awarded this battle, shown on the results panel.
     */
    private int battleExp = 0;
    private String[] defeatText = new String[]{"战斗失败！大侠请重新来过！"};
    private int menuOffset = 0;
    /**
     * Opening animation of drawMessage: textLineCount counts down 3, 2, 1 over three frames and
     * textLineWidth is the window width for that frame. resetTextState re-arms it.
     */
    private static int textLineWidth = 0;
    private static int textLineCount = 3;
    private String introText = "按4、6键前后移动。";
    private String hintTextOne = "按5键普通攻击。";
    private String hintTextTwo = "按1键发动主角武功。";
    private String hintTextThree = "按2键发动丁不四武功。";
    private String hintTextFour = "按方向键或对应的数字键，发动队伍心法。";
    /**
     * Hint texts pre-wrapped by prepareBattle. drawMessage uses their line count to size its
     * window, so a hint whose flag was off at prepareBattle stays null and its message is not
     * drawn.
     */
    private String[] introLines = null;
    private String[] hintLinesOne = null;
    private String[] hintLinesTwo = null;
    private String[] hintLinesThree = null;
    private String[] hintLinesFour = null;
    /**
     * Countdown used in state 0 that stops at -1. doNothing sets it to 4 and useSkill and
     * useUltimate set it to -1.
     */
    private static byte stateTimer = -1;
    /**
     * Ultimate intro animation, loaded with data 20 by useUltimate.
     */
    private AnimationPlayer ultimateEffect = new AnimationPlayer();

    /**
     * Touches the DataTables singleton before any battle method reads its static tables.
     */
    public BattleScreen() {
        DataTables.getInstance();
    }

    /**
     * Fills skillSlots with the default loadout: hero skills 0, 1 and 2 in rows 0 to 2 and
     * ultimates 20 and 27 in rows 3 and 4. Only rows 0, 1 and 3 start usable; rows 2 and 4 stay at
     * -1 until something else unlocks them.
     */
    public static void initSkillTable() {
        skillSlots[0][0] = 0;
        skillSlots[1][0] = 1;
        skillSlots[2][0] = 2;
        skillSlots[3][0] = 20;
        skillSlots[4][0] = 27;
        // Lock every row first so only the three assignments below mark rows usable.
        for (int idx = 0; idx < skillSlots.length; idx++) {
            skillSlots[idx][1] = -1;
        }
        skillSlots[0][1] = 1;
        skillSlots[1][1] = 1;
        skillSlots[3][1] = 1;
    }

    /**
     * Lazily creates the shared instance on first call. Nothing here synchronizes, so the first
     * call is expected from the game thread.
     */
    public static BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    /**
     * Tiles GameCanvas.nightImage eight times down the left edge. The ultimate menu uses it as its
     * backdrop.
     */
    public static void drawBackground(Graphics graphics) {
        for (short row = 0; row < 8; row++) {
            graphics.drawImage(GameCanvas.nightImage, 0, row * GameCanvas.nightImage.getHeight(), 0);
        }
    }

    /**
     * Maps a level onto tiers 1 to 5 in bands of ten: below 20 is 1, 20 to 29 is 2, and so on.
     * Both 50 to 59 and anything from 60 up give 5. For example, level 35 returns 3.
     */
    public static byte getLevelTier(short level) {
        if (level < 20) {
            return 1;
        } else if (level < 30) {
            return 2;
        } else if (level < 40) {
            return 3;
        } else if (level < 50) {
            return 4;
        } else if (level < 60) {
            return 5;
        } else {
            return 5;
        }
    }

    /**
     * Draws "value/max" with the digit strip barImage2: the value at x, a 5x7 slash glyph cut from
     * x 50 of the strip, then max shifted right by (digits of max + 1) * 5 px. For example, max
     * 250 has 3 digits, so it starts 20 px after x.
     */
    public static void drawStatBar(Graphics graphics, int x, int y, int value, int max) {
        GameMenuScreen.drawNumber(graphics, GameMenuScreen.barImage2, value, x, y, 10, 12);
        ImageUtil.drawRegion(graphics, GameMenuScreen.barImage2, 50, 0, 5, 7, x + GameMenuScreen.barImage2.getWidth() / 12 - 5, y, 0);
        GameMenuScreen.drawNumber(graphics, GameMenuScreen.barImage2, max, x + (getDigitCount(max) + 1) * 5, y, 10, 12);
    }

    /**
     * Call once per frame: ends an active combo after it has run 31 frames, zeroing the hit count
     * the HUD shows.
     */
    public final void tickCombo() {
        if (comboActive && comboTimer++ > 30) {
            comboTimer = 0;
            comboHits = 0;
            comboActive = false;
        }
    }

    /**
     * Draws the stateId's portrait with its top-left corner at x, y, using the head image when
     * pressed is true.
     */
    private void drawPortrait(Graphics graphics, short stateId, int x, int y, boolean pressed) {
        graphics.drawImage(getPortrait(stateId, pressed), x, y, 0);
    }

    /**
     * Draws a name window whose full width is the text width plus 60 px. While textSplit is above
     * 1, the window is that full width divided by textSplit and centred. For example, screen 240
     * and full width 180 put the full window at x 30; at textSplit 6 it becomes x = 120 - (120 -
     * 30) / 6 = 105, width 30. Text is printed only once textSplit is below 2.
     */
    private void drawNameBox(Graphics graphics, int x, int y) {
        int width = GameCanvas.charWidth * currentText.length() + 60;
        if (textSplit > 1) {
            x = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth - width >> 1)) / textSplit;
            width /= textSplit;
        }
        GameMenuScreen.drawWindow(graphics, x, y, width, 35);
        if (textSplit < 2) {
            graphics.setColor(0);
            GameMenuScreen.drawText(graphics, currentText, x + 50, y + 10, 0, 0);
        }
    }

    /**
     * Picks the party portrait for a stateId: 0, 2 or 4, 6 and 7 have images, and pressed selects
     * the head variant. Stateid 1 and every other id give null.
     */
    private static Image getPortrait(short stateId, boolean pressed) {
        Image image = null;
        switch (stateId) {
            case 0:
                image = GameMenuScreen.portrait0;
                if (pressed) {
                    image = GameMenuScreen.head0;
                }
                break;
            case 1:
                image = null;
                if (pressed) {
                    image = null;
                }
                break;
            case 2:
            case 4:
                image = GameMenuScreen.portrait2;
                if (pressed) {
                    image = GameMenuScreen.head2;
                }
                break;
            case 6:
                image = GameMenuScreen.portrait6;
                if (pressed) {
                    image = GameMenuScreen.head6;
                }
                break;
            case 7:
                image = GameMenuScreen.portrait7;
                if (pressed) {
                    image = GameMenuScreen.head7;
                }
                break;
        }
        return image;
    }

    /**
     * Renders one battle frame. It draws the background and HUD, then fighters layered by state,
     * then skill and projectile effects, then menu overlays. Several animations (sliders,
     * projectiles, textSplit) advance inside this method, so their speed is tied to how often
     * paint runs.
     */
    public final void paint(Graphics graphics) {
        // Any exception is printed and swallowed, so a bad frame is skipped rather than ending the
        // game loop.
        try {
            FireBackground.getInstance().paint(graphics);
            // The HUD is hidden on the victory, results and defeat screens (states 1, 20 and 2).
            if (getState() != 1 && getState() != 2 && getState() != 20) {
                int bottom = GameCanvas.screenHeight - 4;
                // Nine gauge tiles form the bottom timeline strip, with a black frame and white
                // rail along its lower edge.
                for (int idx = 0; idx < 9; idx++) {
                    graphics.drawImage(GameMenuScreen.gaugeTile, 30 + GameMenuScreen.gaugeTile.getWidth() * idx, bottom - 15, 0);
                }
                graphics.setColor(0);
                graphics.drawRect(26, bottom, 188, 2);
                graphics.setColor(-1);
                graphics.fillRect(27, bottom + 1, 187, 1);
                Image marker = null;
                int markerLift = 0;
                // Maps each enabled enemy's world x onto the 148 px track: 148 * bonusPoints /
                // FireBackground.screenWidth. For example, an enemy halfway across the field lands
                // at 74, drawn at 46 + 74 = 120. Enemies use the right half of the marker image,
                // and index 0 is lifted 3 px.
                for (byte idx = 0; idx < actors.length; idx++) {
                    marker = idx == 0 ? GameMenuScreen.leadMarker : GameMenuScreen.memberMarker;
                    markerLift = idx == 0 ? 3 : 0;
                    if (actors[idx].isEnabled) {
                        this.actorMarkX[idx] = (short) (148 * actors[idx].bonusPoints / FireBackground.screenWidth);
                        ImageUtil.drawRegion(marker.getWidth() >> 1, 0, marker.getWidth() >> 1, marker.getHeight(), 46 + this.actorMarkX[idx], bottom - 10 - markerLift, graphics, marker, 0, 0);
                    }
                }
                // Living party members use the left half of the same marker image on the same
                // track.
                for (byte idx = 0; idx < GameCanvas.players.length; idx++) {
                    marker = idx == 0 ? GameMenuScreen.leadMarker : GameMenuScreen.memberMarker;
                    markerLift = idx == 0 ? 3 : 0;
                    if (GameCanvas.players[idx].hp > 0) {
                        this.playerMarkX[idx] = (short) (148 * GameCanvas.players[idx].bonusPoints / FireBackground.screenWidth);
                        ImageUtil.drawRegion(0, 0, marker.getWidth() >> 1, marker.getHeight(), 46 + this.playerMarkX[idx], bottom - 10 - markerLift, graphics, marker, 0, 0);
                    }
                }
                // Restore the full-screen clip before drawing the soft-key labels at the two
                // bottom corners.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(GameMenuScreen.zuoruanjian, 1, GameCanvas.screenHeight - 10, 20);
                graphics.drawImage(GameMenuScreen.youruanjian, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 10, 20);
                int iconY = 0;
                int iconShiftX = 0;
                // Portrait offsets depend on the member's stateId; iconShiftX is only set in some
                // cases, so it keeps its last value for the others.
                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                    switch (GameCanvas.players[idx].stateId) {
                        case 0:
                            iconY = 8;
                            break;
                        case 1:
                            iconY = 3;
                            break;
                        case 2:
                        case 4:
                            iconY = 8;
                            iconShiftX = 4;
                            break;
                        case 3:
                        case 5:
                            iconY = 0;
                            iconShiftX = 0;
                            break;
                        case 6:
                            iconY = 1;
                            iconShiftX = -8;
                            break;
                        case 7:
                            iconY = 6;
                            iconShiftX = -5;
                    }
                    // The percents are computed before indexing by member. For example, hp 30 of
                    // max 120 gives 25, and accumulator 60 of 120 gives a 21 px red bar.
                    this.hpPercents[idx] = (byte) (100 * GameCanvas.players[idx].hp / GameCanvas.players[idx].calcMaxHp());
                    this.hpBarWidths[idx] = (byte) (42 * GameCanvas.players[idx].accumulator / GameCanvas.players[idx].calcMaxHp());
                    this.mpPercents[idx] = (byte) (100 * GameCanvas.players[idx].hitCount / GameCanvas.players[idx].maxSp);
                    this.drawPortrait(graphics, GameCanvas.players[idx].stateId, 1 + idx * 80 - iconShiftX, iconY, true);
                }
                // End of the hero's HP fill, 20 + 38 * percent / 100. For example, 50 percent
                // gives 39, so the red accumulator bar starts at 39 + 16 = 55.
                int barEndX = 20 + 38 * this.hpPercents[0] / 100;
                // The hero's second bar shows charge toward the current skill level's threshold,
                // replacing the maxSp-based value computed in the loop above.
                this.mpPercents[0] = (byte) (100 * GameCanvas.hero.hitCount / damageThresholds[skillLevel]);
                // With any charge level, the energy mark flashes once (stage 0 paints energyFlash
                // and moves to stage 1) and then plays energyMark. tick puts the stage back to 0
                // whenever skillLevel is 0, so the flash replays on the next charge.
                if (skillLevel != 0) {
                    if (GameCanvas.hero.energyMarkStage == 0) {
                        GameCanvas.hero.energyFlash.paintStatic(graphics, true, 8, 49);
                        GameCanvas.hero.energyMarkStage = 1;
                    }
                    if (GameCanvas.hero.energyMarkStage == 1) {
                        GameCanvas.hero.energyMark.paintOnce(graphics, 8, 49, false, true, false);
                    }
                } else {
                    graphics.drawImage(GameMenuScreen.energyIcon, 1, 42, 0);
                }
                GameMenuScreen.drawStatusBars(graphics, 16, 40, 41, 56, this.hpPercents[0], this.mpPercents[0]);
                graphics.setColor(16711680);
                graphics.fillRect(barEndX + 16, 43, this.hpBarWidths[0], 3);
                // Each unlocked hero skill slot gets a frame, a lit overlay once skillLevel
                // reaches its level (1, 2, 3), and its key digit cut from skillKeyDigits at
                // offsets 0, 15 and 20.
                if (skillSlots[0][1] > 0) {
                    graphics.drawImage(GameMenuScreen.skillSlotFrame, 45, 16, 0);
                    if (skillLevel >= 1) {
                        graphics.drawImage(GameMenuScreen.skillSlotLit, 45, 16, 0);
                    }
                    ImageUtil.drawRegion(0, 0, GameMenuScreen.skillKeyDigits.getWidth() / 5, GameMenuScreen.skillKeyDigits.getHeight(), 50, 20, graphics, GameMenuScreen.skillKeyDigits, 0, 0);
                }
                if (skillSlots[1][1] > 0) {
                    graphics.drawImage(GameMenuScreen.skillSlotFrame, 45 + GameMenuScreen.skillSlotFrame.getWidth(), 16, 0);
                    if (skillLevel >= 2) {
                        graphics.drawImage(GameMenuScreen.skillSlotLit, 45 + GameMenuScreen.skillSlotFrame.getWidth(), 16, 0);
                    }
                    ImageUtil.drawRegion(15, 0, GameMenuScreen.skillKeyDigits.getWidth() / 5, GameMenuScreen.skillKeyDigits.getHeight(), 50 + GameMenuScreen.skillSlotFrame.getWidth(), 20, graphics, GameMenuScreen.skillKeyDigits, 0, 0);
                }
                if (skillSlots[2][1] > 0) {
                    graphics.drawImage(GameMenuScreen.skillSlotFrame, 45 + (GameMenuScreen.skillSlotFrame.getWidth() << 1), 16, 0);
                    if (skillLevel >= 3) {
                        graphics.drawImage(GameMenuScreen.skillSlotLit, 45 + (GameMenuScreen.skillSlotFrame.getWidth() << 1), 16, 0);
                    }
                    ImageUtil.drawRegion(20, 0, GameMenuScreen.skillKeyDigits.getWidth() / 5, GameMenuScreen.skillKeyDigits.getHeight(), 50 + (GameMenuScreen.skillSlotFrame.getWidth() << 1), 20, graphics, GameMenuScreen.skillKeyDigits, 0, 0);
                }
                // Members after the hero get status panels stepped right by the panel width plus
                // 16. Their energy mark plays when hitCount equals maxSp and they are alive;
                // otherwise the plain icon is shown.
                for (int idx = 1; idx < GameCanvas.players.length; idx++) {
                    int barX = 20 + 38 * this.hpPercents[idx] / 100;
                    GameMenuScreen.drawStatusBars(graphics, 16 + (16 + GameMenuScreen.statusPanel.getWidth()) * idx, 40, 41, 56, this.hpPercents[idx], this.mpPercents[idx]);
                    graphics.setColor(16711680);
                    graphics.fillRect(16 + (16 + GameMenuScreen.statusPanel.getWidth()) * idx + barX, 43, this.hpBarWidths[idx], 3);
                    if (GameCanvas.players[idx].hitCount == GameCanvas.players[idx].maxSp && GameCanvas.players[idx].hp > 0) {
                        if (GameCanvas.players[idx].energyMarkStage == 0) {
                            GameCanvas.players[idx].energyFlash.paintStatic(graphics, true, 8 + (GameMenuScreen.energyIcon.getWidth() + GameMenuScreen.statusPanel.getWidth() + 1) * idx, 49);
                            GameCanvas.players[idx].energyMarkStage = 1;
                        }
                        if (GameCanvas.players[idx].energyMarkStage == 1) {
                            GameCanvas.players[idx].energyMark.paintOnce(graphics, 8 + (GameMenuScreen.energyIcon.getWidth() + GameMenuScreen.statusPanel.getWidth() + 1) * idx, 49, false, true, false);
                        }
                    } else {
                        graphics.drawImage(GameMenuScreen.energyIcon, 1 + (GameMenuScreen.energyIcon.getWidth() + GameMenuScreen.statusPanel.getWidth() + 1) * idx, 42, 0);
                    }
                    // Member skill slots sit 65 px apart from x 138 and light up once hitCount
                    // reaches maxSp, which is the same test tick uses for keys 2 and 3.
                    graphics.drawImage(GameMenuScreen.skillSlotFrame, 138 + (idx - 1) * 65, 16, 0);
                    int keyDigitX = idx == 1 ? 5 : 10;
                    if (GameCanvas.players[idx].hitCount >= GameCanvas.players[idx].maxSp) {
                        graphics.drawImage(GameMenuScreen.skillSlotLit, 138 + (idx - 1) * 65, 16, 0);
                    }
                    ImageUtil.drawRegion(keyDigitX, 0, GameMenuScreen.skillKeyDigits.getWidth() / 5, GameMenuScreen.skillKeyDigits.getHeight(), 143 + (idx - 1) * 65, 20, graphics, GameMenuScreen.skillKeyDigits, 0, 0);
                }
                // Prints skillLevel - 1 right to left, ending at x 16. Zero is drawn explicitly
                // because the digit loop draws nothing for 0. For example, skillLevel 3 draws a
                // single glyph 2, and skillLevel 0 draws nothing.
                int digitIdx = skillLevel - 1;
                int digitX = 16;
                int digitY = 50;
                Image digitSrc = GameMenuScreen.levelDigits;
                if (digitIdx >= 0) {
                    if (digitIdx == 0) {
                        ImageUtil.drawRegion(graphics, digitSrc, 0, 0, digitSrc.getWidth() / 10, digitSrc.getHeight(), digitX - digitSrc.getWidth() / 10, digitY, 0);
                    } else {
                        int val = digitIdx;
                        while (val > 0) {
                            ImageUtil.drawRegion(graphics, digitSrc, digitSrc.getWidth() / 10 * (val % 10), 0, digitSrc.getWidth() / 10, digitSrc.getHeight(), digitX - digitSrc.getWidth() / 10, digitY, 0);
                            digitX -= digitSrc.getWidth() / 10;
                            val /= 10;
                        }
                    }
                }
                // HP "current/max" text above each member's panel, 80 px apart.
                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                    drawStatBar(graphics, 51 + idx * 80, 33, GameCanvas.players[idx].hp, GameCanvas.players[idx].calcMaxHp());
                }
            }
            // Tints the scene red during battleState 5 only while the hero's skill effect is 2 or
            // 6 or the hero's act state is 16; the labelled break skips the tint in every other
            // case.
            checkBlock:
            {
                if (GameCanvas.battleState == 5) {
                    byte actionState = GameCanvas.hero.getSkillEffect();
                    if (actionState != 2) {
                        byte stateId = GameCanvas.hero.getActState();
                        if (stateId != 16) {
                            byte moveStateId = GameCanvas.hero.getSkillEffect();
                            if (moveStateId != 6) {
                                break checkBlock;
                            }
                        }
                    }
                    // The tint is also left off in the ultimate menu and playback, on the defeat
                    // and results screens, and while paused.
                    if (getState() != 13 && getState() != 14 && getState() != 2 && getState() != 20 && !GameCanvas.paused) {
                        FireBackground.paintRedOverlay(graphics);
                    }
                }
            }
            // The combo counter appears from four hits up, slid in from the right and shifted left
            // by its digit count so it stays right-aligned.
            if (getState() != 1 && getState() != 2 && getState() != 20 && this.comboActive && this.comboHits >= 4) {
                if ((shakeOffset += 40) > 80) {
                    shakeOffset = 80;
                }
                GameMenuScreen.drawBouncingNumber(graphics, GameMenuScreen.ljXnum, this.comboHits, GameCanvas.screenWidth - shakeOffset - getDigitCount(this.comboHits) * 5, 124, 10, 10);
                graphics.drawImage(GameMenuScreen.xzhan, GameCanvas.screenWidth - shakeOffset + 10, 90, 0);
            }
            switch (getState()) {
                case 0:
                    // Layering shared by the fighter states: downed members first so they lie
                    // behind, then enemies, then living members. Members are drawn from the last
                    // index down so the hero at index 0 ends on top.
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    break;
                case 1:
                case 20:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    // Victory phase 4 runs three slides in turn. The stripe comes in 60 px per
                    // frame, then the title 60 px per frame, then the result windows 20 px per
                    // frame until scrollY stops at 103.
                    switch (phase) {
                        case 4: {
                            sliderX -= 60;
                            if (this.sliderX <= 0) {
                                this.sliderX = 0;
                                this.sliderOffset += 60;
                            }
                            if (this.sliderOffset >= 0) {
                                this.sliderOffset = 0;
                                this.scrollY += 20;
                            }
                            if (this.scrollY > 103) {
                                this.scrollY = 103;
                                // When the hero levelled up, a window widens from the centre over
                                // nine frames (panelPhase 10 down to 1) while panelY slides in.
                                // The stats are printed once both have finished.
                                if (GameCanvas.hero.canLevelUp) {
                                    int boxX = 10;
                                    int boxW = 220;
                                    if (this.panelPhase > 1) {
                                        this.panelPhase--;
                                        boxX = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth - 220 >> 1)) / this.panelPhase;
                                        boxW = 220 / this.panelPhase;
                                    }
                                    GameMenuScreen.drawWindow(graphics, boxX, 250, boxW, 50);
                                    this.panelY += 60;
                                    if (this.panelY >= 0) {
                                        this.panelY = 0;
                                        if (GameCanvas.hero.canLevelUp && this.panelPhase < 2) {
                                            graphics.drawImage(getPortrait(GameCanvas.hero.stateId, true), boxX + 3, 250, 0);
                                            GameMenuScreen.drawText(graphics, "等级", boxX + 55, 259, 0, 0);
                                            GameMenuScreen.drawText(graphics, "" + GameCanvas.hero.level, boxX + 55 + 25, 259, 0, 39236);
                                            GameMenuScreen.drawText(graphics, "武功", boxX + 105, 259, 0, 0);
                                            GameMenuScreen.drawText(graphics, "" + GameCanvas.hero.calcAttack(), boxX + 105 + 25, 259, 0, 39236);
                                            GameMenuScreen.drawText(graphics, "内力", boxX + 155, 259, 0, 0);
                                            GameMenuScreen.drawText(graphics, "" + GameCanvas.hero.calcMaxMp(), boxX + 155 + 25, 259, 0, 39236);
                                            GameMenuScreen.drawText(graphics, "防御", boxX + 105, 275, 0, 0);
                                            GameMenuScreen.drawText(graphics, "" + GameCanvas.hero.calcArmor(), boxX + 105 + 25, 275, 0, 39236);
                                            GameMenuScreen.drawText(graphics, "暴击", boxX + 155, 275, 0, 0);
                                            GameMenuScreen.drawText(graphics, "" + GameCanvas.hero.calcCritChance(), boxX + 155 + 25, 275, 0, 39236);
                                            graphics.drawImage(GameCanvas.fiveKeyImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 25 + GameCanvas.frameCounter % 2, 17);
                                        }
                                    }
                                    // Keys are cleared every frame until the window has finished
                                    // widening, so the continue key cannot skip the animation;
                                    // panelDone then lets state 20 accept it.
                                    if (this.panelPhase == 1) {
                                        this.panelDone = true;
                                    } else {
                                        GameCanvas.clearKeys();
                                    }
                                    graphics.drawImage(GameMenuScreen.levelUpTitle, (GameCanvas.screenWidth >> 1) + this.panelY, 220, 17);
                                } else {
                                    this.panelDone = true;
                                    graphics.drawImage(GameCanvas.fiveKeyImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 25 + GameCanvas.frameCounter % 2, 17);
                                }
                            }
                            // Left column (combo, experience, items) slides in from x -110 while
                            // the right column (top hit, cultivation, coins) slides in from the
                            // right edge, both driven by the same scrollY.
                            GameMenuScreen.drawWindow(graphics, -110 + this.scrollY, 40, 110, 35);
                            graphics.drawImage(GameMenuScreen.goldLabel, -102 + this.scrollY, 40, 0);
                            GameMenuScreen.drawText(graphics, "" + this.maxCombo, -75 + this.scrollY, 52, 0, 0);
                            GameMenuScreen.drawWindow(graphics, -110 + this.scrollY, 80, 110, 35);
                            graphics.drawImage(GameMenuScreen.expLabel, -102 + this.scrollY, 80, 0);
                            GameMenuScreen.drawText(graphics, "" + this.battleExp, -75 + this.scrollY, 92, 0, 0);
                            GameMenuScreen.drawWindow(graphics, -110 + this.scrollY, 120, 110, 82);
                            graphics.drawImage(GameMenuScreen.itemsLabel, -102 + this.scrollY, 120, 0);
                            // Only the coin row exists, so a no-items line is shown instead of the
                            // list.
                            if (this.loot.length == 1) {
                                GameMenuScreen.drawText(graphics, "没有获得物品", -100 + this.scrollY, 144, 0, 0);
                            }
                            // Item rows start at loot index 1, 14 px apart, each shown as name and
                            // count.
                            for (int idx = 1; idx < this.loot.length; idx++) {
                                String[] names = DataTables.findEquipNames(this.loot[idx][0]);
                                GameMenuScreen.drawText(graphics, names[0] + " X " + this.loot[idx][1], -75 + this.scrollY, 134 + (idx - 1) * 14, 0, 0);
                            }
                            GameMenuScreen.drawWindow(graphics, GameCanvas.screenWidth - this.scrollY, 40, 110, 35);
                            graphics.drawImage(GameMenuScreen.powerLabel, GameCanvas.screenWidth + 8 - this.scrollY, 40, 0);
                            GameMenuScreen.drawText(graphics, "" + this.maxHit, GameCanvas.screenWidth + 35 - this.scrollY, 52, 0, 0);
                            GameMenuScreen.drawWindow(graphics, GameCanvas.screenWidth - this.scrollY, 80, 110, 35);
                            graphics.drawImage(GameMenuScreen.moneyLabel, GameCanvas.screenWidth + 8 - this.scrollY, 80, 0);
                            GameMenuScreen.drawText(graphics, "" + this.calcTotalCultivation(), GameCanvas.screenWidth + 35 - this.scrollY, 92, 0, 0);
                            GameMenuScreen.drawWindow(graphics, GameCanvas.screenWidth - this.scrollY, 120, 110, 35);
                            graphics.drawImage(GameMenuScreen.dropMoneyLabel, GameCanvas.screenWidth + 8 - this.scrollY, 120, 0);
                            GameMenuScreen.drawText(graphics, "" + this.loot[0][1], GameCanvas.screenWidth + 35 - this.scrollY, 132, 0, 0);
                            GameMenuScreen.drawTitleStripe(graphics, 20, this.sliderX);
                            graphics.drawImage(GameMenuScreen.victoryTitle, (GameCanvas.screenWidth >> 1) + this.sliderOffset, 2, 17);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 2:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    // Defeat phases: 4 slides the defeat title in, 5 fades using tickCounter as
                    // the fade step, and 6 blacks out the screen with the centred defeat text
                    // while keys are swallowed.
                    switch (phase) {
                        case 4: {
                            sliderOffset += 60;
                            if (this.sliderOffset >= 0) {
                                this.sliderOffset = 0;
                            }
                            graphics.drawImage(GameMenuScreen.defeatTitle, (GameCanvas.screenWidth >> 1) + this.sliderOffset, (GameCanvas.screenHeight >> 1) - 30, 17);
                            break;
                        }
                        case 5:
                            FireBackground.getInstance().fillFade(graphics, (byte) tickCounter, false);
                            break;
                        case 6: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            GameCanvas.instance.setDialogText(this.defeatText[0]);
                            GameCanvas.instance.drawDialog(this.defeatText[0], graphics, (GameCanvas.screenWidth - this.defeatText[0].length() * GameCanvas.charWidth) / 2, (GameCanvas.screenHeight - GameCanvas.lineHeight) / 2 - GameCanvas.lineHeight, 16767884);
                            GameCanvas.clearKeys();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 4:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    break;
                // Hero cut-in: the health bar and the two hit-effect layers are shown during its
                // first two phases while frameCounter is below 10; hitEffect sits behind the
                // fighters and hitEffectBack in front, 20 px higher.
                case 11:
                    if (getState() != 13) {
                        GameCanvas.players[activeIndex].drawHealthBar(graphics);
                    }
                    if (frameCounter < 10 && phase < 2 && selectedSkill != 0) {
                        hitEffect.paintStatic(graphics, true, GameCanvas.players[activeIndex].bonusPoints + 4 - FireBackground.getInstance().scrollX, GameCanvas.players[activeIndex].screenLimitY);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    if (frameCounter < 10 && phase < 2 && selectedSkill != 0) {
                        hitEffectBack.paintStatic(graphics, true, GameCanvas.players[activeIndex].bonusPoints + 5 - FireBackground.getInstance().scrollX, GameCanvas.players[activeIndex].screenLimitY - 20);
                    }
                    break;
                // Member cut-in uses the member's own pauseCounter instead of frameCounter and
                // keeps the effects up through phase 2.
                case 12:
                    if (getState() != 13) {
                        GameCanvas.players[activeIndex].drawHealthBar(graphics);
                    }
                    if (GameCanvas.players[activeIndex].pauseCounter < 10 && phase < 3) {
                        hitEffect.paintStatic(graphics, true, GameCanvas.players[activeIndex].bonusPoints + 4 - FireBackground.getInstance().scrollX, GameCanvas.players[activeIndex].screenLimitY);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    if (GameCanvas.players[activeIndex].pauseCounter < 10 && phase < 3) {
                        hitEffectBack.paintStatic(graphics, true, GameCanvas.players[activeIndex].bonusPoints - FireBackground.getInstance().scrollX, GameCanvas.players[activeIndex].screenLimitY - 20);
                    }
                    break;
                case 13:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    break;
                case 15:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    break;
                // Ultimate playback shows only the acting member, its ultimate intro animation and
                // its single target; everyone else is left undrawn.
                case 16:
                    GameCanvas.players[activeIndex].ultimateStart.paintStatic(graphics, GameCanvas.players[activeIndex].isVisible, GameCanvas.players[activeIndex].bonusPoints - FireBackground.getInstance().scrollX, GameCanvas.players[activeIndex].screenLimitY);
                    actors[GameCanvas.players[activeIndex].targetActorIdx].paint(graphics);
                    GameCanvas.players[activeIndex].drawInBattle(graphics);
                    break;
                case 17:
                    actors[GameCanvas.players[activeIndex].targetActorIdx].paint(graphics);
                    GameCanvas.players[activeIndex].drawInBattle(graphics);
                    break;
                case 19:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    break;
                case 21:
                case 22:
                case 23:
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].paint(graphics);
                    }
                    for (int idx = GameCanvas.players.length - 1; idx >= 0; idx--) {
                        if (GameCanvas.players[idx].hp > 0) {
                            GameCanvas.players[idx].drawInBattle(graphics);
                        }
                    }
                    this.drawMessage(graphics, overlayType);
                    break;
                default:
                    break;
            }
            // The hero's cast bar appears beneath it while its charge is full and a cast time is
            // running.
            if (getState() == 11 && phase == 3 && GameCanvas.hero.isSpFull() && GameCanvas.hero.getCastTime() > 0) {
                Fighter2.drawBar(graphics, GameCanvas.hero.bonusPoints - FireBackground.getInstance().scrollX - 16, GameCanvas.hero.screenLimitY + 3, GameCanvas.hero.getCastTime(), GameCanvas.hero.castTicks);
            }
            // Enemy effects by animation state: 2 plays slot 0 with hit box, and 3 drops up to six
            // projectiles. Each extra projectile appears once shotCount passes its threshold.
            // Their y is advanced 50 px here in paint, so they fall one step per drawn frame.
            for (int idx = 0; idx < actors.length; idx++) {
                Fighter fighter = actors[idx];
                switch (fighter.getAnimState()) {
                    case 2:
                        fighter.slots[0].paintWithHitBox(graphics, fighter.isVisible, fighter.slots[0].posX + 10 - FireBackground.getInstance().scrollX, fighter.slots[0].posY - 25, false, false, true);
                        break;
                    case 3: {
                        if (fighter.shotCount > 0) {
                            fighter.paintProjectile(graphics, (byte) 0, fighter.projectiles[0].posX - FireBackground.getInstance().scrollX, fighter.projectiles[0].posY, 2);
                            fighter.projectiles[0].posY += 50;
                        }
                        if (fighter.shotCount > 2) {
                            fighter.paintProjectile(graphics, (byte) 1, fighter.projectiles[1].posX - FireBackground.getInstance().scrollX, fighter.projectiles[1].posY, 2);
                            fighter.projectiles[1].posY += 50;
                        }
                        if (fighter.shotCount > 3) {
                            fighter.paintProjectile(graphics, (byte) 2, fighter.projectiles[2].posX - FireBackground.getInstance().scrollX, fighter.projectiles[2].posY, 2);
                            fighter.projectiles[2].posY += 50;
                        }
                        if (fighter.shotCount > 4) {
                            fighter.paintProjectile(graphics, (byte) 3, fighter.projectiles[3].posX - FireBackground.getInstance().scrollX, fighter.projectiles[3].posY, 2);
                            fighter.projectiles[3].posY += 50;
                        }
                        if (fighter.shotCount > 5) {
                            fighter.paintProjectile(graphics, (byte) 4, fighter.projectiles[4].posX - FireBackground.getInstance().scrollX, fighter.projectiles[4].posY, 2);
                            fighter.projectiles[4].posY += 50;
                        }
                        if (fighter.shotCount > 6) {
                            fighter.paintProjectile(graphics, (byte) 5, fighter.projectiles[5].posX - FireBackground.getInstance().scrollX, fighter.projectiles[5].posY, 2);
                            fighter.projectiles[5].posY += 50;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Party effects by skill effect id: 2 hits the targetIndex enemy, 3 plays slot 2, 4
            // heals healTargetIdx, 5 and 7 show a projectile (effectPhase 0) and then the impact
            // on the target (effectPhase 1), 6 sends five strikes right 40 px per frame, and 8
            // drops six slashes with impact rings.
            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                Fighter2 player = GameCanvas.players[idx];
                // As with enemy projectiles, positions are moved during drawing, so these effects
                // move only when paint runs.
                switch (player.getSkillEffect()) {
                    case 2:
                        player.slots[0].paintWithHitBox(graphics, player.isVisible, actors[targetIndex].bonusPoints - FireBackground.getInstance().scrollX, actors[targetIndex].screenLimitY, false, false, false);
                        break;
                    case 3:
                        player.slots[2].paintWithHitBox(graphics, player.isVisible, player.slots[2].posX + 10 - FireBackground.getInstance().scrollX, player.slots[2].posY - 25, false, false, player.effectFlipped);
                        break;
                    case 4:
                        player.healEffect.paintFrame(graphics, player.isVisible, GameCanvas.players[player.healTargetIdx].bonusPoints - FireBackground.getInstance().scrollX, GameCanvas.players[player.healTargetIdx].screenLimitY - 25, false, false);
                        break;
                    case 5:
                        if (player.effectPhase == 0) {
                            player.ultimateShot.paintFrame(graphics, player.isVisible, player.ultimateShot.posX + 20 - FireBackground.getInstance().scrollX, player.ultimateShot.posY - 25, false, false);
                        }
                        if (player.effectPhase == 1) {
                            player.slots[3].paintWithHitBox(graphics, player.isVisible, actors[player.targetActorIdx].bonusPoints - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY - 25, false, false, false);
                        }
                        break;
                    case 6: {
                        if (player.hitShown[0]) {
                            player.drawEffect(graphics, (byte) 0, player.hitEffects[0].posX, player.hitEffects[0].posY, 1);
                            player.hitEffects[0].posX += 40;
                        }
                        if (player.hitShown[1]) {
                            player.drawEffect(graphics, (byte) 1, player.hitEffects[1].posX, player.hitEffects[1].posY, 1);
                            player.hitEffects[1].posX += 40;
                        }
                        if (player.hitShown[2]) {
                            player.drawEffect(graphics, (byte) 2, player.hitEffects[2].posX, player.hitEffects[2].posY, 1);
                            player.hitEffects[2].posX += 40;
                        }
                        if (player.hitShown[3]) {
                            player.drawEffect(graphics, (byte) 3, player.hitEffects[3].posX, player.hitEffects[3].posY, 1);
                            player.hitEffects[3].posX += 40;
                        }
                        if (player.hitShown[4]) {
                            player.drawEffect(graphics, (byte) 4, player.hitEffects[4].posX, player.hitEffects[4].posY, 1);
                            player.hitEffects[4].posX += 40;
                        }
                        break;
                    }
                    case 7:
                        if (player.effectPhase == 0) {
                            player.ultimateShot.paintFrame(graphics, player.isVisible, player.ultimateShot.posX - 30 - FireBackground.getInstance().scrollX, player.ultimateShot.posY - 20, false, false);
                        }
                        if (player.effectPhase == 1) {
                            player.slots[3].paintWithHitBox(graphics, player.isVisible, actors[player.targetActorIdx].bonusPoints - FireBackground.getInstance().scrollX - 97, player.ultimateShot.posY - 20, false, false, false);
                        }
                        break;
                    case 8: {
                        if (player.slashTimer > 0) {
                            player.drawEffect(graphics, (byte) 0, player.slashEffects[0].posX - FireBackground.getInstance().scrollX, player.slashEffects[0].posY, 2);
                            player.slashEffects[0].posY += 50;
                        }
                        if (player.slashTimer > 2) {
                            player.drawEffect(graphics, (byte) 1, player.slashEffects[1].posX - FireBackground.getInstance().scrollX, player.slashEffects[1].posY, 2);
                            player.slashEffects[1].posY += 50;
                        }
                        if (player.slashTimer > 3) {
                            player.drawEffect(graphics, (byte) 2, player.slashEffects[2].posX - FireBackground.getInstance().scrollX, player.slashEffects[2].posY, 2);
                            player.slashEffects[2].posY += 50;
                        }
                        if (player.slashTimer > 4) {
                            player.drawEffect(graphics, (byte) 3, player.slashEffects[3].posX - FireBackground.getInstance().scrollX, player.slashEffects[3].posY, 2);
                            player.slashEffects[3].posY += 50;
                        }
                        if (player.slashTimer > 5) {
                            player.drawEffect(graphics, (byte) 4, player.slashEffects[4].posX - FireBackground.getInstance().scrollX, player.slashEffects[4].posY, 2);
                            player.slashEffects[4].posY += 50;
                        }
                        if (player.slashTimer > 6) {
                            player.drawEffect(graphics, (byte) 5, player.slashEffects[5].posX - FireBackground.getInstance().scrollX, player.slashEffects[5].posY, 2);
                            player.slashEffects[5].posY += 50;
                        }
                        if (player.slashDone[0]) {
                            player.ringEffect.paintCycle(graphics, 3, player.slashEffects[0].posX - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY, false, false);
                        }
                        if (player.slashDone[1]) {
                            player.ringEffect.paintCycle(graphics, 3, player.slashEffects[1].posX - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY, false, false);
                        }
                        if (player.slashDone[2]) {
                            player.ringEffect.paintCycle(graphics, 3, player.slashEffects[2].posX - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY, false, false);
                        }
                        if (player.slashDone[3]) {
                            player.ringEffect.paintCycle(graphics, 3, player.slashEffects[3].posX - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY, false, false);
                        }
                        if (player.slashDone[4]) {
                            player.ringEffect.paintCycle(graphics, 3, player.slashEffects[4].posX - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY, false, false);
                        }
                        if (player.slashDone[5]) {
                            player.ringEffect.paintCycle(graphics, 3, player.slashEffects[5].posX - FireBackground.getInstance().scrollX, actors[player.targetActorIdx].screenLimitY, false, false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Ultimate menu (state 13) drawing: the night backdrop, the sliding title and one name
            // box per usable entry. Slot 0 sits at centre y 120, slot 1 at x 4 y 160, member 1 at
            // centre y 200 and member 2 at x 132 y 160. The boxes widen as textSplit drops here
            // each frame.
            if (getState() != 1 && getState() != 20 && getState() != 2) {
                if (getState() == 13) {
                    this.sliderX -= 60;
                    if (this.sliderX <= 0) {
                        this.sliderX = 0;
                        this.sliderOffset += 60;
                    }
                    if (this.sliderOffset >= 0) {
                        this.sliderOffset = 0;
                    }
                    // The centred x is computed from the first box's text as left over from the
                    // previous frame, and the later boxes reuse it.
                    int boxW = GameCanvas.charWidth * this.currentText.length() + 60;
                    int boxX = GameCanvas.screenWidth - boxW >> 1;
                    if (textSplit > 1) {
                        textSplit--;
                        boxX = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth - boxW >> 1)) / textSplit;
                    }
                    drawBackground(graphics);
                    GameMenuScreen.drawTitleStripe(graphics, 55, this.sliderX);
                    graphics.drawImage(GameMenuScreen.ultimateTitle, (GameCanvas.screenWidth >> 1) + this.sliderOffset, 40, 17);
                    this.currentText = getSkillName((short) 20);
                    this.currentText.length();
                    if (skillSlots[3][1] > 0 && this.slotAvailable[0] > 0) {
                        drawNameBox(graphics, boxX, 120);
                        if (textSplit < 2) {
                            ImageUtil.drawWithMode(graphics, GameMenuScreen.arrowImage, boxX + 10, 133, 0, ImageUtil.anchorCenter);
                            drawPortrait(graphics, GameCanvas.hero.stateId, boxX + 20, 125, false);
                        }
                    }
                    if (skillSlots[4][1] > 0 && this.slotAvailable[1] > 0) {
                        this.currentText = getSkillName((short) 27);
                        drawNameBox(graphics, 4, 160);
                        if (textSplit < 2) {
                            ImageUtil.drawWithMode(graphics, GameMenuScreen.arrowImage, 12, 175, 0, 0);
                            drawPortrait(graphics, GameCanvas.hero.stateId, 20, 167, false);
                        }
                    }
                    if (GameCanvas.players.length != 1) {
                        if (GameCanvas.players.length < 3) {
                            if (GameCanvas.players[1].hp > 0 && this.slotAvailable[2] > 0) {
                                this.currentText = getSkillName(GameCanvas.players[1].getTeamUltimateId());
                                if (textSplit >= 0) {
                                    drawNameBox(graphics, boxX, 200);
                                }
                                if (textSplit < 2) {
                                    ImageUtil.drawWithMode(graphics, GameMenuScreen.arrowImage, boxX + 10, 214, 0, ImageUtil.anchorTop);
                                    drawPortrait(graphics, GameCanvas.players[1].stateId, boxX + 20, 207, false);
                                }
                            }
                        } else {
                            if (GameCanvas.players[1].hp > 0 && this.slotAvailable[2] > 0) {
                                this.currentText = getSkillName(GameCanvas.players[1].getTeamUltimateId());
                                if (textSplit >= 0) {
                                    drawNameBox(graphics, boxX, 200);
                                }
                                if (textSplit < 2) {
                                    ImageUtil.drawWithMode(graphics, GameMenuScreen.arrowImage, boxX + 10, 214, 0, ImageUtil.anchorTop);
                                    drawPortrait(graphics, GameCanvas.players[1].stateId, boxX + 20, 207, false);
                                }
                            }
                            if (GameCanvas.players[2].hp > 0 && this.slotAvailable[3] > 0) {
                                this.currentText = getSkillName(GameCanvas.players[2].getTeamUltimateId());
                                if (textSplit >= 0) {
                                    drawNameBox(graphics, 132, 160);
                                }
                                if (textSplit < 2) {
                                    ImageUtil.drawWithMode(graphics, GameMenuScreen.arrowImage, 145, 175, 0, ImageUtil.anchorBottom);
                                    drawPortrait(graphics, GameCanvas.players[2].stateId, 153, 167, false);
                                }
                            }
                        }
                    }
                    // Remaining menu time drawn as a bar out of 100 from ultimateTimer.
                    GameMenuScreen.drawTimerBar(graphics, (GameCanvas.screenWidth >> 1) - 53, 80, 100, this.ultimateTimer, true, 100);
                    if (extraHintOn || extraHintOn2) {
                        if (overlayType == 4 || overlayType == 5) {
                            this.drawMessage(graphics, overlayType);
                        }
                    }
                }
                // The rage bar is drawn only while rage is above zero.
                if (rage != 0) {
                    GameMenuScreen.drawProgressBar(graphics, 5, 273, 155, 100, rage, 100);
                }
            }
            // Enemies flying toward the hero draw at lastPosition, which tick moves; each enemy's
            // particle trail draws while its trailShown flag is set.
            for (int idx = 0; idx < actors.length; idx++) {
                if (actors[idx].flyingToHero) {
                    Fighter fighter = actors[idx];
                    fighter.lastPosition.paintStatic(graphics, fighter.isVisible, fighter.lastPosition.posX - FireBackground.getInstance().scrollX, fighter.lastPosition.posY);
                }
                actors[idx].effect.paintParticles(graphics, actors[idx].trailShown);
            }
            // The item menu covers the whole screen: the tab row, then either the bag with member
            // slots or the enemy status page.
            if (getState() == 19) {
                graphics.setColor(7890006);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawTabs(graphics, 2, 2, GameCanvas.screenWidth - 4, 37);
                if (this.menuTab == 0) {
                    drawInventory(graphics);
                    GameMenuScreen.drawButtons(graphics, true);
                } else {
                    drawCharacterStats(graphics);
                }
                GameMenuScreen.drawButtons(graphics, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuffer().append("fire draw====>").append(e.toString()).toString();
        }
    }

    /**
     * Number of decimal digits for 0..999999, 0 for negatives and 1 from one million up. It is
     * used to place the slash between two drawn numbers. For example, 250 gives 3.
     */
    private static int getDigitCount(int value) {
        if (value < 0) {
            return 0;
        }
        if (value < 10) {
            return 1;
        }
        if (value < 100) {
            return 2;
        }
        if (value < 1000) {
            return 3;
        }
        if (value < 10000) {
            return 4;
        }
        if (value < 100000) {
            return 5;
        }
        return value < 1000000 ? 6 : 1;
    }

    /**
     * Switches the battle state. The old state is kept in previousState unless it is the ultimate
     * menu, so setState(previousState) from 13 or 19 returns to the state before the menu.
     * Entering 4, 11 or 12 clears pending keys so the press that triggered them is not reused.
     * Entering 18 also clears every enemy's pending flag.
     */
    public static void setState(byte newState) {
        if (state != 13) {
            previousState = state;
        }
        state = newState;
        switch (newState) {
            case 4:
            case 11:
            case 12:
                GameCanvas.clearKeys();
                break;
            case 18:
                for (int idx = 0; idx < actors.length; idx++) {
                    actors[idx].pending = false;
                }
                GameCanvas.clearKeys();
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Pans the camera 20 px per call so that player index ends near screen x 110 to 120, and
     * returns true once it does or an edge is hit. Panning right stops when the view's right edge
     * reaches 340. Panning left clamps the scroll at 0. For the hero itself bonusPoints equals
     * target, so the view pans left.
     */
    private static boolean moveCameraToActor(byte index) {
        int target = GameCanvas.hero.bonusPoints;
        // Already exactly at x 120: no pan needed.
        if (GameCanvas.players[index].bonusPoints - FireBackground.getInstance().scrollX == 120) {
            return true;
        }
        if (GameCanvas.players[index].bonusPoints > target) {
            if (FireBackground.getInstance().scrollX + GameCanvas.screenWidth >= 340) {
                return true;
            }
            FireBackground.getInstance().scrollX += 20;
            return GameCanvas.players[index].bonusPoints - FireBackground.getInstance().scrollX <= 110;
        } else {
            FireBackground.getInstance().scrollX -= 20;
            if (FireBackground.getInstance().scrollX <= 0) {
                FireBackground.getInstance().scrollX = 0;
                return true;
            }
            return GameCanvas.players[index].bonusPoints - FireBackground.getInstance().scrollX >= 110;
        }
    }

    /**
     * Pans the camera back to savedCameraX 20 px per call and returns true on the call that
     * reaches it, snapping exactly onto it. For example, saved 40 from scroll 100 moves 80, 60,
     * then 40 and returns true on the third call. When already equal, the first call overshoots by
     * 20, snaps back, and returns true.
     */
    public final boolean moveCameraToTarget() {
        if (this.savedCameraX < FireBackground.getInstance().scrollX) {
            FireBackground.getInstance().scrollX -= 20;
            if (FireBackground.getInstance().scrollX <= this.savedCameraX) {
                FireBackground.getInstance().scrollX = (short) savedCameraX;
                return true;
            }
        } else {
            FireBackground.getInstance().scrollX += 20;
            if (FireBackground.getInstance().scrollX >= this.savedCameraX) {
                FireBackground.getInstance().scrollX = (short) savedCameraX;
                return true;
            }
        }

        return false;
    }

    /**
     * Starts an ultimate from the state 13 menu. It spends its rage cost, aims it, puts every
     * living fighter on both sides into mode 4, and enters state 14, which waits for the fade
     * before state 16 plays it.
     */
    private void useUltimate(int playerIdx, byte mode, short skillId) {
        try {
            showAll();
            ultimateEffect.setAnimationData(20);
            // Marks an ultimate as running so tick will not reopen the menu. It also releases the
            // member-skill lock and restarts the cut-in counters.
            battleStarted = true;
            guardQueued = false;
            phase = 0;
            stateTimer = -1;
            textSplit = 0;
            frameCounter = 0;
            busy = false;
            short savedRage = rage;
            short[][] skillTable = DataTables.ultimateStats;
            int skillRow = -1;
            // Uses the last ultimateStats row whose column 0 equals skillId. Its column 2 is the
            // rage cost. If no row matches, skillRow stays -1, the lookup throws, and the catch
            // prints it with the changes above already applied.
            for (int idx = 0; idx < DataTables.ultimateStats.length; idx++) {
                if (DataTables.ultimateStats[idx][0] == skillId) {
                    skillRow = idx;
                }
            }
            short skillCost = skillTable[skillRow][2];
            rageFull = false;
            rage = (short) (savedRage - skillCost);
            activeIndex = GameCanvas.players[playerIdx].playerIndex;
            GameCanvas.players[playerIdx].moveState = 4;
            savedCameraX = FireBackground.getInstance().scrollX;
            // Ultimate 27 targets the enabled enemy with the smallest x, the leftmost one. Other
            // ultimates use the player's own findTarget.
            if (skillId == 27) {
                Fighter2 player = GameCanvas.players[playerIdx];
                short nearestIdx = targetIndex;
                int nearestX = -1;
                for (short idx = 0; idx < actors.length; idx++) {
                    int actorX = actors[idx].bonusPoints;
                    if (actors[idx].isEnabled) {
                        if (nearestX == -1) {
                            nearestX = actorX;
                            nearestIdx = idx;
                        } else if (nearestX > actorX) {
                            nearestX = actorX;
                            nearestIdx = idx;
                        }
                    }
                }
                player.targetActorIdx = nearestIdx;
            } else {
                GameCanvas.players[playerIdx].targetActorIdx = GameCanvas.players[playerIdx].findTarget();
            }
            // A negative target falls back to targetIndex so paint can index actors with it.
            if (GameCanvas.players[playerIdx].targetActorIdx < 0) {
                GameCanvas.players[playerIdx].targetActorIdx = targetIndex;
            }
            // Living members are reset to idle mode 4 with cleared timers and no pending effect,
            // so no half-finished action carries into the ultimate.
            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                if (GameCanvas.players[idx].hp > 0) {
                    GameCanvas.players[idx].moveTicks = 0;
                    GameCanvas.players[idx].subPhase = 0;
                    GameCanvas.players[idx].castTicks = 0;
                    GameCanvas.players[idx].actionTicks = 0;
                    GameCanvas.players[idx].canAct = true;
                    GameCanvas.players[idx].holdingTarget = false;
                    GameCanvas.players[idx].setMode((byte) 4);
                    GameCanvas.players[idx].changeState((byte) 0);
                    GameCanvas.players[idx].setSkillEffect((byte) 0);
                    GameCanvas.players[idx].selectAnimationFrame();
                }
            }
            // Living enemies are unpaused and turned to direction 3 in idle mode 4.
            for (int idx = 0; idx < actors.length; idx++) {
                if (actors[idx].hp > 0) {
                    actors[idx].isPaused = false;
                    actors[idx].setMode((byte) 4);
                    actors[idx].setDirection((byte) 3);
                    actors[idx].setState((byte) 0);
                    actors[idx].selectAnimationFrame();
                }
            }
            setState((byte) 14);
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuffer().append("useAoYi====>").append(e.toString()).toString();
        }
    }

    /**
     * Starts a skill cut-in for party index playerIdx and then enters state mode (11 for the hero,
     * 12 for members). Level 0 to 2 is a hero skill level and picks frameJumpA 27, 30 or 55; a
     * negative level marks a member skill and leaves it unchanged.
     */
    private void useSkill(short playerIdx, byte mode, int level) {
        try {
            switch (level) {
                case 0:
                    GameCanvas.players[playerIdx].frameJumpA = 27;
                    break;
                case 1:
                    GameCanvas.players[playerIdx].frameJumpA = 30;
                    break;
                case 2:
                    GameCanvas.players[playerIdx].frameJumpA = 55;
            }
            // Hides everyone except the actor, so the cut-in shows it alone, and saves the camera
            // for the pan back.
            busy = true;
            stateTimer = -1;
            activeIndex = GameCanvas.players[playerIdx].playerIndex;
            GameCanvas.players[playerIdx].setMode((byte) 4);
            GameCanvas.players[playerIdx].selectAnimationFrame();
            GameCanvas.players[playerIdx].canAct = false;
            GameCanvas.players[playerIdx].castTicks = 0;
            GameCanvas.players[playerIdx].pauseCounter = 0;
            GameCanvas.players[playerIdx].subPhase = 0;
            GameCanvas.players[playerIdx].resetSlashEffects();
            hideAll(activeIndex, -1);
            GameCanvas.players[playerIdx].moveState = 4;
            savedCameraX = FireBackground.getInstance().scrollX;
            // A member skill spends all its charge: hitCount goes to 0 and the member takes its
            // enemy-hit step.
            if (level < 0) {
                GameCanvas.players[playerIdx].hitCount = 0;
                GameCanvas.players[playerIdx].moveTicks = 0;
                GameCanvas.players[playerIdx].takeEnemyHit();
                GameCanvas.players[playerIdx].changeState((byte) 0);
            } else {
                // Hero skill: charge is rescaled against the current threshold with integer steps.
                // For example, hitCount 150 at threshold 200 gives 1500 / 200 = 7, then 700 / 10 =
                // 70. The skill cost then comes off skillLevel. If the rescaled value equals the
                // threshold one level below the cost, charge restarts at 0. A cost of 0 would
                // index -1 and end in the catch.
                short skillLv = GameCanvas.players[playerIdx].getSkillCost();
                GameCanvas.hero.hitCount = (short) (GameCanvas.hero.hitCount * 10 / BattleScreen.damageThresholds[skillLevel] * 100 / 10);
                skillLevel -= GameCanvas.hero.getSkillCost();
                if (GameCanvas.hero.hitCount == BattleScreen.damageThresholds[skillLv - 1]) {
                    GameCanvas.hero.hitCount = 0;
                }
            }
            // State change comes last, so its key clearing also drops the key that started the
            // skill.
            setState(mode);
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuffer().append("useSkill====>").append(e.toString()).toString();
        }
    }


    /**
     * Advances the battle one frame. It checks for victory and defeat, opens the ultimate menu
     * when rage allows, runs the current state's logic, moves flying enemies, and then handles
     * keys for the state that results.
     */
    public final void tick() {
        try {
            // With no enabled enemy left, switch to victory. The loop waits while any enemy is
            // still flying toward the hero or showing its trail, and phase is reset only when
            // victory is not already running.
            if (noActorsReady()) {
                int idx = 0;
                while (true) {
                    if (idx < actors.length) {
                        if (actors[idx].flyingToHero) {
                            break;
                        }
                        if (!actors[idx].trailShown) {
                            idx++;
                            continue;
                        }

                        break;
                    }
                    if (state != 1 && state != 20) {
                        phase = 0;
                    }
                    setState((byte) 1);
                    break;
                }
            }
            // A downed hero forces the defeat state every frame, overriding anything set above.
            if (GameCanvas.hero.hp <= 0) {
                setState((byte) 2);
            }
            int rageReady;
            // The ultimate menu may open only when rage is full, the hero's act state is not 16,
            // no living member is resting (restTimer above 0), and no enemy has a pending action.
            rageCheck:
            {
                if (!rageFull) {
                    rageReady = 0;
                } else {
                    byte heroAction = GameCanvas.hero.actState;
                    if (heroAction != 16) {
                        for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                            if (GameCanvas.players[idx].hp > 0 && GameCanvas.players[idx].restTimer > 0) {
                                rageReady = 0;
                                break rageCheck;
                            }
                        }
                        for (int idx = 0; idx < actors.length; idx++) {
                            if (actors[idx].pending) {
                                rageReady = 0;
                                break rageCheck;
                            }
                        }
                        rageReady = 1;
                    } else {
                        rageReady = 0;
                    }
                }
            }
            // Clamp the gauge to 0..100 and open the menu, unless an ultimate is already under
            // way.
            if (rageReady != 0) {
                short rageNow = rage;
                rage = rageNow;
                if (rageNow < 0) {
                    rage = 0;
                }
                if (rage >= 100) {
                    rageFull = true;
                    rage = 100;
                }
                if (!battleStarted) {
                    battleEnded = true;
                    setState((byte) 13);
                }
            }
            // With no charge left, reset the hero's energy mark so it flashes again next time.
            if (skillLevel == 0) {
                GameCanvas.hero.energyMarkStage = 0;
            }
            // Menu timer drains 2 per frame while any slot is still usable, or 10 once all four
            // are spent, so the menu closes quickly after its last choice.
            if (ultimateTimer > 0) {
                int idx = 0;
                int allEmpty;
                while (true) {
                    if (idx >= this.slotAvailable.length) {
                        allEmpty = 1;
                        break;
                    }
                    if (this.slotAvailable[idx] > 0) {
                        allEmpty = 0;
                        break;
                    }
                    idx++;
                }
                if (allEmpty != 0) {
                    ultimateTimer -= 10;
                } else {
                    ultimateTimer -= 2;
                }
            }
            switch (state) {
                case 0: {
                    // First frame back from an ultimate: drop its flags so rage and skills work
                    // again.
                    if (battleStarted) {
                        battleEnded = false;
                        skillQueued = false;
                        battleStarted = false;
                    }
                    if (!GameCanvas.paused) {
                        if (stateTimer > 0) {
                            stateTimer--;
                        }
                        if (stateTimer == 0) {
                            stateTimer = -1;
                        }
                    }
                    // Rage decays by one every third frame while the gauge is not full.
                    if (rage > 0 && !rageFull && GameCanvas.frameCounter % 3 == 1) {
                        rage--;
                    }
                    // Slots are refilled every frame of normal play, so each ultimate is offered
                    // once per menu opening.
                    resetSlots();
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    // Party members stay frozen while the intro message is up; enemies keep
                    // updating.
                    if (!introVisible) {
                        for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                            if (GameCanvas.players[idx].isVisible) {
                                GameCanvas.players[idx].updateState();
                            }
                        }
                    }
                    // Tutorial: the first time the hero reaches charge level 1, show the skill
                    // hint (overlay 2).
                    if (skillHintOn && skillLevel == 1) {
                        overlayType = 2;
                        setState((byte) 22);
                    }
                    // Tutorial: when member 1's charge is full and no skill is running, show the
                    // member hint (overlay 3) in step 1 of state 22.
                    if (enemyHintOn && !busy && GameCanvas.players[1].isSpFull()) {
                        overlayType = 3;
                        subState = 1;
                        setState((byte) 22);
                    }
                    break;
                }
                case 1:
                    // Until the results panel is done, input is swallowed so nothing skips the
                    // victory sequence.
                    if (!panelDone) {
                        GameCanvas.clearKeys();
                    }
                    switch (phase) {
                        case 0:
                            for (int idx = 0; idx < actors.length; idx++) {
                                actors[idx].update();
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                GameCanvas.players[idx].updateState();
                                GameCanvas.players[idx].castTicks = 0;
                            }
                            // Wait six frames for the last blows to finish, then award the summed
                            // experience to every living member.
                            if (tryWait(5)) {
                                int gain = this.calcTotalExp();
                                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                    if (GameCanvas.players[idx].hp > 0) {
                                        GameCanvas.players[idx].expGained += gain;
                                    }
                                }
                                battleExp = this.calcTotalExp();
                                tickCounter = 0;
                                phase = 1;
                            }
                            break;
                        case 1:
                            // Reveal everyone, put the living into victory pose 4 and the fallen
                            // into 50, then add the battle's cultivation points.
                            showAll();
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                GameCanvas.players[idx].updateState();
                                if (GameCanvas.players[idx].hp > 0) {
                                    GameCanvas.players[idx].setMode((byte) 4);
                                    GameCanvas.players[idx].selectAnimationFrame();
                                } else {
                                    GameCanvas.players[idx].setMode((byte) 50);
                                    GameCanvas.players[idx].selectAnimationFrame();
                                }
                            }
                            GameMenuScreen.addCultivation(this.calcTotalCultivation());
                            phase = 2;
                            break;
                        case 2:
                            // Reset the title slides that paint's victory phase 4 will play.
                            sliderX = GameCanvas.screenWidth;
                            sliderOffset = -GameCanvas.screenWidth;
                            phase = 3;
                            break;
                        case 3: {
                            // Applies at most one level per member per frame. A member with enough
                            // experience loses that level's cost, gains a level and a full heal.
                            // continue leaves levelDone unset while more levels remain, so the
                            // loop resumes next frame. canLevelUp is set after the last one.
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                if (GameCanvas.players[idx].hasExpToLevelUp()) {
                                    GameCanvas.players[idx].expGained -= GameCanvas.players[idx].getExpNeeded();
                                    GameCanvas.players[idx].level++;
                                    GameCanvas.players[idx].hp = GameCanvas.players[idx].calcMaxHp();
                                    if (GameCanvas.players[idx].hasExpToLevelUp()) {
                                        continue;
                                    }
                                    GameCanvas.players[idx].canLevelUp = true;
                                }
                                GameCanvas.players[idx].levelDone = true;
                            }
                            // Move on to the results panel only after every member has finished
                            // levelling.
                            int idx = 0;
                            int allDone;
                            while (true) {
                                if (idx >= GameCanvas.players.length) {
                                    allDone = 1;
                                    break;
                                }
                                if (!GameCanvas.players[idx].levelDone) {
                                    allDone = 0;
                                    break;
                                }
                                idx++;
                            }
                            if (allDone != 0) {
                                phase = 4;
                            }
                            break;
                        }
                        case 4:
                            showAll();
                            setState((byte) 20);
                            break;
                    }
                    break;
                case 2:
                    // Defeat sequence: phase 0 poses the fallen and waits for their animations,
                    // phase 1 drops the hero, phases 2 and 3 take a frame each, and 4 to 6 are
                    // timed screens before battleState 7.
                    switch (phase) {
                        case 0: {
                            for (int idx = 0; idx < actors.length; idx++) {
                                actors[idx].update();
                                actors[idx].setMode((byte) 4);
                                actors[idx].selectAnimationFrame();
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                GameCanvas.players[idx].updateState();
                                GameCanvas.players[idx].castTicks = 0;
                                if (GameCanvas.players[idx].hp > 0) {
                                    GameCanvas.players[idx].setMode((byte) 4);
                                    GameCanvas.players[idx].selectAnimationFrame();
                                }
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                GameCanvas.players[idx].updateState();
                                GameCanvas.players[idx].castTicks = 0;
                                // Downed members other than the hero switch to the lying pose 50
                                // once their current animation ends; holdFrame keeps them from
                                // being re-posed.
                                if (GameCanvas.players[idx].hp <= 0 && idx != 0 && !GameCanvas.players[idx].holdFrame && GameCanvas.players[idx].isFrameDone()) {
                                    GameCanvas.players[idx].setMode((byte) 50);
                                    GameCanvas.players[idx].selectAnimationFrame();
                                    GameCanvas.players[idx].holdFrame = true;
                                }
                            }
                            // The hero plays animation 13 once, and holdFrame stops it restarting
                            // each frame.
                            if (!GameCanvas.hero.holdFrame) {
                                GameCanvas.hero.setMode((byte) 13);
                                GameCanvas.hero.selectAnimationFrame();
                            }
                            GameCanvas.hero.holdFrame = true;
                            // Proceed only when every downed member's lying animation has
                            // finished.
                            int idx = 0;
                            int allDown;
                            while (true) {
                                if (idx >= GameCanvas.players.length) {
                                    allDown = 1;
                                    break;
                                }
                                if (GameCanvas.players[idx].hp <= 0) {
                                    GameCanvas.players[idx].setMode((byte) 50);
                                    if (!GameCanvas.players[idx].isFrameDone()) {
                                        allDown = 0;
                                        break;
                                    }
                                }
                                idx++;
                            }
                            if (allDown != 0) {
                                GameCanvas.hero.holdFrame = false;
                                tickCounter = 0;
                                phase = 1;
                            }
                            break;
                        }
                        case 1:
                            if (GameCanvas.hero.isFrameDone()) {
                                GameCanvas.hero.setMode((byte) 50);
                                GameCanvas.hero.selectAnimationFrame();
                                GameCanvas.hero.holdFrame = true;
                                phase = 2;
                            }
                            break;
                        case 2:
                            phase = 3;
                            break;
                        case 3:
                            phase = 4;
                            break;
                        case 4:
                            // tickCounter was zeroed at the end of phase 0, so this waits 16
                            // frames.
                            if (tryWait(15)) {
                                tickCounter = 0;
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Counts on from 0 after the reset above and returns on its 16th call,
                            // leaving tickCounter at 16, which paint also uses as the fade step.
                            if (tryWait(15)) {
                                phase = 6;
                            }
                            break;
                        case 6:
                            // Continues from 16, so this phase lasts 25 more frames before handing
                            // control back with battleState 7.
                            if (tryWait(40)) {
                                GameCanvas.battleState = 7;
                                phase = 0;
                            }
                            break;
                    }
                    break;
                case 3:
                    break;
                case 4:
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                        if (GameCanvas.players[idx].isVisible) {
                            GameCanvas.players[idx].updateState();
                        }
                    }
                    break;
                case 11:
                    switch (phase) {
                        // Hero cut-in: pan to the hero; skills 0 and 2 start the wind-up pose 6.
                        case 0:
                            if (moveCameraToActor((byte) activeIndex)) {
                                if (selectedSkill == 0 || selectedSkill == 2) {
                                    GameCanvas.players[activeIndex].setMode((byte) 6);
                                    GameCanvas.players[activeIndex].selectAnimationFrame();
                                }
                                GameCanvas.players[activeIndex].holdingTarget = true;
                                phase = 1;
                            }
                            break;
                        case 1:
                            // When the wind-up ends, skills 0 and 2 switch to pose 23. The hold
                            // ends on the 13th frame, because frameCounter++ > 11 first holds when
                            // the old value is 12.
                            if ((selectedSkill == 0 || selectedSkill == 2) && GameCanvas.players[activeIndex].isFrameDone()) {
                                GameCanvas.players[activeIndex].setMode((byte) 23);
                                GameCanvas.players[activeIndex].selectAnimationFrame();
                            }
                            if (frameCounter++ > 11) {
                                frameCounter = 0;
                                phase = 2;
                            }
                            break;
                        case 2:
                            for (int idx = 0; idx < actors.length; idx++) {
                                actors[idx].update();
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                if (GameCanvas.players[idx].isVisible) {
                                    GameCanvas.players[idx].updateState();
                                }
                            }
                            // Once the camera is back, hand the skill to the hero's own state
                            // machine (17, 24 or 15) and return to live play. Only the last branch
                            // releases busy here.
                            if (moveCameraToTarget()) {
                                showAll();
                                if (selectedSkill == 0) {
                                    GameCanvas.players[activeIndex].changeState((byte) 17);
                                    setState((byte) 0);
                                    phase = 0;
                                } else if (selectedSkill == 2) {
                                    GameCanvas.players[activeIndex].changeState((byte) 24);
                                    setState((byte) 0);
                                    phase = 0;
                                } else {
                                    busy = false;
                                    GameCanvas.players[activeIndex].changeState((byte) 15);
                                    setState((byte) 0);
                                    phase = 0;
                                }
                            }
                            break;
                    }
                    break;
                case 12:
                    switch (phase) {
                        case 0:
                            // Member cut-in: skills 13 and 18 get the same wind-up and pose 23 as
                            // hero skills 0 and 2.
                            if (moveCameraToActor((byte) activeIndex)) {
                                if (GameCanvas.players[activeIndex].getSkillId() == 13 || GameCanvas.players[activeIndex].getSkillId() == 18) {
                                    GameCanvas.players[activeIndex].setMode((byte) 6);
                                    GameCanvas.players[activeIndex].selectAnimationFrame();
                                }
                                GameCanvas.players[activeIndex].holdingTarget = true;
                                phase = 1;
                            }
                            break;
                        case 1:
                            if ((GameCanvas.players[activeIndex].getSkillId() == 13 || GameCanvas.players[activeIndex].getSkillId() == 18) && GameCanvas.players[activeIndex].isFrameDone()) {
                                GameCanvas.players[activeIndex].setMode((byte) 23);
                                GameCanvas.players[activeIndex].selectAnimationFrame();
                            }
                            // Hold for 12 frames, counted on the member's own pauseCounter.
                            if (GameCanvas.players[activeIndex].pauseCounter++ > 10) {
                                GameCanvas.players[activeIndex].pauseCounter = 0;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (moveCameraToTarget()) {
                                showAll();
                                phase = 3;
                            }
                            break;
                        case 3:
                            for (int idx = 0; idx < actors.length; idx++) {
                                actors[idx].update();
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                GameCanvas.players[idx].pauseCounter = 0;
                                if (GameCanvas.players[idx].isVisible) {
                                    GameCanvas.players[idx].updateState();
                                }
                            }
                            // Release the skill: id 8 goes to member state 25, 13 and 18 to 18,
                            // and any other id to 9. Only that last case clears guardQueued.
                            busy = false;
                            if (GameCanvas.players[activeIndex].getSkillId() != 13 && GameCanvas.players[activeIndex].getSkillId() != 18) {
                                if (GameCanvas.players[activeIndex].getSkillId() == 8) {
                                    GameCanvas.players[activeIndex].changeState((byte) 25);
                                } else {
                                    GameCanvas.players[activeIndex].changeState((byte) 9);
                                    guardQueued = false;
                                }
                            } else {
                                GameCanvas.players[activeIndex].changeState((byte) 18);
                            }
                            setState((byte) 0);
                            phase = 0;
                            break;
                    }
                    break;
                case 13:
                    switch (phase) {
                        // Menu entry frame: cancel pending enemy actions and member effects, arm
                        // the 100-frame timer and hide all fighters.
                        case 0:
                            for (int idx = 0; idx < actors.length; idx++) {
                                actors[idx].pending = false;
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                GameCanvas.players[idx].slots[2].active = false;
                                GameCanvas.players[idx].holdingTarget = false;
                                GameCanvas.players[idx].subPhase = 0;
                                GameCanvas.players[idx].setSkillEffect((byte) 0);
                            }
                            ultimateTimer = 100;
                            hideAll(-1, -1);
                            // Tutorial: wait 11 frames, then show hint 4 and stay in phase 0 until
                            // the hint is cleared by choosing the hero's ultimate.
                            if (extraHintOn) {
                                if (tryWait(10)) {
                                    tickCounter = 0;
                                    overlayType = 4;
                                    phase = 0;
                                }
                                break;
                            }
                            textSplit = 6;
                            phase = 1;
                            break;
                        case 1:
                            // Time up: restore everyone, empty the gauge, refill slots, rewind
                            // every member's effect slots, and go back to the state before the
                            // menu.
                            if (ultimateTimer <= 0) {
                                ultimateTimer = 0;
                                showAll();
                                battleEnded = false;
                                rageFull = false;
                                sliderX = GameCanvas.screenWidth;
                                sliderOffset = -GameCanvas.screenWidth;
                                rage = 0;
                                resetSlots();
                                phase = 0;
                                skillQueued = false;
                                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                    for (int idx2 = 0; idx2 < GameCanvas.players[idx].slots.length; idx2++) {
                                        GameCanvas.players[idx].slots[idx2].frameIndex = 0;
                                    }
                                }
                                setState(previousState);
                            }
                            break;
                    }
                    break;
                case 14:
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                        if (GameCanvas.players[idx].isVisible) {
                            GameCanvas.players[idx].updateState();
                        }
                    }
                    // Wait for the background fade before the ultimate itself plays.
                    if (FireBackground.fadeStep > 9) {
                        setState((byte) 16);
                    }
                    break;
                case 15:
                    // The hero walks left 8 px per frame with the fallen lying down; after 11
                    // frames control returns with battleState 7.
                    GameCanvas.hero.bonusPoints -= 8;
                    for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                        if (GameCanvas.players[idx].hp <= 0) {
                            GameCanvas.players[idx].setMode((byte) 50);
                            GameCanvas.players[idx].selectAnimationFrame();
                        }
                    }
                    if (tryWait(10)) {
                        tickCounter = 0;
                        GameCanvas.battleState = 7;
                    }
                    break;
                case 16:
                    // Ending the ultimate with every enemy gone goes straight to victory.
                    if (noActorsReady()) {
                        setState((byte) 1);
                        break;
                    }
                    switch (phase) {
                        case 0:
                            if (moveCameraToActor((byte) activeIndex)) {
                                GameCanvas.players[activeIndex].castEffect.active = false;
                                phase = 1;
                            }
                            break;
                        case 1: {
                            // After the pan, the member stays in state 19 each frame; its own
                            // update moves the ultimate on.
                            GameCanvas.players[activeIndex].changeState((byte) 19);
                            break;
                        }
                    }
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                        if (GameCanvas.players[idx].isVisible) {
                            GameCanvas.players[idx].updateState();
                        }
                    }
                    break;
                case 17:
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                        if (GameCanvas.players[idx].isVisible) {
                            GameCanvas.players[idx].updateState();
                        }
                    }
                    break;
                case 21:
                    switch (phase) {
                        // Intro overlay: show message 0 until the player dismisses it.
                        case 0:
                            overlayType = 0;
                            if (!introVisible) {
                                overlayType = -1;
                                phase = 1;
                            }
                            break;
                        case 1:
                            // Then let the party move for 31 frames before showing hint 1 and
                            // resetting the hero's pose.
                            if (tryWait(30)) {
                                GameCanvas.hero.setMode((byte) 4);
                                GameCanvas.hero.selectAnimationFrame();
                                tickCounter = 0;
                                overlayType = 1;
                                phase = 2;
                                break;
                            }
                            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                if (GameCanvas.players[idx].isVisible) {
                                    GameCanvas.players[idx].updateState();
                                }
                            }
                            break;
                        case 2:
                            // Once hint 1 is dismissed the tutorial intro ends and live play
                            // starts.
                            if (!hintVisible) {
                                overlayType = -1;
                                hasIntro = false;
                                phase = 0;
                                setState((byte) 0);
                            }
                            break;
                    }
                    break;
                case 22:
                    switch (subState) {
                        case 0:
                            // Hero-skill hint step: everything freezes as soon as the hero's
                            // charge is full, until the player uses the skill; before that the
                            // fight runs on.
                            if (GameCanvas.hero.isSpFull()) {
                                hideAll(-1, -1);
                                overlayType = 2;
                            } else {
                                for (int idx = 0; idx < actors.length; idx++) {
                                    actors[idx].update();
                                }
                                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                    if (GameCanvas.players[idx].isVisible) {
                                        GameCanvas.players[idx].updateState();
                                    }
                                }
                            }
                            if (!skillHintOn) {
                                subState = 1;
                            }
                            break;
                        case 1:
                            // Member hint step: the same freeze once member 1's charge is full,
                            // ending when enemyHintOn is cleared.
                            if (GameCanvas.players[1].isSpFull()) {
                                overlayType = 3;
                                hideAll(-1, -1);
                            } else {
                                for (int idx = 0; idx < actors.length; idx++) {
                                    actors[idx].update();
                                }
                                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                    if (GameCanvas.players[idx].isVisible) {
                                        GameCanvas.players[idx].updateState();
                                    }
                                }
                            }
                            if (!enemyHintOn) {
                                overlayType = -1;
                                subState = 0;
                            }
                            break;
                    }
                    break;
                case 23:
                    switch (phase) {
                        case 0:
                            // Quit-confirm overlay stays up until confirmQuit is cleared, then the
                            // next frame returns to live play.
                            overlayType = 6;
                            if (!confirmQuit) {
                                overlayType = -1;
                                phase = 1;
                            }
                            break;
                        case 1:
                            GameCanvas.hero.setMode((byte) 4);
                            overlayType = -1;
                            quickFlag = false;
                            phase = 0;
                            setState((byte) 0);
                            break;
                    }
                    break;
                default:
                    for (int idx = 0; idx < actors.length; idx++) {
                        actors[idx].update();
                    }
                    for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                        GameCanvas.players[idx].updateState();
                    }
                    break;
            }
            // Moves each enemy flying toward the hero. Phase 0 rises up-left (x by half a step, y
            // by a full step) until y is below 210. Phase 1 rushes left four steps per frame until
            // it reaches the hero's x. Phase 2 lasts one frame. For example, stepSize 8 moves 4
            // left and 8 up per frame, then 32 left per frame.
            for (int idx = 0; idx < actors.length; idx++) {
                if (actors[idx].flyingToHero) {
                    Fighter fighter = actors[idx];
                    int stepSize = actors[idx].stepSize;
                    switch (fighter.flightPhase) {
                        case 0:
                            fighter.lastPosition.posX -= stepSize >> 1;
                            fighter.lastPosition.posY -= stepSize;
                            if (fighter.lastPosition.posY < 210) {
                                fighter.flightPhase = 1;
                            }
                            break;
                        case 1:
                            fighter.lastPosition.posX -= stepSize << 2;
                            if (fighter.lastPosition.posX <= GameCanvas.hero.bonusPoints) {
                                fighter.hitTimer = 6;
                                fighter.flightPhase = 2;
                            }
                            break;
                        case 2:
                            // hitTimer was set to 6 on arrival, so this first phase 2 frame brings
                            // it to 5 and hides the trail. The flight then ends and resets for
                            // reuse.
                            fighter.hitTimer--;
                            if (fighter.lastPosition.posX <= GameCanvas.hero.bonusPoints) {
                                fighter.lastPosition.posX = GameCanvas.hero.bonusPoints + 10;
                            }
                            if (fighter.hitTimer == 5) {
                                fighter.trailShown = false;
                                fighter.hitTimer = 0;
                            }
                            fighter.flyingToHero = false;
                            fighter.flightPhase = 0;
                    }
                    // A particle burst is spawned at the current position every frame of flight,
                    // in screen coordinates.
                    actors[idx].effect.spawnParticles(actors[idx].lastPosition.posX - FireBackground.getInstance().scrollX, actors[idx].lastPosition.posY, -1, actors[idx].stepSize);
                }
            }
            // Key 17 pauses the game from any state except the item menu and the victory screens.
            // Music stops and the rest of this frame's input is skipped.
            if (state != 19 && GameCanvas.checkKey(17) && state != 20 && state != 1) {
                MusicPlayer.stopAll();
                GameCanvas.menuCursor = 0;
                GameCanvas.paused = true;
                GameCanvas.clearKeys();
                return;
            }
            // Key 18 in live play opens the item menu with all fighters hidden.
            if (state == 0 && GameCanvas.checkKey(18)) {
                hideAll(-1, -1);
                setState((byte) 19);
            }
            switch (state) {
                case 0:
                    // Live-play keys are read only when no tutorial hint is pending and the battle
                    // is in battleState 5.
                    if (!skillHintOn && !enemyHintOn && GameCanvas.battleState == 5) {
                        if (!busy) {
                            if (!skillQueued && !guardQueued && state != 12 && !GameCanvas.hero.attacking) {
                                // Keys 1, 7 and 9 fire hero skill rows 0, 1 and 2 when unlocked
                                // and affordable. keys 1 and 7 are cleared even when the charge is
                                // too low.
                                if (GameCanvas.checkKey(1) && skillSlots[0][1] > 0) {
                                    selectedSkill = skillSlots[0][0];
                                    if (skillLevel >= GameCanvas.hero.getSkillCost()) {
                                        skillQueued = true;
                                        useSkill((short) 0, (byte) 11, 0);
                                    }
                                    GameCanvas.clearKeys();
                                }
                                if (GameCanvas.checkKey(7) && skillSlots[1][1] > 0) {
                                    selectedSkill = skillSlots[1][0];
                                    if (skillLevel >= GameCanvas.hero.getSkillCost()) {
                                        skillQueued = true;
                                        useSkill((short) 0, (byte) 11, 1);
                                    }
                                    GameCanvas.clearKeys();
                                }
                                if (GameCanvas.checkKey(9) && skillSlots[2][1] > 0) {
                                    selectedSkill = skillSlots[2][0];
                                    if (skillLevel >= GameCanvas.hero.getSkillCost()) {
                                        skillQueued = true;
                                        useSkill((short) 0, (byte) 11, 2);
                                        GameCanvas.clearKeys();
                                    }
                                }
                            }
                            // With three members, key 2 fires member 1's and key 3 member 2's
                            // skill. Each needs the member alive, its charge full, not in act
                            // state 11 and not attacking.
                            if (GameCanvas.players.length == 3) {
                                if (!guardQueued && GameCanvas.checkKey(2) && GameCanvas.players[1].hp > 0 && GameCanvas.players[1].hitCount >= GameCanvas.players[1].maxSp && state != 12 && !busy) {
                                    byte actionId = GameCanvas.players[1].actState;
                                    if (actionId != 11 && !GameCanvas.players[1].attacking) {
                                        GameCanvas.players[1].energyMarkStage = 0;
                                        guardQueued = true;
                                        useSkill((short) 1, (byte) 12, -1);
                                    }
                                }
                                if (!guardQueued && GameCanvas.checkKey(3) && GameCanvas.players[2].hp > 0 && GameCanvas.players[2].hitCount >= GameCanvas.players[2].maxSp && state != 12 && !busy) {
                                    byte actionId = GameCanvas.players[2].actState;
                                    if (actionId != 11 && !GameCanvas.players[2].attacking) {
                                        GameCanvas.players[2].energyMarkStage = 0;
                                        guardQueued = true;
                                        useSkill((short) 2, (byte) 12, -1);
                                    }
                                }
                            } else if (GameCanvas.players.length == 2 && !guardQueued && GameCanvas.checkKey(2) && GameCanvas.players[1].hp > 0 && GameCanvas.players[1].hitCount >= GameCanvas.players[1].maxSp
                                    && state != 12 && !busy) {
                                byte actionId = GameCanvas.players[1].actState;
                                if (actionId != 11 && !GameCanvas.players[1].attacking) {
                                    GameCanvas.players[1].energyMarkStage = 0;
                                    guardQueued = true;
                                    useSkill((short) 1, (byte) 12, -1);
                                }
                            }
                            if (skillQueued) {
                                GameCanvas.clearKeys();
                                return;
                            }
                        }
                        return;
                    }
                    break;
                // Ultimate menu keys. Each entry can be chosen once per opening, because choosing
                // sets its slot to -1.
                case 13:
                    // Tutorial path: only the hero's first ultimate (keys 2 or 11) is accepted,
                    // and choosing it ends the tutorial. extraHintOn is cleared first, so the
                    // general block below also runs this frame, but slot 0 is already -1 there.
                    if (overlayType == 4) {
                        if (skillSlots[3][1] > 0 && this.slotAvailable[0] > 0 && (GameCanvas.checkKey(2) || GameCanvas.checkKey(11))) {
                            resetTextState();
                            extraHintOn = false;
                            dialogOpen = false;
                            overlayType = -1;
                            chosenSkill = skillSlots[3][0];
                            this.slotAvailable[0] = -1;
                            useUltimate(0, (byte) 14, chosenSkill);
                            rage = 0;
                            phase = 0;
                            finished = true;
                        }
                    }
                    if (!extraHintOn) {
                        // Keys 2 or 11 choose skillSlots row 3, 4 or 10 choose row 4, 8 or 13
                        // member 1's team ultimate, and 6 or 12 member 2's.
                        if (skillSlots[3][1] > 0 && this.slotAvailable[0] > 0 && (GameCanvas.checkKey(2) || GameCanvas.checkKey(11))) {
                            chosenSkill = skillSlots[3][0];
                            this.slotAvailable[0] = -1;
                            useUltimate(0, (byte) 14, chosenSkill);
                        }
                        if (skillSlots[4][1] > 0 && this.slotAvailable[1] > 0 && (GameCanvas.checkKey(4) || GameCanvas.checkKey(10))) {
                            chosenSkill = skillSlots[4][0];
                            this.slotAvailable[1] = -1;
                            useUltimate(0, (byte) 14, chosenSkill);
                        }
                        if (GameCanvas.players.length != 1) {
                            if (GameCanvas.players[1].hp > 0 && this.slotAvailable[2] > 0 && (GameCanvas.checkKey(8) || GameCanvas.checkKey(13))) {
                                chosenSkill = (byte) GameCanvas.players[1].getTeamUltimateId();
                                this.slotAvailable[2] = -1;
                                useUltimate(1, (byte) 14, chosenSkill);
                            }
                            if (GameCanvas.players.length > 2 && GameCanvas.players[2].hp > 0 && this.slotAvailable[3] > 0 && (GameCanvas.checkKey(6) || GameCanvas.checkKey(12))) {
                                chosenSkill = (byte) GameCanvas.players[2].getTeamUltimateId();
                                this.slotAvailable[3] = -1;
                                useUltimate(2, (byte) 14, chosenSkill);
                            }
                        }
                        GameCanvas.clearKeys();
                        return;
                    }
                    break;
                case 19:
                    // Item menu, bag page. While targetSlot is negative the cursor moves over
                    // items; after selecting, it moves over party members.
                    if (this.menuTab == 0) {
                        int itemCount = DataTables.countActive(DataTables.bagSlots);
                        if (this.targetSlot < 0) {
                            // Left and right switch between the two pages with wrap-around and
                            // reset the cursor.
                            if (GameCanvas.checkKey(10) || GameCanvas.checkKey(4)) {
                                this.menuTab -= 1;
                                if (this.menuTab < 0) {
                                    this.menuTab = 1;
                                }
                                this.menuIndex = 0;
                                this.scrollOffset = 0;
                                this.scrollStart = 0;
                            }
                            if (GameCanvas.checkKey(12) || GameCanvas.checkKey(6)) {
                                this.menuTab += 1;
                                if (this.menuTab > 1) {
                                    this.menuTab = 0;
                                }
                                this.menuIndex = 0;
                                this.scrollOffset = 0;
                                this.scrollStart = 0;
                            }
                            // Up with wrap: moving above row 0 jumps to the last item. For
                            // example, 10 items with 7 visible rows gives menuIndex 9, cursor row
                            // 6 and window start 3. With 7 items or fewer the window stays at 0.
                            if (GameCanvas.checkKey(11) || GameCanvas.checkKey(2)) {
                                this.menuIndex -= 1;
                                if (this.menuIndex < 0) {
                                    this.menuIndex = (byte) (itemCount - 1);
                                    if (itemCount <= this.visibleRows) {
                                        this.scrollStart = itemCount - 1;
                                        this.scrollOffset = 0;
                                        return;
                                    }
                                    this.scrollStart = this.visibleRows - 1;
                                    this.scrollOffset = itemCount - this.visibleRows;
                                    break;
                                }
                                this.scrollStart -= 1;
                                if (this.scrollStart < 0) {
                                    this.scrollStart = 0;
                                    this.scrollOffset -= 1;
                                    if (this.scrollOffset < 0) {
                                        this.scrollOffset = 0;
                                    }
                                }
                            }
                            // Down with wrap: past the last item it returns to row 0. Otherwise
                            // the cursor row grows and, once it hits the bottom row, the window
                            // scrolls instead, capped at itemCount - visibleRows.
                            if (GameCanvas.checkKey(13) || GameCanvas.checkKey(8)) {
                                this.menuIndex += 1;
                                if (this.menuIndex >= itemCount) {
                                    this.menuIndex = 0;
                                    this.scrollStart = 0;
                                    this.scrollOffset = 0;
                                    break;
                                }
                                this.scrollStart += 1;
                                if (itemCount <= this.visibleRows) {
                                    if (this.scrollStart >= itemCount) {
                                        this.scrollStart = itemCount - 1;
                                    }
                                } else if (this.scrollStart >= this.visibleRows) {
                                    this.scrollStart = (short) (this.visibleRows - 1);
                                    this.scrollOffset += 1;
                                    if (this.scrollOffset >= itemCount - this.visibleRows) {
                                        this.scrollOffset = (short) (itemCount - this.visibleRows);
                                    }
                                }
                            }
                            // Selecting an item starts target choice and reads its rule digit (id
                            // / 100) % 10. For example, id 1234 gives 2.
                            if (itemCount > 0 && (GameCanvas.isSelectKey() || GameCanvas.checkKey(17))) {
                                this.targetSlot = 0;
                                if (itemCount > 0) {
                                    this.selectedTarget = DataTables.bagSlots[this.menuIndex][0] / 100 % 10;
                                }
                            }
                            // Key 18 leaves the menu, showing everyone again and returning to the
                            // state before it.
                            if (GameCanvas.checkKey(18)) {
                                this.menuTab = 0;
                                this.menuIndex = 0;
                                this.targetSlot = -1;
                                this.scrollOffset = 0;
                                this.scrollStart = 0;
                                showAll();
                                setState(previousState);
                                break;
                            }
                            return;
                        }
                        // Target cursor wraps over the party.
                        if (GameCanvas.checkKey(11) || GameCanvas.checkKey(2)) {
                            this.targetSlot -= 1;
                            if (this.targetSlot < 0) {
                                this.targetSlot = (byte) (GameCanvas.players.length - 1);
                            }
                        }
                        if (GameCanvas.checkKey(13) || GameCanvas.checkKey(8)) {
                            this.targetSlot += 1;
                            if (this.targetSlot >= GameCanvas.players.length) {
                                this.targetSlot = 0;
                            }
                        }
                        // Using needs a living target, except for rule 2, which may target a
                        // fallen member. Column 2 of the item's stats is the amount.
                        if ((GameCanvas.isSelectKey() || GameCanvas.checkKey(17)) && (GameCanvas.players[this.targetSlot].hp > 0 || this.selectedTarget == 2)) {
                            if (this.selectedTarget == 0) {
                                GameMenuScreen.addMemberHp(GameMenuScreen.getMemberId(this.targetSlot), DataTables.getEquipStats(DataTables.bagSlots[this.menuIndex][0])[2]);
                            } else if (this.selectedTarget == 1) {
                                for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                                    GameMenuScreen.addMemberHp(GameMenuScreen.getMemberId(idx), DataTables.getEquipStats(DataTables.bagSlots[this.menuIndex][0])[2]);
                                }
                            } else if (this.selectedTarget == 2) {
                                GameMenuScreen.addMemberHp(GameMenuScreen.getMemberId(this.targetSlot), DataTables.getEquipStats(DataTables.bagSlots[this.menuIndex][0])[2]);
                                // Rule 2 also revives a member via changeState 4, but not one with
                                // stateId 0.
                                if (GameCanvas.players[this.targetSlot].stateId != 0) {
                                    GameCanvas.players[this.targetSlot].changeState((byte) 4);
                                }
                            } else if (this.selectedTarget == 4) {
                                // Rule 4 restores a member's charge capped at maxSp; for the hero
                                // it goes through gainPower instead.
                                if (this.targetSlot != 0) {
                                    Fighter2 member = GameCanvas.players[this.targetSlot];
                                    short healAmount = DataTables.getEquipStats(DataTables.bagSlots[this.menuIndex][0])[2];
                                    member.hitCount += healAmount;
                                    if (member.hitCount >= member.maxSp) {
                                        member.hitCount = member.maxSp;
                                    }

                                } else {
                                    GameCanvas.players[this.targetSlot].gainPower(DataTables.getEquipStats(DataTables.bagSlots[this.menuIndex][0])[2]);
                                }
                            }
                            // One unit is removed and the cursor resets to the first item, since
                            // the bag list may have shrunk.
                            DataTables.getInstance().removeItem(DataTables.bagSlots[this.menuIndex][0], (short) 1);
                            this.menuIndex = 0;
                            this.targetSlot = -1;
                            this.scrollOffset = 0;
                            this.scrollStart = 0;
                        }
                        if (GameCanvas.checkKey(18)) {
                            this.targetSlot = -1;
                        }
                        return;
                    } else {
                        // Enemy status page: only page switching and leaving are possible.
                        if (GameCanvas.checkKey(10) || GameCanvas.checkKey(4)) {
                            this.menuTab -= 1;
                            if (this.menuTab < 0) {
                                this.menuTab = 1;
                            }
                            this.menuIndex = 0;
                            this.scrollOffset = 0;
                            this.scrollStart = 0;
                        }
                        if (GameCanvas.checkKey(12) || GameCanvas.checkKey(6)) {
                            this.menuTab += 1;
                            if (this.menuTab > 1) {
                                this.menuTab = 0;
                            }
                            this.menuIndex = 0;
                            this.scrollOffset = 0;
                            this.scrollStart = 0;
                        }
                        if (GameCanvas.checkKey(18)) {
                            this.menuTab = 0;
                            this.menuIndex = 0;
                            this.targetSlot = -1;
                            this.scrollOffset = 0;
                            this.scrollStart = 0;
                            showAll();
                            setState(previousState);
                        }
                        return;
                    }
                case 20:
                    // Results screen: once the panel is done, the continue key banks the coins
                    // (kept at 0 or more) and each dropped item, then hands over with battleState
                    // 6.
                    if (this.panelDone) {
                        if (GameCanvas.isSelectKey() || GameCanvas.checkKey(17)) {
                            phase = 0;
                            if (this.loot != null) {
                                int newCoins = DataTables.coins + this.loot[0][1];
                                DataTables.coins = newCoins;
                                if (newCoins < 0) {
                                    DataTables.coins = 0;
                                }
                                for (int idx = 1; idx < this.loot.length; idx++) {
                                    if (this.loot[idx][1] > 0) {
                                        DataTables.getInstance().addItem(this.loot[idx][0], this.loot[idx][1]);
                                    }
                                }
                            }
                            tickCounter = 0;
                            this.scrollY = 0;
                            this.panelDone = false;
                            GameCanvas.battleState = 6;
                        }
                        GameCanvas.clearKeys();
                    }
                    break;
                case 21:
                    // Any left or right key dismisses the intro message and re-arms drawMessage's
                    // opening animation.
                    if (GameCanvas.battleState == 5 && introVisible && (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4) || GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6))) {
                        introVisible = false;
                        resetTextState();
                    }
                    if (overlayType == 1) {
                        if (hintVisible && GameCanvas.isSelectKey()) {
                            hintVisible = false;
                            resetTextState();
                        }
                        return;
                    }
                    break;
                case 22:
                    // Skill hint: key 1 performs the taught hero skill and closes the hint.
                    if (overlayType == 2) {
                        if (GameCanvas.checkKey(1) && skillSlots[0][1] > 0 && !skillQueued) {
                            selectedSkill = skillSlots[0][0];
                            if (skillLevel >= GameCanvas.hero.getSkillCost()) {
                                skillQueued = true;
                                resetTextState();
                                overlayType = -1;
                                skillHintOn = false;
                                useSkill((short) 0, (byte) 11, 0);
                                GameCanvas.clearKeys();
                            }
                        }
                    }
                    // Member hint: key 2 performs member 1's skill under the same conditions as
                    // live play and closes the hint.
                    if (overlayType == 3) {
                        if (!guardQueued && GameCanvas.checkKey(2) && GameCanvas.players[1].hp > 0 && GameCanvas.players[1].hitCount >= GameCanvas.players[1].maxSp && state != 12 && !busy) {
                            byte actionId = GameCanvas.players[1].actState;
                            if (actionId != 11 && !GameCanvas.players[1].attacking) {
                                resetTextState();
                                showAll();
                                enemyHintOn = false;
                                GameCanvas.players[1].energyMarkStage = 0;
                                guardQueued = true;
                                useSkill((short) 1, (byte) 12, -1);
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case 23:
                    if (GameCanvas.battleState == 5) {
                        // Select closes the quit overlay; the state's tick logic then returns to
                        // live play.
                        if (confirmQuit && GameCanvas.isSelectKey()) {
                            confirmQuit = false;
                            resetTextState();
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            new StringBuffer().append("fire Tick====>").append(e.toString()).toString();
        }
    }

    /**
     * Readies a new battle. It pre-wraps the tutorial texts still armed, rolls the loot, resets
     * the level-up panel, loads the cut-in effects, and allocates the HUD arrays. actors and
     * GameCanvas.players must be set before calling.
     */
    public final void prepareBattle() {
        // After the tutorial has been finished once, the two skill hints are no longer shown.
        if (finished) {
            skillHintOn = false;
            enemyHintOn = false;
        }
        battleExp = 0;
        this.resetSlots();
        if (introVisible) {
            this.introLines = MenuData.wrapText(this.introText, GameCanvas.charWidth * 11, 0);
        }
        if (hintVisible) {
            this.hintLinesOne = MenuData.wrapText(this.hintTextOne, GameCanvas.charWidth * 11, 0);
        }
        if (skillHintOn) {
            this.hintLinesTwo = MenuData.wrapText(this.hintTextTwo, GameCanvas.charWidth * 11, 0);
        }
        if (enemyHintOn) {
            this.hintLinesThree = MenuData.wrapText(this.hintTextThree, GameCanvas.charWidth * 11, 0);
        }
        if (extraHintOn) {
            this.hintLinesFour = MenuData.wrapText(this.hintTextFour, GameCanvas.charWidth * 11, 0);
        }
        // First pass: if any enemy's drop entry (column 9 of its enemyPro row) is negative, the
        // loop breaks early and the battle drops nothing at all.
        short actorIdx = 0;
        this.loot = new short[1][2];
        while (true) {
            if (actorIdx >= actors.length) {
                // Second pass, per enemy: add a random coin amount between columns 1 and 2 of its
                // drop row. Then each (item id, chance) pair from column 3 drops when a roll of
                // random(100) is below the chance; -1 entries are skipped.
                for (short idx = 0; idx < actors.length; idx++) {
                    short actorId = Fighter.findRow(actors[idx].stateId);
                    short entry = DataTables.enemyPro[actorId][9];
                    this.loot[0][1] = (short) (this.loot[0][1] + ImageUtil.randomInRange(DataTables.dropData[findDropRow(entry)][1], DataTables.dropData[findDropRow(entry)][2]));
                    for (short col = 3; col < DataTables.dropData[findDropRow(entry)].length; col += 2) {
                        if (DataTables.dropData[findDropRow(entry)][col] != -1 && DataTables.dropData[findDropRow(entry)][col + 1] != -1 && ImageUtil.random(100) < DataTables.dropData[findDropRow(entry)][col + 1]) {
                            short dropId = DataTables.dropData[findDropRow(entry)][col];
                            short found = 0;
                            // A repeated drop raises the count of its existing row; a new id is
                            // appended as {id, 1}.
                            while (true) {
                                if (found >= this.loot.length) {
                                    short[] newEntry = new short[]{dropId, 1};
                                    this.loot = ImageUtil.appendRow(this.loot, (short) this.loot.length, newEntry);
                                    break;
                                }
                                if (this.loot[found][0] == dropId) {
                                    this.loot[found][1]++;
                                    break;
                                }
                                found++;
                            }
                        }
                    }
                }
                break;
            }
            short actorId = Fighter.findRow(actors[actorIdx].stateId);
            if (DataTables.enemyPro[actorId][9] < 0) {
                break;
            }
            actorIdx++;
        }
        // Level-up panel starts narrow and off screen; see paint's victory phase 4.
        this.panelPhase = 10;
        this.panelY = -GameCanvas.screenWidth;
        this.panelDone = false;
        hitEffect.setAnimationData(11);
        hitEffectBack.setAnimationData(12);
        // The background pixel buffer is allocated only when missing; releaseResources drops it.
        if (FireBackground.getInstance().pixels == null) {
            FireBackground.getInstance().pixels = new int[FireBackground.getInstance().viewWidth * FireBackground.getInstance().viewHeight];
        }
        playerMarkX = new short[GameCanvas.players.length];
        actorMarkX = new short[actors.length];
        hpPercents = new short[GameCanvas.players.length];
        hpBarWidths = new short[GameCanvas.players.length];
        mpPercents = new short[GameCanvas.players.length];
    }

    /**
     * Marks all four ultimate entries usable, then locks the hero's two when their skillSlots rows
     * are locked.
     */
    private void resetSlots() {
        for (int idx = 0; idx < slotAvailable.length; idx++) {
            slotAvailable[idx] = 1;
        }
        if (skillSlots[3][1] < 0) {
            slotAvailable[0] = -1;
        }
        if (skillSlots[4][1] < 0) {
            slotAvailable[1] = -1;
        }
    }

    /**
     * Post-increments the shared tickCounter and returns true once it had already reached ticks.
     * For example, tryWait(5) from 0 is false five times and true on the sixth call. The counter
     * keeps rising afterwards, so callers zero it before the next wait.
     */
    private static boolean tryWait(int ticks) {
        return tickCounter++ >= ticks;
    }

    /**
     * Hides every party member except index exceptIdx (pass -1 to hide all) and every enemy.
     */
    private static void hideAll(int exceptIdx, int unused) {
        for (byte idx = 0; idx < GameCanvas.players.length; idx++) {
            if (idx != exceptIdx) {
                GameCanvas.players[idx].isVisible = false;
            }
        }
        for (byte idx = 0; idx < actors.length; idx++) {
            if (idx != -1) {
                actors[idx].isVisible = false;
            }
        }
    }

    /**
     * Makes every party member and enemy visible again after a cut-in or menu.
     */
    public static void showAll() {
        for (byte idx = 0; idx < GameCanvas.players.length; idx++) {
            GameCanvas.players[idx].isVisible = true;
        }
        for (byte idx = 0; idx < actors.length; idx++) {
            actors[idx].isVisible = true;
        }
    }

    /**
     * Tears down a finished battle. It drops each member's effect objects and per-battle fields,
     * releases the pixel buffer and HUD arrays, and revives fallen members other than the hero at
     * 1 HP. It also puts the state machine at -1, so prepareBattle and a new actors array are
     * needed before the next tick.
     */
    public final void releaseResources() {
        if (firstRun) {
            firstRun = false;
        }
        if (GameCanvas.players != null) {
            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                Fighter2 player = GameCanvas.players[idx];
                for (int idx2 = 0; idx2 < player.slots.length; idx2++) {
                    player.slots[idx2] = null;
                }
                for (int idx2 = 0; idx2 < player.hitEffects.length; idx2++) {
                    player.hitEffects[idx2] = null;
                }
                for (int idx2 = 0; idx2 < player.slashEffects.length; idx2++) {
                    player.slashEffects[idx2] = null;
                }
                player.isVisible = true;
                player.restTimer = -1;
                player.levelDone = false;
                player.canLevelUp = false;
                player.targetActorIdx = 0;
                player.actionTicks = 0;
                player.subPhase = 0;
                player.moveTicks = 0;
                player.actState = -1;
                player.prevActState = -1;
                player.moveState = 0;
                player.castTicks = 0;
                player.pauseCounter = 0;
                player.effectTimer = 0;
                player.holdingTarget = false;
                player.canAct = true;
                player.energyMarkStage = 0;
                player.resetFlag = 0;
                player.attacking = false;
                // Requests collection after each member's effect objects are released.
                System.gc();
            }
        }
        FireBackground.getInstance().pixels = null;
        actors = null;
        playerMarkX = null;
        actorMarkX = null;
        hpPercents = null;
        hpBarWidths = null;
        mpPercents = null;
        battleStarted = false;
        targetIndex = 0;
        tickCounter = 0;
        rage = 0;
        activeIndex = -1;
        textSplit = 0;
        frameCounter = 0;
        FireBackground.fadeStep = 0;
        selectedSkill = 0;
        comboHits = 0;
        maxCombo = 0;
        maxHit = 0;
        skillQueued = false;
        busy = false;
        battleEnded = false;
        guardQueued = false;
        subState = 0;
        for (int idx = 0; idx < GameCanvas.players.length; idx++) {
            if (GameCanvas.players[idx].hp <= 0 && idx != 0) {
                GameCanvas.players[idx].hp = 1;
            }
        }
        rageFull = false;
        state = -1;
        previousState = -1;
        phase = 0;
        battleExp = 0;
    }

    /**
     * True when no enemy is still enabled, which includes an empty array.
     */
    private static boolean noActorsReady() {
        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx].isEnabled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds rage when enabled is positive, clamped to 0..100. Reaching 100 sets rageFull, which
     * lets tick open the ultimate menu. For example, rage 90 plus 15 becomes 100 with the gauge
     * full.
     */
    public static void addRage(int amount, int enabled) {
        if (enabled > 0) {
            if ((rage += amount) < 0) {
                rage = 0;
            }
            if (rage >= 100) {
                rageFull = true;
                rage = 100;
            }
        }
    }

    /**
     * A member's attack value: column 6 of its current skill's skillStats row, or 0 with no skill;
     * stateId 6 during the tutorial dialog always gives 40.
     */
    public static short getAttack(short playerIdx) {
        short attack = 0;
        if (GameCanvas.players[playerIdx].getSkillId() >= 0) {
            attack = DataTables.skillStats[Fighter2.findSkillRow(GameCanvas.players[playerIdx].getSkillId())][6];
        }
        if (GameCanvas.players[playerIdx].stateId == 6 && dialogOpen) {
            attack = 40;
        }
        return attack;
    }

    /**
     * A member's ultimate attack: column 3 of its ultimate's row, or 0 with none; quickFlag
     * overrides it with 30 for stateId 4 and 5 for stateId 5.
     */
    public static short getSkillAttack(short playerIdx) {
        short attack = 0;
        if (GameCanvas.players[playerIdx].getUltimateId() >= 0) {
            attack = DataTables.ultimateStats[Fighter2.findUltimateRow(GameCanvas.players[playerIdx].getUltimateId())][3];
        }
        if (GameCanvas.players[playerIdx].stateId == 4 && quickFlag) {
            attack = 30;
        }
        if (GameCanvas.players[playerIdx].stateId == 5 && quickFlag) {
            attack = 5;
        }
        return attack;
    }

    /**
     * Draws the bag list, one row per item spaced 176 / pageSize apart from y 57, with the
     * selected row highlighted. It then draws the party slots on the right and the description box
     * below.
     */
    private void drawInventory(Graphics graphics) {
        this.barOffset = DataTables.countActive(DataTables.bagSlots) - GameMenuScreen.getInstance().pageSize;
        GameMenuScreen.drawScrollBar(graphics, 2, 42, 130, 206, this.barOffset, this.scrollOffset);
        int count;
        // When the bag fits on one page every item is listed; rows whose id / 100 exceeds 42 are
        // skipped but keep their spacing.
        if ((count = DataTables.countActive(DataTables.bagSlots)) <= GameMenuScreen.getInstance().pageSize) {
            for (int idx = 0; idx < count; idx++) {
                if (DataTables.bagSlots[idx][0] / 100 <= 42) {
                    if (idx == this.menuIndex) {
                        GameMenuScreen.drawHighlightBar(graphics, 12, 57 + idx * 176 / GameMenuScreen.getInstance().pageSize - 1, 110, GameMenuScreen.rowHeight + 4);
                        GameMenuScreen.drawText(graphics, DataTables.findEquipNames(DataTables.bagSlots[idx][0])[0], 2 + GameMenuScreen.cornerImage.getWidth(), 57 + idx * 176 / GameMenuScreen.getInstance().pageSize, 0, 16777215);
                        GameMenuScreen.drawText(graphics, "" + DataTables.bagSlots[idx][1], 132 - GameMenuScreen.cornerImage.getWidth() - 5, 57 + idx * 176 / GameMenuScreen.getInstance().pageSize, 24, 16777215);
                    } else {
                        GameMenuScreen.drawText(graphics, DataTables.findEquipNames(DataTables.bagSlots[idx][0])[0], 2 + GameMenuScreen.cornerImage.getWidth(), 57 + idx * 176 / GameMenuScreen.getInstance().pageSize, 0, 10916476);
                        GameMenuScreen.drawText(graphics, "" + DataTables.bagSlots[idx][1], 132 - GameMenuScreen.cornerImage.getWidth() - 5, 57 + idx * 176 / GameMenuScreen.getInstance().pageSize, 24, 10916476);
                    }
                }
            }
        } else {
            // A longer bag shows pageSize rows starting at scrollOffset; the cursor row is found
            // by comparing absolute indexes.
            for (int idx = this.scrollOffset; idx < GameMenuScreen.getInstance().pageSize + this.scrollOffset; idx++) {
                if (idx == this.menuIndex) {
                    GameMenuScreen.drawHighlightBar(graphics, 12, 57 + 176 * (idx - this.scrollOffset) / GameMenuScreen.getInstance().pageSize - 1, 105, GameMenuScreen.rowHeight + 4);
                    GameMenuScreen.drawText(graphics, DataTables.findEquipNames(DataTables.bagSlots[idx][0])[0], 2 + GameMenuScreen.cornerImage.getWidth(), 57 + 176 * (idx - this.scrollOffset) / GameMenuScreen.getInstance().pageSize, 0, 16777215);
                    GameMenuScreen.drawText(graphics, "" + DataTables.bagSlots[idx][1], 132 - GameMenuScreen.cornerImage.getWidth() - 10, 57 + 176 * (idx - this.scrollOffset) / GameMenuScreen.getInstance().pageSize, 24, 16777215);
                } else {
                    GameMenuScreen.drawText(graphics, DataTables.findEquipNames(DataTables.bagSlots[idx][0])[0], 2 + GameMenuScreen.cornerImage.getWidth(), 57 + 176 * (idx - this.scrollOffset) / GameMenuScreen.getInstance().pageSize, 0, 10916476);
                    GameMenuScreen.drawText(graphics, "" + DataTables.bagSlots[idx][1], 132 - GameMenuScreen.cornerImage.getWidth() - 10, 57 + 176 * (idx - this.scrollOffset) / GameMenuScreen.getInstance().pageSize, 24, 10916476);
                }
            }
        }
        for (int idx = 0; idx < GameCanvas.players.length; idx++) {
            drawSlot(graphics, 134, 42 + idx * 69, 104, 67, GameMenuScreen.getMemberId(idx), idx);
        }
        drawDescription(graphics, 2, 250, GameCanvas.screenWidth - 4, 50);

    }

    /**
     * Enemy status page: the first two enemies on an upper row 110 px apart, the rest on a lower
     * row. Each gets name, level, looping animation and HP bar, and stateId 54 is drawn 20 px
     * lower.
     */
    private static void drawCharacterStats(Graphics graphics) {
        GameMenuScreen.drawDarkPanel(graphics, 2, 42, GameCanvas.screenWidth - 4, 226);
        for (int idx = 0; idx < actors.length; idx++) {
            int yOffset;
            if (actors[idx].stateId == 54) {
                yOffset = 20;
            } else {
                yOffset = 0;
            }
            if (idx < 2) {
                GameMenuScreen.drawText(graphics, Fighter.getName(actors[idx].stateId), 50 + idx * 110, 55, 0, -1);
                GameMenuScreen.drawText(graphics, "等级 " + actors[idx].level, 15 + idx * 110, 135, 0, -1);
                actors[idx].drawLoopAnimation(graphics, actors[idx].frameIndex, 70 + idx * 110, yOffset + 120, true, false);
                actors[idx].drawHealthBar(graphics, 60 + idx * 110, 140, 52, 6, actors[idx].hp, actors[idx].getMaxHp());
            }
            if (idx > 1) {
                GameMenuScreen.drawText(graphics, Fighter.getName(actors[idx].stateId), 50 + 110 * (idx - 2), 158, 0, -1);
                GameMenuScreen.drawText(graphics, "等级 " + actors[idx].level, 15 + 110 * (idx - 2), 245, 0, -1);
                actors[idx].drawLoopAnimation(graphics, actors[idx].frameIndex, 70 + 110 * (idx - 2), yOffset + 230, true, false);
                actors[idx].drawHealthBar(graphics, 60 + 110 * (idx - 2), 250, 52, 6, actors[idx].hp, actors[idx].getMaxHp());
            }
        }
    }

    /**
     * Shows the selected item's description (the second name entry) wrapped to 13 characters, or a
     * placeholder when the bag is empty.
     */
    private void drawDescription(Graphics graphics, int unusedA, int unusedB, int width, int height) {
        GameMenuScreen.drawBox(graphics, 2, 250, width, 50, false);
        GameMenuScreen.drawText(graphics, "说明：", 17, 260, 0, 16777215);
        if (DataTables.countActive(DataTables.bagSlots) > 0) {
            String[] lines = MenuData.wrapText(DataTables.findEquipNames(DataTables.bagSlots[this.menuIndex][0])[1], GameCanvas.charWidth * 13, 0);
            for (int idx = 0; idx < lines.length; idx++) {
                GameMenuScreen.drawText(graphics, lines[idx], 17 + GameCanvas.charWidth * 3, 260 + (idx << 4), 0, 16777215);
            }
        } else {
            GameMenuScreen.drawText(graphics, "无！", 17 + GameCanvas.charWidth * 3, 260, 0, 16777215);
        }
    }

    /**
     * Draws one party slot with portrait, level and HP bar. While a target is being chosen, the
     * target slot blinks, or every slot blinks for rule 1 items that affect everyone.
     */
    private void drawSlot(Graphics graphics, int unusedA, int y, int unusedB, int unusedC, int memberId, int slotIdx) {
        GameMenuScreen.drawBox(graphics, 134, y, 104, 67, false);
        if (this.selectedTarget == 0) {
            if (slotIdx == targetSlot && GameMenuScreen.isBlinkOn(GameMenuScreen.blinkPeriod, 2)) {
                GameMenuScreen.drawBox(graphics, 134, y, 104, 67, true);
            }
        } else if (this.selectedTarget == 1) {
            if (GameMenuScreen.isBlinkOn(GameMenuScreen.blinkPeriod, 2)) {
                GameMenuScreen.drawBox(graphics, 134, y, 104, 67, true);
            }
        } else if (this.selectedTarget == 2) {
            if (slotIdx == targetSlot && GameMenuScreen.isBlinkOn(GameMenuScreen.blinkPeriod, 2)) {
                GameMenuScreen.drawBox(graphics, 134, y, 104, 67, true);
            }
        } else if (this.selectedTarget == 4 && slotIdx == targetSlot && GameMenuScreen.isBlinkOn(GameMenuScreen.blinkPeriod, 2)) {
            GameMenuScreen.drawBox(graphics, 134, y, 104, 67, true);
        }
        int level = GameMenuScreen.getMemberLevel(memberId);
        int hp = GameMenuScreen.getMemberHp(memberId);
        int maxHp = GameMenuScreen.getMemberMaxHp(memberId);
        Image figure;
        Image head;
        switch (memberId) {
            case 0:
                figure = GameMenuScreen.figure0;
                head = GameMenuScreen.head0;
                break;
            case 1:
                figure = null;
                head = null;
                break;
            case 2:
                figure = GameMenuScreen.figure2;
                head = GameMenuScreen.head2;
                break;
            case 6:
                figure = GameMenuScreen.figure6;
                head = GameMenuScreen.head6;
                break;
            case 7:
                figure = GameMenuScreen.figure7;
                head = GameMenuScreen.head7;
                break;
            default:
                figure = GameMenuScreen.figure7;
                head = GameMenuScreen.head7;
                break;
        }
        graphics.drawImage(head, 134 + GameMenuScreen.cornerImage.getWidth() - 3, y + 67 - 9 - GameMenuScreen.barFrame.getHeight(), 36);
        graphics.drawImage(figure, 238 - GameMenuScreen.cornerImage.getWidth(), y + GameMenuScreen.cornerImage.getHeight(), 24);
        graphics.drawImage(GameMenuScreen.valueLabel, 213, y + GameMenuScreen.cornerImage.getHeight() + figure.getHeight() + 2, 24);
        GameMenuScreen.drawNumber(graphics, GameMenuScreen.smallDigits, level, 230, y + GameMenuScreen.cornerImage.getHeight() + figure.getHeight() + 2, 10);
        graphics.drawImage(GameMenuScreen.barFrame, 134 + GameMenuScreen.cornerImage.getWidth(), y + 67 - 9, 36);
        // The HP fill is clipped to hp * frameWidth / maxHp - 2 px. For example, hp 50 of 100 in a
        // 60 px frame gives 28 px.
        graphics.setClip(134 + GameMenuScreen.cornerImage.getWidth() + 1, y + 67 - 9 - GameMenuScreen.barFrame.getHeight(), hp * GameMenuScreen.barFrame.getWidth() / maxHp - 2, 5);
        for (int col = 0; col <= GameMenuScreen.barFrame.getWidth() / GameMenuScreen.barFill.getWidth(); col++) {
            graphics.drawImage(GameMenuScreen.barFill, 134 + GameMenuScreen.cornerImage.getWidth() + col * GameMenuScreen.barFill.getWidth(), y + 67 - 9 - GameMenuScreen.barFrame.getHeight(), 0);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // maxHp is right-aligned at the slot edge, with the slash and current hp placed left of it
        // by its digit count.
        GameMenuScreen.drawNumber(graphics, GameMenuScreen.barImage2, maxHp, 238 - GameMenuScreen.cornerImage.getWidth() - 2, y + 67 - 9 - GameMenuScreen.barFrame.getHeight() - GameMenuScreen.barImage2.getHeight(), 12);
        ImageUtil.drawRegion(50, 0, 5, 7, 238 - GameMenuScreen.cornerImage.getWidth() - 2 - (getDigitCount(maxHp) + 1) * 5, y + 67 - 9 - GameMenuScreen.barFrame.getHeight() - GameMenuScreen.barImage2.getHeight(), graphics, GameMenuScreen.barImage2, 0, 0);
        GameMenuScreen.drawNumber(graphics, GameMenuScreen.barImage2, hp, 238 - GameMenuScreen.cornerImage.getWidth() - 2 - (getDigitCount(maxHp) + 1) * 5, y + 67 - 9 - GameMenuScreen.barFrame.getHeight() - GameMenuScreen.barImage2.getHeight(), 12);
    }

    /**
     * Draws the tab row: arrows at both ends and each caption centred at (width - 10) * (i + 1) /
     * (tab count + 1). For example, width 236 with two tabs places them at x 82 and 157, with the
     * current one highlighted.
     */
    private void drawTabs(Graphics graphics, int unusedA, int unusedB, int width, int height) {
        GameMenuScreen.drawAltWindow(graphics, 2, 2, width, 37);
        ImageUtil.drawWithMode(graphics, GameMenuScreen.tabArrow, 12, 2 + (37 - GameMenuScreen.tabArrow.getHeight()) / 2, 0, ImageUtil.anchorTop);
        ImageUtil.drawWithMode(graphics, GameMenuScreen.tabArrow, width + 2 - 10 - GameMenuScreen.tabArrow.getWidth(), 2 + (37 - GameMenuScreen.tabArrow.getHeight()) / 2, 0, ImageUtil.anchorRight);
        for (int idx = 0; idx < tabNames.length; idx++) {
            if (idx == this.menuTab) {
                GameMenuScreen.drawHighlightBar(graphics, -4 + (width - 10) * (idx + 1) / (tabNames.length + 1) - GameMenuScreen.charWidth * 3 / 2, 11, GameMenuScreen.charWidth * 5, 19);
                GameMenuScreen.drawText(graphics, tabNames[idx], 7 + (width - 10) * (idx + 1) / (tabNames.length + 1), 13, 17, 16777215);
                GameMenuScreen.drawText(graphics, tabNames[idx], 7 + (width - 10) * (idx + 1) / (tabNames.length + 1), 13, 17, 16777215);
            } else {
                GameMenuScreen.drawText(graphics, tabNames[idx], 7 + (width - 10) * (idx + 1) / (tabNames.length + 1), 13, 17, 10916476);
                GameMenuScreen.drawText(graphics, tabNames[idx], 7 + (width - 10) * (idx + 1) / (tabNames.length + 1), 13, 17, 10916476);
            }
        }

    }

    /**
     * Returns the last dropData row whose column 0 equals the id, or -1 when none does.
     */
    private static int findDropRow(int skillId) {
        int found = -1;
        for (int idx = 0; idx < DataTables.dropData.length; idx++) {
            if (DataTables.dropData[idx][0] == skillId) {
                found = idx;
            }
        }
        return found;
    }

    /**
     * Sums column 14 of every enemy's row, then cuts it by the hero's lead over the first enemy: 3
     * levels gives 70 percent, 4 gives 30 percent, and 5 or more gives 1 per enemy. For example,
     * 200 total with a 3-level lead gives 140.
     */
    private int calcTotalExp() {
        int total = 0;
        for (int idx = 0; idx < actors.length; idx++) {
            total += DataTables.enemyPro[findEnemyRow(actors[idx].stateId)][14];
        }
        if (GameCanvas.hero.level - actors[0].level == 3) {
            return total * 7 / 10;
        }
        if (GameCanvas.hero.level - actors[0].level == 4) {
            return total * 3 / 10;
        }
        return GameCanvas.hero.level - actors[0].level >= 5 ? actors.length : total;
    }

    /**
     * Sum of column 15 over every enemy's row.
     */
    private int calcTotalCultivation() {
        int total = 0;
        for (int idx = 0; idx < actors.length; idx++) {
            total += DataTables.enemyPro[findEnemyRow(actors[idx].stateId)][15];
        }
        return total;
    }

    /**
     * Returns the last enemyPro row whose column 0 equals the id, or -1 when none does.
     */
    private static short findEnemyRow(short characterId) {
        short found = -1;
        for (short row = 0; row < DataTables.enemyPro.length; row++) {
            if (DataTables.enemyPro[row][0] == characterId) {
                found = row;
            }
        }
        return found;
    }

    /**
     * Draws tutorial message kind in a window sized from its pre-wrapped lines. Over its first
     * frames the window opens in three steps, from 15 px to half and then full width, while keys
     * are swallowed. For example, screen 240 gives widths 15, 90 and 180.
     */
    private void drawMessage(Graphics graphics, int kind) {
        String[] lines = null;
        switch (kind) {
            case 0:
                lines = this.introLines;
                break;
            case 1:
                lines = this.hintLinesOne;
                break;
            case 2:
                lines = this.hintLinesTwo;
                break;
            case 3:
                lines = this.hintLinesThree;
                break;
            case 4:
                lines = this.hintLinesFour;
        }
        if (lines != null) {
            int boxY = GameCanvas.screenHeight / 2 - 60;
            int boxW = GameCanvas.screenWidth - 60;
            int boxH = (GameCanvas.lineHeight + 5) * lines.length + 50;
            String text = "";
            switch (kind) {
                case 0:
                    text = this.introText;
                    break;
                case 1:
                    text = this.hintTextOne;
                    break;
                case 2:
                    text = this.hintTextTwo;
                    break;
                case 3:
                    text = this.hintTextThree;
                    break;
                case 4:
                    text = this.hintTextFour;
            }
            textLineWidth = boxW / textLineCount;
            if (textLineCount >= 3) {
                textLineWidth = 15;
            }
            GameMenuScreen.drawWindow(graphics, 30 + boxW / 2 - textLineWidth / 2, boxY, textLineWidth, boxH);
            if (textLineCount > 1) {
                textLineCount--;
                GameCanvas.clearKeys();
                return;
            }
            // The text is re-wrapped to the window width minus three characters each frame,
            // independent of the pre-wrapped line count.
            String[] wrapped = MenuData.wrapText(text, boxW - GameCanvas.charWidth * 3, 0);
            // The key prompt blinks off one frame in five. The intro and first hint also blink
            // their body text in red; later hints show it steady in black.
            if (GameCanvas.frameCounter % 5 != 0) {
                String hint = "";
                switch (kind) {
                    case 0:
                        hint = "";
                        break;
                    case 1:
                        hint = "";
                        break;
                    case 2:
                        hint = "按1键";
                        break;
                    case 3:
                        hint = "按2键";
                        break;
                    case 4:
                        hint = "按方向上键（或2键）";
                        break;
                    case 5:
                        hint = "按右方向键（或6键）";
                        break;
                    case 6:
                        hint = "按5键返回游戏";
                }
                GameMenuScreen.drawText(graphics, hint, 30 + boxW / 2, boxY + boxH - 30, 17, 16711680);
            }
            for (int line = 0; line < wrapped.length; line++) {
                if (overlayType != 0 && overlayType != 1) {
                    GameMenuScreen.drawText(graphics, wrapped[line], 30 + boxW / 2, boxY - 10 + (boxH - 16 * wrapped.length) / 2 + (line << 4), 17, 0);
                } else if (GameCanvas.frameCounter % 5 != 0) {
                    GameMenuScreen.drawText(graphics, wrapped[line], 30 + boxW / 2, boxY + (boxH - 16 * wrapped.length) / 2 + (line << 4), 17, 16711680);
                }
            }

        }
    }

    /**
     * Re-arms drawMessage's three-step opening for the next message.
     */
    private static void resetTextState() {
        textLineWidth = 0;
        textLineCount = 3;
    }

    public static void advanceTutorial() {
        resetTextState();
    }

    /**
     * Arms the full tutorial: every hint flag set, quick and quit flags cleared, and no overlay
     * shown yet.
     */
    public static void startBattle() {
        overlayType = -1;
        finished = false;
        hasIntro = true;
        introVisible = true;
        hintVisible = true;
        dialogOpen = true;
        skillHintOn = true;
        enemyHintOn = true;
        extraHintOn = true;
        quickFlag = false;
        confirmQuit = false;
    }

    /**
     * Returns the battle to its starting values. It clears each member's rest timer and act state
     * and each enemy's state history, zeroes the counters, flags and rage, and sets
     * GameCanvas.battleState to 0.
     */
    public final void resetBattle() {
        if (GameCanvas.players != null) {
            for (int idx = 0; idx < GameCanvas.players.length; idx++) {
                GameCanvas.players[idx].restTimer = -1;
                GameCanvas.players[idx].actState = -1;
            }
        }
        if (actors != null) {
            for (int idx = 0; idx < actors.length; idx++) {
                actors[idx].state = -1;
                actors[idx].previousState = -1;
            }
        }
        GameCanvas.battleState = 0;
        overlayType = -1;
        targetIndex = 0;
        tickCounter = 0;
        rage = 0;
        phase = 0;
        subState = 0;
        activeIndex = -1;
        textSplit = 0;
        frameCounter = 0;
        FireBackground.fadeStep = 0;
        selectedSkill = 0;
        comboHits = 0;
        maxCombo = 0;
        maxHit = 0;
        skillQueued = false;
        busy = false;
        battleEnded = false;
        guardQueued = false;
        battleExp = 0;
    }

    /**
     * Starts the four-frame countdown that state 0 runs down.
     */
    public static void doNothing(byte unused) {
        stateTimer = 4;
    }

    /**
     * First name entry for a skill id from DataTables.
     */
    private static String getSkillName(short id) {
        return DataTables.findSkillNames(id)[0];
    }
}
