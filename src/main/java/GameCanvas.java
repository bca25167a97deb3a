/*
 * Runs the game as one full-screen canvas whose worker thread, started by startGame, loops about
 * every 80 ms: run() applies input and field logic for the title and field states, then repaint
 * and serviceRepaints make paint() draw the frame and drive every other state's menus, stepped
 * loaders and transitions. Key events fill a held mask and a press-latched mask, which checkKey
 * and consumeKey test by bit number. Field play moves the party, patrolling enemies and NPCs, and
 * fires stage scripts and exits. Contact with an enemy hands over to updateBattle, which prepares
 * BattleScreen over several frames. Much of the state is static or reached through the static
 * instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores itself in the static instance, which static members such as findSprite,
 * the script checks and the pause handling read; the state, input masks and party are static, so
 * they are shared across the whole program rather than per canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static MIDlet midlet = null;
	public static GameCanvas instance = null;
	/**
	 * Milliseconds spent in the last run() iteration; the loop sleeps for the rest of 80 ms, so a
	 * 30 ms frame sleeps 50 ms and a frame of 80 ms or more does not sleep at all.
	 */
	private long frameDuration = 0;
	public Thread gameThread = null;
	public static short screenWidth = 0; // 当前屏幕宽度。
	public static short screenHeight = 0; // 当前屏幕高度。

	public static Font font = null; // 现在使用的字体对象。
	/**
	 * Width of one CJK glyph in the current font; text is wrapped at ten of these per line and
	 * centred by multiples of it.
	 */
	public static byte charWidth = 0;
	public static byte lineHeight = 0; // 当前字体行高。
	public static byte textSize = 12;

	public static byte activeCount = 0; // 我方队伍中活动战士的数量。

	public boolean soundOn = true;

	/**
	 * Selects the branch taken in paint() and run(); it is assigned only inside setState, which
	 * also does per-state setup such as loading the title images or choosing a loading tip.
	 */
	private static byte state = 0; // 当前场景。

	/**
	 * Bit n is set while its key is held: bits 0–9 are digits 0–9, 10–14 the left, up, right, down
	 * and fire game actions, 15 star, 16 pound, 17 and 18 the two soft keys, and 20 key code -8.
	 * These bit numbers are what checkKey and consumeKey take.
	 */
	private static int keyBits = 0; // 所有按键状态值。

	/**
	 * Copy of keyBits taken on every press and not cleared on release, so a press and release that
	 * both land between two frames still reads as pressed until a check consumes it.
	 */
	private static int pressedKeys = 0; // 按下时锁存的按键状态。

	public static short stageId = 0; // 当前地图在地图表中的ID。

	/**
	 * Draw list built by buildSpriteList and ordered by sortSprites with the largest y at index 0;
	 * the loops in drawGame walk it from the end, so sprites higher on screen are painted first.
	 */
	public Sprite[] sprites = null; // 所有精灵（宝箱、敌方、NPC、主角）。

	public ScriptedSprite[] things = null; // 所有宝箱精灵。

	public Fighter[] enemies = null; // 场景中所有敌方战士数组。

	public Actor[] npcs = null; // 场景中所有NPC。

	/**
	 * Party members; the fresh-stage loader puts hero at players[0], and battle teardown hides
	 * every other member again.
	 */
	public static Fighter2[] players = null; // 我方队伍中的战士。

	public static Fighter2 hero = null; // 我方队伍中的主角。

	public static Fighter2[] partners = new Fighter2[4];

	/**
	 * These counts come from the stage files, and loops and buildSpriteList use them instead of
	 * array lengths, so the stage loader zeroes them before each reload.
	 */
	private short thingCount = 0; // 当前场景中宝箱数量。

	private short enemyCount = 0; // 当前场景中敌方战士数量。

	public short npcCount = 0; // 当前场景中NPC数量。

	/**
	 * Scripts below scriptCount are tested automatically every field frame; those from scriptCount
	 * upward are tested only on a frame where select was pressed while the leader stood idle.
	 */
	private Script[] scripts = null; // 当前场景剧情内容。

	/**
	 * Allocated with ten entries by the startup loader. flags[0] drives story progress: 66 starts
	 * the ending fade and blocks the role menu, 0 at the end of a fresh stage load plays the
	 * prologue, and battle scenes are chosen from its thresholds.
	 */
	public short[] flags = null; // 场景中剧情参数数组。

	public short scriptIndex = 0; // 当前行剧情在数组中的位置。

	private short scriptCount = 0;

	public boolean inScript = false; // 行剧情中。

	public boolean selectPressed = false;

	/**
	 * Each unit is 3 px per bar, so 10 gives 30 px bars at top and bottom; resetScript turns -1
	 * into 10 and anything else into 0.
	 */
	public byte letterboxHeight = 0; // 上下黑边的高度（每单位3像素）。

	public boolean blackOut = false; // 画面全黑。

	public Vector effects = null; // 行剧情效果。

	public MenuData menuData = null;

	/**
	 * One row per exit as read by run(): columns 0–5 are three (row, col) trigger tiles, 6 the
	 * destination stage, 7–8 the arrival tile, 9 the arrival facing, and 10 a cooldown counted
	 * down each field frame while above 0.
	 */
	public short[][] exits = null; // 场景转换触发区域。

	public Graphics graphics = null; // 当前的Graphics。

	public PathFinder pathFinder = new PathFinder(); // 寻路。

	/**
	 * Phase of the battle sequence in updateBattle: 1 and 2 set up, 3 and 4 slide the background
	 * in, 5 lets BattleScreen tick, and 6 or 7 lead to 99, which tears down back to 0.
	 */
	public static short battleState = 0; // 战斗状态（0:非战斗）。

	public static boolean paused = false;

	private static boolean debugMode = false;

	/**
	 * Fifteen 64-bit words of packed 1- or 2-bit fields, accessed through getThingBits and
	 * setThingBits and zeroed on a new game or on the hero's death.
	 */
	public long[] thingsState = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // 宝箱状态容器。

	/**
	 * True while the map view opened with pound is up; field updates then only scroll the map
	 * until pound or the right soft key closes it.
	 */
	private boolean showPanel = false;

	public static Image nightImage = null;
	public static Image uiImage = null;

	/**
	 * Incremented once per run() iteration and wrapped to 0 at 10000; paint uses frameCounter % 3
	 * for small bobbing offsets and frameCounter % 2 to pace the ending fade.
	 */
	public static int frameCounter = 0; // 通用计数器1。

	private static int slowFrames = 0;

	public static int spareCounterA = 0; // 备用计数器A。

	public static int spareCounterB = 0; // 备用计数器B。

	/**
	 * Cleared whenever the tile map is hidden and at the end of a fresh stage load; while it is
	 * true during a script, drawGame paints the sprites itself.
	 */
	public static boolean inField = false;

	/**
	 * While true, run() skips all update logic and drawGame only rolls the prologue text;
	 * drawCredits clears it once the text has scrolled off.
	 */
	private boolean loading = false;

	private String[] prologueLines = { "前情提要", "", "", "江湖豪杰争夺的玄铁令", "不料落在小乞手中", "机缘巧合打通阴阳二脉", "却被误认雪山的至仇之人", "丁家众人相助化险为夷", "后面的道路更加艰险", "……" };
	private String storyText = "石破天随众人返回故乡，\n其母梅芳姑见到众人，\n含羞自尽，\n谜团依然存在。\n其母为谁，\n其父又谁，\n缘起缘散，\n或许只在一念之间。\n仰天长叹。";
	private String askText = "我是谁？";
	private static boolean pendingFlag = false;
	/**
	 * Index into enemies of the field enemy that started the current battle; battleState 6 uses it
	 * to remove that enemy from the map.
	 */
	public static int enemyIndex = -1;
	private String[] mainMenuItems = { "新的冒险", "读取记录", "更多游戏", "游戏设置", "游戏帮助", "关于", "退出游戏" };
	/**
	 * The loaders set saveSlot to each of 0..4 in turn before calling ImageUtil.loadHeader and set
	 * it back to 0 afterwards; the menus compare saveNames entries with the empty-slot marker.
	 */
	public static int saveSlot = 0;
	public static String[] saveNames = new String[5];
	/**
	 * Shared by the title menu (0..6) and the pause menu (0..5), so the paths that open either
	 * menu set it explicitly.
	 */
	static byte menuCursor = 0;
	/**
	 * Progress of the stepped loaders in states 9 and 15, from 0 to 100; the bar is drawn 2 px per
	 * step and the percentage equals the step.
	 */
	private static short loadStep = 0;
	public byte saveAction = 0;
	/**
	 * setState(9) picks one of these at random as the tip shown while a stage loads.
	 */
	private static String[] tipTexts = { "战斗时主角可使用妙手空空技能，可获得丰厚的道具或装备。",
			"炎克冰，冰克雷，雷克火。",
			"镜状态可以反弹玩家所有的攻击效果，道具破天锤可破镜状态。",
			"隐状态可以无视玩家所有的攻击效果，道具散花天女可破镜状态。",
			"仙术可以通过使用次数来提升等级。",
			"封状态可以无视玩家所有的攻击效果，道具解咒草可破坏镜状态。",
			"打败锤子大王可以获得玄铁，五个玄铁可以合成终极武器。",
			"平时身上多带些解除状态的道具，百利而无一害。",
			"战斗时当角色头上出现图标时，摁下数字键五可以有额外的攻击或防御加成。",
			"多多使用状态道具，可以增大玩家战斗时属性。" };
	private boolean firstFrame = true;
	/**
	 * Camera focus in map pixels: the field loop snaps it to the hero every frame, and
	 * moveTowardTarget pans it gradually.
	 */
	public int targetX = 0; // 相机目标X坐标
	public int targetY = 0; // 相机目标Y坐标。
	private static Image mainImage = null; // 主页背景图片。
	public static CartoonSheet dragonHandAni;
	public static CartoonSheet mushouAni;
	public static CartoonSheet shizhongAni;
	public static CartoonSheet baiziAni;
	public static CartoonSheet dingbusiAni;
	public static CartoonSheet baiwanjianAni;
	public static CartoonSheet dingdangAni;
	public static CartoonSheet zhangsanAni;
	public static CartoonSheet lisiAni;
	public static CartoonSheet beihaiAni;
	public static CartoonSheet langhuiAni;
	public static CartoonSheet shipotianAni;
	public static CartoonSheet xueshanEnemyAni;
	public static CartoonSheet zongxingxingAni;
	public static CartoonSheet renxinguaiAni;
	public static CartoonSheet npcAni;
	public static CartoonSheet guaiwuAni;
	public static CartoonSheet qipaoAni;
	public static CartoonSheet xiaoshiAni;
	public static CartoonSheet skillFaDongAni = null;
	public static CartoonSheet juqiAni = null;
	public static CartoonSheet bloodAni = null;
	public static CartoonSheet deadAni = null;
	public static CartoonSheet daji1Ani = null;
	public static CartoonSheet daji2Ani = null;
	public static CartoonSheet huanAni = null;
	public static CartoonSheet jiaxueAni = null;
	public static CartoonSheet fireUiAni = null;
	public static CartoonSheet aoyiFaDongAni = null;
	public static CartoonSheet aoyiJuqiAni = null;
	public static CartoonSheet roleBingAni = null;
	public static CartoonSheet lilianqiuAni = null;
	public static CartoonSheet feijianAni = null;
	public static CartoonSheet dingbusiaoyiAni = null;
	public static CartoonSheet baiziSkillAni = null;
	// 特效动画（AnimationPlayer.setAnimationData按编号取用，载入时指向上面的动画）。
	public static CartoonSheet effectSheet0 = null;
	public static CartoonSheet effectSheet1 = null;
	public static CartoonSheet effectSheet2 = null;
	public static CartoonSheet effectSheet4 = null;
	public static CartoonSheet effectSheet5 = null;
	public static CartoonSheet effectSheet6 = null;
	public static CartoonSheet effectSheet7 = null;
	public static CartoonSheet effectSheet9 = null;
	public static CartoonSheet effectSheet11 = null;
	public static CartoonSheet effectSheet12 = null;
	public static CartoonSheet effectSheet13 = null;
	public static CartoonSheet effectSheet14 = null;
	public static CartoonSheet effectSheet15 = null;
	public static CartoonSheet effectSheet16 = null;
	public static CartoonSheet effectSheet17 = null;
	public static CartoonSheet effectSheet18 = null;
	public static CartoonSheet effectSheet19 = null;
	/**
	 * Hero facing saved when a battle is set up and restored on teardown, because setup turns
	 * every player to direction 1.
	 */
	private byte savedDirection;
	int[] pixelRow = null;
	private Image aboutArrowImage = null;
	private Image handImage = null;
	private Image musicOnImage; // 声音图片。
	private Image musicToggleImage; // 开关声音。
	public boolean isVisible = true;
	private String[] aboutLines = { "侠客行-斗破苍穹(金庸正版)", "1.0.0", "星河工坊版权所有，", "中国地区独家发行。",
			"星河工坊是星河网旗", "下知名手机游戏品牌。", "", "星河网", "(Nasdaq: XXXX)",
			"是中国手机娱乐先锋", "门户和中国领先的2.5", "G无线增值服务提供商", "www.studio.example", "客服电话：",
			"010-00000000", "service@studio.example", "" };
	/**
	 * Ending-fade progress; paint maps steps 0–13 to overlay colours 0x11000000 through 0xee000000
	 * stored in fadeColor.
	 */
	private int fadeStep = 0;
	private int fadeColor = 0;
	private String[] textLines = null;
	private String[] staffLines = { "游戏设计", "青松", "白云", "", "程序设计", "山石", "流水", "晨风", "",
			"美术设计", "落叶", "秋月", "春雨", "n3", "夏荷", "冬雪", "Rowan", "", "游戏测试", "远山",
			"近水", "", "工具", "长河", "", "监制", "808", "", "开发工作室总经理", "Maple", "",
			"制作人", "白云" };
	private int textLine = 0;
	private int scrollTick = 0; // 滚动刻度。
	/**
	 * y of the first credit line; it starts at 300 and is reset to 300 after each roll.
	 */
	private int creditScrollY = 300;
	private Image logoImage = null;
	private int logoIndex = 0;
	/**
	 * Start time of the current logo, held in a one-element array; 0 means no logo has started,
	 * which makes the first elapsed check pass at once.
	 */
	private long[] logoTimer = new long[1];
	/**
	 * Horizontal amplitude in pixels that drawWaveImage multiplies by its sine table values.
	 */
	public static int transitionStep = 40;
	private String[] storyLines = { "咕咕……", "好饿啊", "离开家已经不知道是几天了", "妈妈和阿黄在哪里啊",
			"去找点吃的吧", "也许他们就在附近……" };
	private int charCount = 0;
	/**
	 * Per-character hop stage, 0 to 3, for drawDialog; setDialogText sizes it to the string.
	 */
	private byte[] charJumpSteps;
	private int revealIndex = 0;
	private int dialogIndex = 0;
	public static Image fiveKeyImage = null;
	private byte slotCursor = 0; // 当前存档栏位。
	private int listScroll = 0;
	private boolean showSaveConfirm = false;
	private boolean showOptions = false;
	private boolean showSaveMenu = false;
	public static boolean showVolume = false; // 显示音量设置。
	public static boolean showHelp = false;
	/**
	 * Help tab 0..2, selecting storyTabLines, helpTabLines or settingLines in updateHelp.
	 */
	private int optionTab = 0; // 帮助菜单当前页。
	private String[] storyTabLines = { "江湖众豪杰为争夺“玄铁令”", "汇集中原古镇，不料玄铁令却", "到了寻找母亲的小丐手中，故",
			"事叙述一个懵懂少年石破天的", "江湖经历。" };
	private String[] helpTabLines = { "控制主角带领队友闯荡武林，", "探索迷宫，追寻主角身世之谜。" };
	private String[] settingLines = { "系统界面", "方向键上/数字键2 ：", "向上选择", "方向键下/数字键8 ：",
			"向下选择", "方向键左/数字键4 ：", "向左选择", "方向键右/数字键6 ：", "向右选择",
			"左软键/五向操纵杆键的", "确认键/数字键5：确定", "右软键：返回", "", "游戏界面",
			"方向键上/数字键2 ：", "向上移动", "方向键下/数字键8 ：", "向下移动", "方向键左/数字键4 ：",
			"向左移动", "方向键右/数字键6 ：", "向右移动", "五向操纵杆键的确认键", "/数字键5 ：",
			"触发机关或开启对话", "#键：开启/关闭地图", "左软键：调出中断菜单", "右软键：调出角色菜单", "" };
	private String[] currentLines = storyTabLines;
	public static CartoonSheet longmuAni = null;
	public static CartoonSheet jianyuAni = null;
	public static CartoonSheet reserveAni = null;
	private static Image slideImage = null; // 滑动背景图片。
	/**
	 * One row per intro fighter: columns 0–1 go to the slide draws, columns 2–5 to runIntroState,
	 * and columns 3–4 are also the drawSimple position in intro step 2. Rows 0 and 1 serve intro
	 * step 0, rows 2 and 3 steps 1 and 2.
	 */
	private int[][] introLayout = { { 0, 140, 0, 160, 120, 33 }, { 6, 300, 1, 60, 250, 20 },
			{ 12, 140, 2, 180, 120, 14 }, { 9, 300, 3, 60, 250, 12 } };
	int introStep = 0;
	int introTick = 0;
	boolean slideTopDone = false;
	boolean slideBottomDone = false;
	/**
	 * The top and bottom panels each run phases 0–3. Their Counter fields start at -1 so the first
	 * increment yields frame 0, and their Done flags let the intro fighters appear.
	 */
	int slideTopPhase = 0;
	private int slideTopTick = 0;
	private int slideTopY = -90; // 上滑动画坐标。
	private int slideTopCounter = -1;
	int slideBottomPhase = 0;
	private int slideBottomTick = 0;
	private int slideBottomY = 350; // 下滑动画坐标。
	private int slideBottomCounter = -1;

	public static AnimationPlayer afterSlashAnim = new AnimationPlayer();
	public static AnimationPlayer slashAnim = new AnimationPlayer();
	public static AnimationPlayer feijianAnim = new AnimationPlayer();

	private static Fighter2 introFighter1 = null;
	private static Fighter2 introFighter2 = null;
	private static Fighter2 introFighter3 = null;
	private static Fighter2 introFighter4 = null;

	private static Image dpImage = null;
	private static Image cqImage = null;

	/**
	 * Travel of the two title images in state 6; the title graphics and menu text appear once it
	 * passes 110.
	 */
	private static int curtainX = 0;
	private static byte curtainPhase = 0;

	public GameCanvas(MIDlet midlet) {
		// Full-screen mode is set before getWidth and getHeight are read, so the stored size
		// covers the full display.
		setFullScreenMode(true);
		instance = this;
		GameCanvas.midlet = midlet;
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		// The glyph width is measured on a CJK character, so layout in glyph units matches the
		// strings shown.
		charWidth = (byte) (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).charWidth('国');
		lineHeight = (byte) font.getHeight();
		menuCursor = 0;
		try {
			// A failure to read the font data is only printed, and construction continues.
			FrameLoader.load("/ui/Font12.dat");
		} catch (IOException e) {
			e.printStackTrace();
		}
		GameMenuScreen.init();
		DataTables.loadAll();
		// The canvas starts in state 51, which paint hands to SplashScreen.drawLogo.
		setState((byte) 51);
	}

	/**
	 * Draws one frame for the current state. For every state except 6 and 7, which have branches
	 * in run(), this is also where the state's input, timers and loading steps are handled.
	 */
	protected final void paint(Graphics screen) {
		System.out.println(stageId);
		// Kept in the graphics field for the duration of this paint.
		graphics = screen;
		screen.setFont(font);
		clearScreen(screen);
		switch (state) {
			// Logo sequence: logo_0 is shown for 2 s and logo_1 for 3 s, and any key cuts a logo
			// short; the sound prompt in state 4 follows.
			case 3: {
				screen.setColor(0xffffff);
				screen.fillRect(0, 0, screenWidth, screenHeight);
				if (logoImage != null) {
					screen.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				}
				int delay = logoIndex == 0 ? 2000 : logoIndex == 1 ? 2000 : 3000;
				boolean elapsed;
				// With logoTimer[0] at 0 on first entry, the time counts as elapsed, so logo_0 is
				// loaded on the very first frame.
				if (logoTimer[0] + delay > System.currentTimeMillis()) {
					elapsed = false;
				} else {
					logoTimer[0] = 0;
					elapsed = true;
				}
				if (!elapsed && !hasKeyInput()) {
					break;
				}
				if (logoIndex < 2) {
					logoTimer[0] = System.currentTimeMillis();
					logoImage = ImageUtil.loadImage("/logo_" + logoIndex + ".png");
					logoIndex++;
					// Right after logo_0 loads, logoIndex is 1, and the five save headers are read
					// here one slot at a time.
					if (logoIndex == 1) {
						saveSlot = 0;
						ImageUtil.loadHeader();
						saveSlot = 1;
						ImageUtil.loadHeader();
						saveSlot = 2;
						ImageUtil.loadHeader();
						saveSlot = 3;
						ImageUtil.loadHeader();
						saveSlot = 4;
						ImageUtil.loadHeader();
						saveSlot = 0;
					}
					break;
				}
				logoImage = null;
				logoIndex = 0;
				setState((byte) 4);
				break;
			}
			// Sound prompt. Each image loads on the first frame it is missing and is drawn from
			// the next frame on; both answers go on to the startup loader in state 15.
			case 4:
				screen.setClip(0, 0, screenWidth, screenHeight);
				screen.setColor(0x000000);
				screen.fillRect(0, 0, screenWidth, screenHeight);

				if (musicOnImage == null) {
					musicOnImage = ImageLoader.loadImage("/music-ico_1.mpng");
				} else {
					screen.drawImage(musicOnImage, screenWidth >> 1,
							(screenHeight >> 1) - musicOnImage.getHeight(),
							Graphics.TOP | Graphics.HCENTER);
					screen.setColor(0xe48c5d);
					GameMenuScreen.drawText(screen, "开启声音？", screenWidth >> 1, (screenHeight >> 1) + 10, Graphics.TOP | Graphics.HCENTER, 0xe48c5d);
				}
				if (musicToggleImage == null) {
					musicToggleImage = ImageLoader.loadImage("/music_on-off_1.mpng");
				} else {
					// The toggle image is split into two 13×9 halves: the left half goes in the
					// bottom-left corner and the right half in the bottom-right.
					ImageUtil.drawRegion(screen, musicToggleImage, 0, 0, 13, 9, 6, screenHeight - 15, 0);
					ImageUtil.drawRegion(screen, musicToggleImage, 13, 0, 13, 9, screenWidth - 19, screenHeight - 15, 0);
				}

				// The left soft key or select turns sound on at volume 3; the right soft key turns
				// it off.
				if (checkKey(17) || isSelectKey())// 开启声音
				{
					MusicPlayer.volumeLevel = 3;
					soundOn = true;
					setState((byte) 15);// 进度条
				}
				if (checkKey(18))// 关闭声音
				{
					MusicPlayer.volumeLevel = 0;
					soundOn = false;
					setState((byte) 15);// 进度条
					clearKeys();
				}
				break;
			// Intro cut-scene: steps 0 and 1 open panels for two fighters each, step 2 closes the
			// screen, and step 3 opens onto the title image.
			case 5:
				switch (introStep) {
					case 0:
						introTick++;
						drawSlideTop(screen, introLayout[0][0], introLayout[0][1], false);
						// The bottom panel starts once introTick passes 16, i.e. 17 frames after
						// the top one.
						if (introTick > 16)
							drawSlideBottom(screen, introLayout[1][0], introLayout[1][1], true);
						// A fighter is drawn only after its panel has run all three phases and set
						// its Done flag.
						if (slideTopDone)
							introFighter1.runIntroState(screen, introLayout[0][2], introLayout[0][3], introLayout[0][4],
									introLayout[0][5], true);
						if (slideBottomDone)
							introFighter2.runIntroState(screen, introLayout[1][2], introLayout[1][3], introLayout[1][4],
									introLayout[1][5], false);
						screen.setColor(0xffffff);
						screen.drawString("按#键跳过", screenWidth >> 1, screenHeight - 5, Graphics.BASELINE | Graphics.HCENTER);
						break;
					case 1:
						introTick++;
						drawSlideTop(screen, introLayout[2][0], introLayout[2][1], false);
						if (introTick > 16)
							drawSlideBottom(screen, introLayout[3][0], introLayout[3][1], true);
						if (slideTopDone)
							introFighter3.runIntroState(screen, introLayout[2][2], introLayout[2][3], introLayout[2][4],
									introLayout[2][5], true);
						if (slideBottomDone)
							introFighter4.runIntroState(screen, introLayout[3][2], introLayout[3][3], introLayout[3][4],
									introLayout[3][5], false);
						screen.setColor(0xffffff);
						screen.drawString("按#键跳过", screenWidth >> 1, screenHeight - 5, Graphics.BASELINE | Graphics.HCENTER);
						break;
					// Fighters 3 and 4 are frozen on fixed frames while drawWipe closes black bars
					// from both edges over 25 frames; then the step moves to 3.
					case 2:
						introTick++;
						introFighter3.setFrame((short) 14);
						introFighter3.drawSimple(screen, introLayout[2][3], introLayout[2][4], true, true);
						introFighter4.setFrame((short) 12);
						introFighter4.drawSimple(screen, introLayout[3][3], introLayout[3][4], false, true);
						if (drawWipe(screen, 25, introTick, false)) {
							introTick = 0;
							introStep = 3;
						}
						screen.setColor(0xffffff);
						screen.drawString("按#键跳过", screenWidth >> 1, screenHeight - 5, Graphics.BASELINE | Graphics.HCENTER);
						break;
					// The screen opens from the centre onto the title image over 15 frames; then
					// the intro objects and slide image are dropped and the title menu starts.
					case 3:
						screen.drawImage(mainImage, 0, 0, 0);
						introTick++;
						menuCursor = 0;
						if (drawWipe(screen, 15, introTick, true)) {
							introFighter1 = null;
							introFighter2 = null;
							introFighter3 = null;
							introFighter4 = null;
							slideImage = null;
							introTick = 0;
							setState((byte) 6);
							clearKeys();
						}
						break;
					default:
						break;
				}
				// Pound skips to step 3 and frees the intro objects at once, because step 3 draws
				// only mainImage.
				if (checkKey(16)) {
					introFighter1 = null;
					introFighter2 = null;
					introFighter3 = null;
					introFighter4 = null;
					slideImage = null;
					introTick = 0;
					introStep = 3;
					menuCursor = 0;
				}
				break;
			// Title menu; the curtain motion itself is advanced in run().
			case 6:
				screen.drawImage(mainImage, 0, 0, 0);
				screen.drawImage(dpImage, -dpImage.getWidth() + curtainX, 222, 0);
				screen.drawImage(cqImage, screenWidth - curtainX, 222, 0);
				// The title graphics appear once the curtains have nearly closed. frameCounter % 3
				// moves the two header images by up to 2 px in opposite directions.
				if (curtainX > 110) {
					screen.drawImage(GameMenuScreen.headerImage, screenWidth
							- GameMenuScreen.headerImage.getWidth() >> 1, screenHeight
							- lineHeight * 3 - GameMenuScreen.headerImage.getHeight()
							- frameCounter % 3 + 15, 0);
					if (mainMenuItems[menuCursor] == "更多游戏")
						screen.setColor(16711680);
					else
						screen.setColor(0xffffff);
					screen.drawString(mainMenuItems[menuCursor],
							screenWidth >> 1, screenHeight - lineHeight * 3
									+ 15, Graphics.TOP | Graphics.HCENTER);
					ImageUtil.drawRegion(screen, GameMenuScreen.headerImage, 0, 0, GameMenuScreen.headerImage
							.getWidth(), GameMenuScreen.headerImage.getHeight(), screenWidth
							- GameMenuScreen.headerImage.getWidth() >> 1, screenHeight
							- (lineHeight << 1) + frameCounter % 3 + 15,
							ImageUtil.transMirror);
				}

				// checkKey clears all keys when it hits, so each press moves the cursor or
				// confirms only once.
				if (checkKey(17) || isSelectKey()) {
					clearKeys();
					handleMenuAction();
				} else if (checkKey(11) || checkKey(2)) {
					clearKeys();
					menuCursor--;
					// Entry 1 (load) is skipped when all five slots hold the empty-slot marker: up
					// from 2 lands on 0.
					if (menuCursor == 1) {
						if ((saveNames[0].equals("空"))
								&& (saveNames[1].equals("空"))
								&& (saveNames[2].equals("空"))
								&& (saveNames[3].equals("空"))
								&& (saveNames[4].equals("空"))) {
							menuCursor--;
						}
					}
					// The cursor wraps between 0 and the last entry, 6.
					if (menuCursor < 0) {
						menuCursor = ((byte) (mainMenuItems.length - 1));
					}
				} else if (checkKey(13) || checkKey(8)) {
					clearKeys();
					menuCursor++;
					if (menuCursor == 1) {
						if ((saveNames[0].equals("空")) && (saveNames[1].equals("空"))
								&& (saveNames[2].equals("空"))
								&& (saveNames[3].equals("空"))
								&& (saveNames[4].equals("空"))) {
							// With no saves, down from 0 lands on 2.
							menuCursor++;
						}
					}
					if (menuCursor > mainMenuItems.length - 1) {
						menuCursor = 0;
					}
				}
				break;
			// Field or battle. The soft-key hints are drawn only when no pause, menu, map view or
			// battle is showing; the right hint is also hidden during scripts.
			case 7:
				if (battleState == 0) {
					drawGame(screen);
				} else {
					updateBattle(screen);
				}
				if ((GameMenuScreen.roleMenuOpen) && (battleState == 0)) {
					GameMenuScreen.getInstance().paint(screen);
				}
				if (GameMenuScreen.active) {
					GameMenuScreen.getInstance().paintScreen(screen);
				}
				if ((!paused) && (!GameMenuScreen.roleMenuOpen) && (!GameMenuScreen.active) && (battleState < 1) && (!showPanel)) {
					screen.drawImage(GameMenuScreen.zuoruanjian, 0, screenHeight - GameMenuScreen.zuoruanjian.getHeight(), 0);
					if ((!showPanel) && (!inScript)) {
						screen.drawImage(GameMenuScreen.youruanjian, screenWidth - GameMenuScreen.youruanjian.getWidth(), screenHeight - GameMenuScreen.youruanjian.getHeight(), 0);
					}
				}
				break;
			// Stage loader, one step per frame. The shared progress bar is drawn first; the steps
			// below pick up the stage from stageId.
			case 9:
				try {
					clearScreen(screen);
					screen.setColor(14594641);
					screen.drawRect(18, screenHeight - 40, 203, 8);
					screen.setColor(16711680);
					// The bar is 2 px per step, capped at 200 px: step 45 draws 90 px and shows
					// 45%.
					if (loadStep * 200 / 100 < 200)
						screen.fillRect(20, screenHeight - 38, loadStep * 200 / 100, 5);
					else
						screen.fillRect(20, screenHeight - 38, 200, 5);

					screen.setColor(14059336);
					if (loadStep * 100 / 100 < 100) {
						screen.drawString("加载中 "
								+ loadStep * 100 / 100 + "%",
								screenWidth >> 1, screenHeight - 43
										- lineHeight, Graphics.TOP
										| Graphics.HCENTER);
					} else {
						screen.drawString("加载中 100%",
								screenWidth >> 1, screenHeight - 43
										- lineHeight, Graphics.TOP
										| Graphics.HCENTER);
					}
					// The title images are released on the first loading frame, to free memory
					// before the stage data is read.
					if (mainImage != null) {
						mainImage = null;
						dpImage = null;
						cqImage = null;
						System.gc();
					}
					showPanel = false;

					// saveAction 0 enters a stage fresh, after a new game or an exit. Any other
					// value restores the game from saveSlot and is reset to 0 at the end.
					if (saveAction == 0) {
						switch (loadStep) {
						case 0:
							FireBackground.getInstance().clearImage();
							loadStep = 1;
							break;
						case 1:
							firstFrame = false;
							MusicPlayer.warmupCount = 0;
							resetScript();
							loadStep = 10;
							break;
						// The image cache is cleared before the new stage's scripts and map are
						// read.
						case 10:
							scripts = null;
							ImageUtil.clearCache();
							loadStageScripts(stageId);
							loadStep = 20;
							break;
						// The map loads before the spawn table from /exit_<stage>.dat, and exits
						// is cleared first.
						case 20:
							enemies = null;
							npcs = null;
							loadStageMap(stageId);
							exits = null;
							TileMap.getInstance();
							TileMap.loadSpawnTable("/exit_" + stageId
									+ ".dat");
							loadStep = 30;
							break;
						case 30:
							FireBackground.getInstance().loadLevelImage();
							loadStep = 40;
							break;
						case 40:
							loadStep = 50;
							break;
						// The counts are zeroed before each loader, because loaders run only when
						// the map table flags the file; a stage without enemies therefore keeps 0.
						case 50:
							enemyCount = 0;
							loadStageEnemies(stageId);
							loadStep = 60;
							break;
						case 60:
							npcCount = 0;
							npcs = null;
							loadStageNpcs(stageId);
							loadStep = 70;
							break;
						// A new game reaches here with hero null and builds a one-member party. A
						// stage change keeps the existing hero and party.
						case 70:
							if (hero == null) {
								players = new Fighter2[1];
								activeCount = 1;
								(hero = new Fighter2()).frameCounterB = 0;
								players[0] = hero;
								hero.setupFighter(0, 24, 10, 20, 3, false);
								hero.isPresent = true;
								hero.equipStartWeapon();
							}
							loadStep = 80;
							break;
						// buildSpriteList needs things, enemies, NPCs and hero all in place, so it
						// runs only after steps 50–80 have loaded them.
						case 80:
							things = null;
							thingCount = 0;
							loadStageThings(stageId);
							buildSpriteList();
							effects.removeAllElements();
							loadStep = 90;
							break;
						// The hero's tile coordinates are refreshed from its pixels before the
						// camera is centred on it.
						case 90:
							targetX = hero.pixelX;
							targetY = hero.pixelY;
							hero.updateTileFromPixels();
							applyCamera();
							loadStep = 100;
							break;
						// Switching to state 7 ends the load. If flags[0] is still 0, the loading
						// flag makes drawGame roll the prologue before play starts.
						case 100:
							inField = false;
							TileMap.visible = true;
							System.gc();
							hero.pathActive = false;
							hero.pathDone = false;
							clearKeys();
							setState((byte) 7);
							if (flags[0] == 0)
								loading = true;
							loadStep = 0;
							clearKeys();
							break;
						default:
							break;
						}
						break;
					}
					// Restore path: step 1 reads the party, flags, things, header and settings for
					// saveSlot, and the stage files below are read with whatever stageId holds
					// after that.
					switch (loadStep) {
					case 0:
						battleState = 0;
						FireBackground.getInstance().clearImage();
						BattleScreen.getInstance();
						BattleScreen.initSkillTable();
						loadStep = 1;
						break;
					case 1:
						ImageUtil.loadPlayers();
						ImageUtil.loadFlags();
						ImageUtil.loadThings();
						ImageUtil.loadHeader();
						ImageUtil.loadSettings();
						MusicPlayer.warmupCount = 0;
						resetScript();
						loadStep = 10;
						break;
					case 10:
						scripts = null;
						loadStageScripts(stageId);
						loadStep = 20;
						break;
					case 20:
						enemies = null;
						npcs = null;
						loadStageMap(stageId);
						exits = null;
						TileMap.getInstance();
						TileMap.loadSpawnTable("/exit_" + stageId
								+ ".dat");
						loadStep = 30;
						break;
					case 30:
						FireBackground.getInstance().loadLevelImage();
						loadStep = 40;
						break;
					case 40:
						loadStep = 50;
						break;
					case 50:
						loadStep = 60;
						break;
					// When restoring, enemies, NPCs and things are all read in this one step.
					case 60:
						npcCount = 0;
						npcs = null;
						enemyCount = 0;
						loadStageEnemies(stageId);
						loadStageNpcs(stageId);
						things = null;
						thingCount = 0;
						loadStageThings(stageId);
						loadStep = 70;
						break;
					case 70:
						loadStep = 80;
						break;
					case 80:
						buildSpriteList();
						effects.removeAllElements();
						loadStep = 90;
						break;
					case 90:
						targetX = hero.pixelX;
						targetY = hero.pixelY;
						hero.updateTileFromPixels();
						applyCamera();
						loadStep = 100;
						break;
					// Besides finishing the load, the restore clears blackOut and closes the role
					// menu.
					case 100:
						System.gc();
						hero.pathActive = false;
						hero.pathDone = false;
						blackOut = false;
						GameMenuScreen.roleMenuOpen = false;
						clearKeys();
						setState((byte) 7);
						loadStep = 0;
						saveAction = 0;
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// An exception leaves loadStep unchanged, so the same step runs again on the
					// next frame.
					e.printStackTrace();
				}
				break;
			// Volume screen reached from the title: the level stays within 0..5. Leaving with the
			// right soft key sets soundOn from whether the level is above 0 and returns to the
			// title.
			case 10:
				drawVolumeSettings(screen);
				if (checkKey(10) || checkKey(4)) {
					if (--MusicPlayer.volumeLevel < 0)
						MusicPlayer.volumeLevel = 0;
					if (MusicPlayer.volume == null)
						instance.soundOn = true;
				}
				if (checkKey(12) || checkKey(6)) {
					if (++MusicPlayer.volumeLevel > 5)
						MusicPlayer.volumeLevel = 5;
					if (MusicPlayer.volume == null)
						instance.soundOn = true;
				}
				if (checkKey(18)) {
					if (state == 10) {
						soundOn = true;
						if (MusicPlayer.volumeLevel == 0) {
							soundOn = false;
						}
						setState((byte) 6);
						break;
					}
					soundOn = true;
					if (MusicPlayer.volumeLevel == 0) {
						soundOn = false;
					}
					showVolume = false;
				}
				break;
			case 11:
				drawHelp(screen);
				updateHelp();
				break;
			// About screen: scrolling works only when there are more lines than visibleItemCount,
			// and it wraps between 0 and the last start offset. With 17 lines and 8 visible, the
			// offsets run 0..9.
			case 12:
				GameMenuScreen.getInstance().drawHelpScreen(screen, aboutLines.length - GameMenuScreen.visibleItemCount,
						listScroll, aboutLines, false, 0);
				if ((checkKey(11) || checkKey(2)) && aboutLines.length > GameMenuScreen.visibleItemCount) {
					listScroll--;
					if (listScroll < 0) {
						listScroll = aboutLines.length - GameMenuScreen.visibleItemCount;
					}
				}
				if ((checkKey(13) || checkKey(8)) && aboutLines.length > GameMenuScreen.visibleItemCount) {
					listScroll++;
					if (listScroll > aboutLines.length - GameMenuScreen.visibleItemCount) {
						listScroll = 0;
					}
				}
				if (checkKey(18)) {
					listScroll = 0;
					setState((byte) 6);
				}
				break;
			// Ending text, wrapped to ten glyphs per line on each frame; drawTextScroll moves on
			// to state 27 when it is done, and 27 leads to the credits in 24.
			case 14:
				textLines = MenuData.wrapText(storyText, charWidth * 10, 0);
				drawTextScroll(screen, textLines, 60, 10, (byte) 27);
				break;
			// Startup loader. Each paint call runs one step, so the bar and percentage redraw
			// between loads; steps that only advance loadStep just move the bar.
			case 15:
				// soundOn is copied from SplashScreen.soundEnabled on every loader frame,
				// replacing the value set at the sound prompt.
				soundOn = SplashScreen.soundEnabled;
				try {
					clearScreen(screen);
					screen.setColor(14594641);
					screen.drawRect(18, screenHeight - 40, 203, 8);
					screen.setColor(16711680);
					if (loadStep * 200 / 100 < 200)
						screen.fillRect(20, screenHeight - 38, loadStep * 200 / 100, 5);
					else
						screen.fillRect(20, screenHeight - 38, 200, 5);

					screen.setColor(14059336);
					if (loadStep * 100 / 100 < 100) {
						screen.drawString("加载中 "
								+ loadStep * 100 / 100 + "%",
								screenWidth >> 1, screenHeight - 43
										- lineHeight, Graphics.TOP
										| Graphics.HCENTER);
					} else {
						screen.drawString("加载中 100%",
								screenWidth >> 1, screenHeight - 43
										- lineHeight, Graphics.TOP
										| Graphics.HCENTER);
					}
					switch (loadStep) {
					case 0:
						loadStep = 1;
						if (mainImage == null)
							mainImage = ImageUtil.loadImage("/mainImg.png");
						if (nightImage == null)
							nightImage = ImageUtil.loadImage("/ui/night.gxz");
						if (fiveKeyImage == null)
							fiveKeyImage = ImageUtil.loadImage("/ui/5key.gxz");
						if (aboutArrowImage == null)
							aboutArrowImage = ImageUtil
									.loadImage("/jiantouAbout.gxz");
						if (handImage == null)
							handImage = ImageUtil.loadImage("/hand.gxz");
						break;
					case 1:
						saveSlot = 0;
						ImageUtil.loadHeader();
						saveSlot = 1;
						ImageUtil.loadHeader();
						saveSlot = 2;
						ImageUtil.loadHeader();
						saveSlot = 3;
						ImageUtil.loadHeader();
						saveSlot = 4;
						ImageUtil.loadHeader();
						saveSlot = 0;
						loadStep = 2;
						break;
					case 2:
						jianyuAni = CartoonSheet.loadSheet("/ani/jianyu.ani");
						loadStep = 3;
						break;
					case 3:
						MusicPlayer.getInstance().loadTracks();
						loadStep = 4;
						break;
					case 4:
						zhangsanAni = CartoonSheet.loadSheet("/ani/zhangsan.ani");
						lisiAni = CartoonSheet.loadSheet("/ani/lisi.ani");
						loadStep = 5;
						break;
					case 5:
						BattleScreen.getInstance();
						BattleScreen.initSkillTable();
						flags = new short[10];
						effects = new Vector();
						menuData = new MenuData();
						loadStep = 6;
						break;
					case 6:
						npcAni = CartoonSheet.loadSheet("/ani/npc.ani");
						loadStep = 7;
						break;
					case 7:
						renxinguaiAni = CartoonSheet.loadSheet("/ani/renxinguai.ani");
						loadStep = 8;
						break;
					case 8:
						loadStep = 9;
						break;
					case 9:
						loadStep = 10;
						break;
					case 10:
						loadStep = 11;
						break;
					case 11:
						loadStep = 12;
						break;
					case 12:
						loadStep = 13;
						break;
					case 13:
						zongxingxingAni = CartoonSheet.loadSheet("/ani/zongxingxing.ani");
						loadStep = 14;
						break;
					case 14:
						TileMap.animSet = CartoonSheet.loadSheet("/ani/huojia.ani");
						loadStep = 15;
						break;
					case 15:
						loadStep = 16;
						break;
					case 16:
						loadStep = 20;
						break;
					case 20:
						loadStep = 21;
						break;
					case 21:
						xueshanEnemyAni = CartoonSheet.loadSheet("/ani/xueshandizi.ani");
						loadStep = 22;
						break;
					case 22:
						longmuAni = CartoonSheet.loadSheet("/ani/longmudaozhu.ani");
						loadStep = 28;
						break;
					case 28:
						loadStep = 30;
						break;
					case 30:
						loadStep = 32;
						break;
					case 32:
						loadStep = 36;
						break;
					case 36:
						loadStep = 38;
						break;
					case 38:
						loadStep = 40;
						break;
					case 40:
						loadStep = 42;
						break;
					case 42:
						xiaoshiAni = CartoonSheet.loadSheet("/ani/xiaoshi.ani");
						loadStep = 44;
						break;
					case 44:
						loadStep = 48;
						break;
					case 48:
						langhuiAni = CartoonSheet.loadSheet("/ani/langhui.ani");
						loadStep = 52;
						break;
					case 52:
						loadStep = 56;
						break;
					case 56:
						guaiwuAni = CartoonSheet.loadSheet("/ani/guaiwu.ani");
						qipaoAni = CartoonSheet.loadSheet("/ani/qipao.ani");
						loadStep = 60;
						break;
					case 60:
						loadStep = 61;
						break;
					case 61:
						loadStep = 62;
						break;
					case 62:
						shipotianAni = CartoonSheet.loadSheet("/ani/shipotian.ani");
						loadStep = 63;
						break;
					case 63:
						dingdangAni = CartoonSheet.loadSheet("/ani/dingdang.ani");
						loadStep = 70;
						break;
					case 70:
						skillFaDongAni = CartoonSheet.loadSheet("/ani/skillFaDongAnim.ani");
						loadStep = 71;
						break;
					case 71:
						juqiAni = CartoonSheet.loadSheet("/ani/juqi_Anim.ani");
						loadStep = 72;
						break;
					case 72:
						fireUiAni = CartoonSheet.loadSheet("/ani/fireui.ani");
						loadStep = 73;
						break;
					case 73:
						roleBingAni = CartoonSheet.loadSheet("/ani/roleBing_Anim.ani");
						loadStep = 74;
						break;
					case 74:
						bloodAni = CartoonSheet.loadSheet("/ani/blood_Anim.ani");
						loadStep = 75;
						break;
					case 75:
						deadAni = CartoonSheet.loadSheet("/ani/dead_Anim.ani");
						loadStep = 76;
						break;
					case 76:
						daji1Ani = CartoonSheet.loadSheet("/ani/daji1.ani");
						daji2Ani = CartoonSheet.loadSheet("/ani/daji2.ani");
						loadStep = 77;
						break;
					case 77:
						loadStep = 78;
						break;
					case 78:
						loadStep = 79;
						break;
					case 79:
						jiaxueAni = CartoonSheet.loadSheet("/ani/jiaxue.ani");
						loadStep = 80;
						break;
					case 80:
						aoyiFaDongAni = CartoonSheet.loadSheet("/ani/aoyifadong.ani");
						loadStep = 81;
						break;
					case 81:
						aoyiJuqiAni = CartoonSheet.loadSheet("/ani/aoyijuqi.ani");
						loadStep = 82;
						break;
					case 82:
						roleBingAni = CartoonSheet.loadSheet("/ani/roleBing_Anim.ani");
						loadStep = 83;
						break;
					case 83:
						huanAni = CartoonSheet.loadSheet("/ani/huan.ani");
						loadStep = 84;
						break;
					case 84:
						loadStep = 85;
						break;
					case 85:
						lilianqiuAni = CartoonSheet.loadSheet("/ani/lilianqiu.ani");
						loadStep = 86;
						break;
					case 86:
						loadStep = 87;
						break;
					case 87:
						loadStep = 88;
						break;
					case 88:
						dingbusiAni = CartoonSheet.loadSheet("/ani/dingbusi.ani");
						baiziAni = CartoonSheet.loadSheet("/ani/baizizai.ani");
						loadStep = 89;
						break;
					case 89:
						dingbusiaoyiAni = CartoonSheet.loadSheet("/ani/dingbusiaoyi.ani");
						loadStep = 90;
						break;
					case 90:
						baiwanjianAni = CartoonSheet.loadSheet("/ani/baiwanjian.ani");
						loadStep = 91;
						break;
					case 91:
						shizhongAni = CartoonSheet.loadSheet("/ani/shizhongyu.ani");
						dragonHandAni = CartoonSheet.loadSheet("/ani/longshouxia.ani");
						mushouAni = CartoonSheet.loadSheet("/ani/mushouxia.ani");
						loadStep = 92;
						break;
					case 92:
						beihaiAni = CartoonSheet.loadSheet("/ani/beihaishi.ani");
						loadStep = 95;
						break;
					case 95:
						loadStep = 96;
						break;
					case 96:
						feijianAni = CartoonSheet.loadSheet("/ani/feijian.ani");
						loadStep = 97;
						break;
					case 97:
						baiziSkillAni = CartoonSheet.loadSheet("/ani/baizizaiskill.ani");
						loadStep = 98;
						break;
					// Fills the numbered effectSheet slots that AnimationPlayer.setAnimationData
					// picks from, using sheets loaded in the steps before.
					case 98:
						effectSheet0 = daji1Ani;
						effectSheet1 = daji2Ani;
						effectSheet2 = fireUiAni;
						effectSheet4 = jiaxueAni;
						effectSheet5 = aoyiJuqiAni;
						effectSheet6 = aoyiFaDongAni;
						effectSheet7 = feijianAni;
						effectSheet9 = roleBingAni;
						effectSheet11 = juqiAni;
						effectSheet12 = skillFaDongAni;
						effectSheet13 = deadAni;
						effectSheet14 = bloodAni;
						effectSheet15 = lilianqiuAni;
						effectSheet16 = huanAni;
						effectSheet17 = dingbusiaoyiAni;
						effectSheet18 = jianyuAni;
						effectSheet19 = baiziSkillAni;
						loadStep = 99;
						break;
					case 99:
						if (introFighter1 == null) {
							(introFighter1 = new Fighter2()).setSpriteSet(0);
						}
						if (introFighter2 == null) {
							(introFighter2 = new Fighter2()).setSpriteSet(1);
						}
						if (introFighter3 == null) {
							(introFighter3 = new Fighter2()).setSpriteSet(2);
						}
						if (introFighter4 == null) {
							(introFighter4 = new Fighter2()).setSpriteSet(3);
						}
						// Numbers 17 and 7 pick effectSheet17 and effectSheet7, which are assigned
						// in step 98, so this step must come after it.
						afterSlashAnim.setAnimationData(17);
						afterSlashAnim.setAnimation((short) 0);
						slashAnim.setAnimationData(17);
						slashAnim.setAnimation((short) 1);
						feijianAnim.setAnimationData(7);
						feijianAnim.setAnimation((short) 0);
						// Used here only to discard any pending keys.
						hasKeyInput();
						loadStep = 100;
						break;
					default:
						break;
					}
					// Step 100 finishes the load: the title menu opens with the cursor on the
					// first entry.
					if (loadStep == 100) {
						System.gc();
						loadStep = 0;
						clearKeys();
						menuCursor = 0;
						setState((byte) 6);
					}
				} catch (Exception e) {
					new StringBuffer().append("*").append(loadStep).append("*").append(e.toString()).toString();
					e.printStackTrace();
				}
				// Keys are cleared on every loader frame, so presses made during loading never
				// reach the title menu.
				clearKeys();
				break;
			case 23:
				drawSaves(screen);
				updateSaves();
				break;
			case 24:
				drawCredits(screen, staffLines, 0, 20, screenWidth,
						screenHeight - 40, (byte) 6);
				break;
			case 26:
				if (fiveKeyImage == null) {
					fiveKeyImage = ImageUtil.loadImage("/ui/5key.gxz");
				}
				screen.setClip(0, 0, screenWidth, screenHeight);
				// Centres the current story line: x comes from its length in glyph widths, and y
				// sits one line above the vertical middle.
				drawDialog(storyLines[dialogIndex], screen, (screenWidth - storyLines[dialogIndex]
						.length()
						* charWidth) / 2, (screenHeight - lineHeight) / 2
						- lineHeight, 0xffdb8c);
				// Once the whole line is revealed, the 5-key hint blinks in the bottom-right
				// corner.
				if (revealIndex == charCount) {
					screen.drawImage(fiveKeyImage, screenWidth
							- fiveKeyImage.getWidth() - 1, screenHeight
							- fiveKeyImage.getHeight()
							- frameCounter % 3, 0);
				}
				break;
			case 27:
				textLines = MenuData.wrapText(askText, charWidth * 10, 0);
				drawTextScroll(screen, textLines, 60, 10, (byte) 24);
				break;
			case 50:
				SplashScreen.getInstance().drawSplash(screen);
				break;
			case 51:
				SplashScreen.getInstance().drawLogo(screen);
				break;
			case 52:
				SplashScreen.getInstance().drawExitMenu(screen);
				break;
			case 53:
				SplashScreen.getInstance().drawExitConfirm(screen);
				break;
			default:
				break;
		}
		// Only the first overlay that applies is drawn, in the same priority order run() uses for
		// their input. Each branch returns before the clip reset below.
		if (showSaveMenu) {
			drawOverlay(screen);
			GameMenuScreen.getInstance();
			GameMenuScreen.drawArchiveSlots(screen, slotCursor);
			return;
		}
		if (showHelp) {
			drawHelp(screen);
			return;
		}
		if (showOptions) {
			GameMenuScreen.getInstance();
			GameMenuScreen.drawConfirmReturnMenu(screen);
			return;
		}
		if (showSaveConfirm) {
			GameMenuScreen.getInstance();
			GameMenuScreen.drawConfirmSave(screen);
			return;
		}
		if (showVolume) {
			drawVolumeSettings(screen);
			return;
		}
		if (paused) {
			drawOverlay(screen);
			return;
		}
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void run() {
		// The loop runs while gameThread still refers to this thread; stopGame sets it to null,
		// and the loop ends after the current frame.
		while (gameThread == Thread.currentThread()) {
			long tickStartTime = System.currentTimeMillis();
			// The counter wraps at 10000 to stay small; users only take it modulo 2 or 3.
			if (++frameCounter >= 10000)
				frameCounter = 0;

			// While the prologue rolls, no input or logic is processed; only repainting happens.
			if (!loading) {
				// Input is discarded in state 15 so presses made during startup loading are
				// dropped.
				if (state == 15)
					clearKeys();

				// Overlays take input before the state logic, in the same order paint draws them.
				if (showSaveMenu) {
					updateSaves();
				} else if (showHelp) {
					updateHelp();
				} else if (showOptions) {
					if (checkKey(17) || isSelectKey()) {
						BattleScreen.getInstance().resetBattle();
						BattleScreen.getInstance().releaseResources();
						showOptions = false;
						paused = false;
						menuCursor = 0;
						if (ImageUtil.hasSaveData()) {
							menuCursor = 1;
						}
						for (short i = 0; i < flags.length; i++)
							flags[i] = 0;
						blackOut = false;
						inField = false;
						TileMap.visible = true;
						setState((byte) 6);
						hero = null;
						players = null;
					}
					if (checkKey(18)) {
						showOptions = false;
					}
				} else if (showSaveConfirm) {
					if (checkKey(17) || isSelectKey()) {
						// The quick save always writes to slot 0, in five parts.
						saveSlot = 0;
						ImageUtil.saveHeader();
						ImageUtil.savePlayers();
						ImageUtil.saveFlags();
						ImageUtil.saveThings();
						ImageUtil.saveSettings();
						showSaveConfirm = false;
						paused = false;
					}
					if (checkKey(18)) {
						showSaveConfirm = false;
					}
				} else if (showVolume) {
					// The volume overlay keeps the level within 0..5; closing it at level 0 turns
					// sound off and stops the music.
					if ((checkKey(10) || checkKey(4)) && --MusicPlayer.volumeLevel < 0) {
						MusicPlayer.volumeLevel = 0;
					}
					if ((checkKey(12) || checkKey(6)) && ++MusicPlayer.volumeLevel > 5) {
						MusicPlayer.volumeLevel = 5;
					}
					if (checkKey(18)) {
						soundOn = true;
						if (MusicPlayer.volumeLevel == 0) {
							soundOn = false;
							MusicPlayer.stopAll();
						}
						showVolume = false;
					}
				} else if (paused) {
					// Select runs the highlighted pause entry; the right soft key always resumes
					// by forcing entry 0.
					if (checkKey(17) || isSelectKey()) {
						updateOptions();
					} else if (checkKey(18)) {
						menuCursor = 0;
						updateOptions();
					} else if (checkKey(11) || checkKey(2)) {
						menuCursor--;
						// During a script or a battle, entries 1 and 2 (save and load) are
						// skipped: up from 3 goes to 0, and down from 0 goes to 3.
						if ((instance.inScript || battleState != 0) && (menuCursor == 1 || menuCursor == 2)) {
							while (menuCursor >= 1) {
								menuCursor--;
							}
						}
						if (menuCursor < 0) {
							menuCursor = 5;
						}
					} else if (checkKey(13) || checkKey(8)) {
						menuCursor++;
						if ((instance.inScript || battleState != 0) && (menuCursor == 1 || menuCursor == 2)) {
							while (menuCursor <= 2) {
								menuCursor++;
							}
						}
						if (menuCursor > 5) {
							menuCursor = 0;
						}
					}
				} else { // 游戏运行中事件。
					switch (state) {
					case 6:
						if (dpImage == null) {
							dpImage = ImageUtil.loadImage("/dp.png");
							cqImage = ImageUtil.loadImage("/cq.png");
						}
						// 左右幕布先合拢，再来回轻微晃动几下。
						switch (curtainPhase) {
							// curtainX closes in 30 px steps until it passes 120, then settles
							// with 3 px and 1 px back-and-forth moves and rests at 120 in phase 5.
							case 0:
								curtainX += 30;
								if (curtainX > 120) {
									curtainX = 120;
									curtainPhase = 1;
								}
								break;
							case 1:
								curtainX -= 3;
								if (curtainX < 117) {
									curtainX = 117;
									curtainPhase = 2;
								}
								break;
							case 2:
								curtainX += 3;
								if (curtainX > 120) {
									curtainX = 120;
									curtainPhase = 3;
								}
								break;
							case 3:
								curtainX--;
								if (curtainX < 119) {
									curtainX = 119;
									curtainPhase = 4;
								}
								break;
							case 4:
								curtainX++;
								if (curtainX > 120) {
									curtainX = 120;
									curtainPhase = 5;
								}
								break;
							default:
								break;
						}
						break;
					case 7:
						// During a battle, only phase 5 ticks BattleScreen here; drawing and the
						// other phases are handled in updateBattle from paint.
						if (battleState > 0) { // 是否处于战斗状态。
							GameMenuScreen.roleMenuOpen = false;
							switch (battleState) {
							case 5:
								BattleScreen.getInstance().tick();
								break;
							default:
								break;
							}
							break;
						}
						// An open role menu or active GameMenuScreen takes all input for the
						// frame.
						if ((GameMenuScreen.roleMenuOpen) && (battleState == 0)) {
							GameMenuScreen.getInstance().handleInput();
							break;
						}
						if (GameMenuScreen.active) {
							GameMenuScreen.getInstance().handleActiveInput();
							break;
						}
						// The right soft key opens the role menu on the party tab, except during
						// scripts, battles, the map view, or the ending (flags[0] 66).
						if ((!showPanel) && checkKey(18)
								&& (!GameMenuScreen.roleMenuOpen)
								&& (!GameMenuScreen.active)
								&& (!inScript)
								&& (battleState == 0)
								&& (flags[0] != 66)) {
							GameMenuScreen.roleMenuOpen = true;
							GameMenuScreen.tabCount = players.length;
							GameMenuScreen.setMode((byte) 99);
							GameMenuScreen.mainTab = 0;
							break;
						}

						// The left soft key pauses and stops the music; the pause menu then takes
						// input through the paused branch above.
						if (checkKey(17) && (!showPanel)) {
							menuCursor = 0;
							MusicPlayer.stopAll();
							paused = true;
							clearKeys();
							break;
						}

						// Map view: consumeKey lets a held direction keep scrolling 13 px per
						// frame; pound or the right soft key closes it.
						if (showPanel) {
							if (consumeKey(11) || consumeKey(2)) {
								TileMap.getInstance().scrollCamera(0, -13);
							} else if (consumeKey(13) || consumeKey(8)) {
								TileMap.getInstance().scrollCamera(0, 13);
							} else if (consumeKey(10) || consumeKey(4)) {
								TileMap.getInstance().scrollCamera(-13, 0);
							} else if (consumeKey(12) || consumeKey(6)) {
								TileMap.getInstance().scrollCamera(13, 0);
							} else if (checkKey(18) || checkKey(16)) {
								showPanel = false;
								clearKeys();
							}
							break;
						}

						if (state == 9)
							MusicPlayer.stopAll();
						else
							MusicPlayer.playForEvent(stageId);

						// While a script runs, only sprite sorting happens here; drawGame advances
						// the script and its effects.
						if (inScript) {
							sortSprites();
							break;
						}
						// Enemies are walked from the last index, so the loop can stop as soon as
						// one starts a battle and record its index.
						if (enemyCount > 0)
							for (int i = enemyCount - 1; i >= 0; i--) {
								Fighter enemy = enemies[i];
								// Mode 1 is the field mode; idleTimer must count down to 0 before
								// an enemy can react again.
								if (enemy.isPresent && enemy.getMode() == 1) {
									if (enemy.idleTimer > 0)
										enemy.idleTimer--;
									else {
										int heroX = hero.pixelX;
										int heroY = hero.pixelY;
										// Contact is a box of 24 px horizontally and 14 px
										// vertically around the hero; the enemy switches to mode
										// 100 and its battleEnemyIds become the battle roster.
										if (Math.abs(heroX - enemy.pixelX) <= 24
												&& Math.abs(heroY - enemy.pixelY) <= 14
												&& !GameMenuScreen.roleMenuOpen) {
											enemy.setMode((byte) 100);
											BattleScreen.actors = new Fighter[enemy.battleEnemyIds.length];
											for (short j = 0; j < BattleScreen.actors.length; j++) {
												BattleScreen.actors[j] = new Fighter();
												BattleScreen.actors[j].offsetY = j;
												BattleScreen.actors[j].stateId = enemy.battleEnemyIds[j];
											}
											enemyIndex = enemy.frameCounterB;
											battleState = 1;
										} else if ((enemy.subState != 4)
												&& (enemy.subState != 3)
												&& (Math.abs(heroX - enemy.pixelX) <= 50)
												&& (Math.abs(heroY - enemy.pixelY) <= 50)) {
											// Within 50 px on both axes, an enemy that is not
											// already chasing or returning starts chasing.
											enemy.subState = 3;
											enemy.lastState = 0;
											enemy.selectAnimationFrame();
										}
									}
									// This is reached with a mode other than 1 only when contact
									// set mode 100 this frame. The enemy goes back to mode 1 with
									// a 30-tick idle timer, which counts down only once field
									// updates resume after the battle.
									if (enemy.getMode() != 1) {
										enemy.idleTimer = 30;
										enemy.setMode((byte) 1);
									} else {
										switch (enemy.subState) {
										case 1: {
											enemy.pauseTimer++;
											if (enemy.pauseTimer >= 3) {
												enemy.pauseTimer = 0;
												enemy.subState = 2;
												byte oldFacing = enemy.facing;
												// facing doubles as the index of the next patrol
												// point in points, chosen from 0..2.
												enemy.facing = (byte) (ImageUtil.random() % 3);
												if (oldFacing != enemy.facing)
													enemy.selectAnimationFrame();
											}
											break;
										}
										// The enemy moves at most maxMoveDist pixels per frame
										// toward the chosen point and snaps onto it when within 1
										// px, so the equality test above succeeds next frame and
										// it pauses again. For example, 7 px away with maxMoveDist
										// 3 it covers 3 px.
										case 2: {
											if ((enemy.pixelX == enemy.points[enemy.facing][0])
													&& (enemy.pixelY == enemy.points[enemy.facing][1])) {
												enemy.subState = 1;
												enemy.pauseTimer = 0;
												enemy.selectAnimationFrame();
												break;
											}
											int dist = MathUtil.sqrt((enemy.points[enemy.facing][0] - enemy.pixelX)
													* (enemy.points[enemy.facing][0] - enemy.pixelX)
													+ (enemy.points[enemy.facing][1] - enemy.pixelY)
													* (enemy.points[enemy.facing][1] - enemy.pixelY));
											if (dist > enemy.maxMoveDist)
												dist = enemy.maxMoveDist;
											int angle = MathUtil.angleOf(enemy.points[enemy.facing][1] - enemy.pixelY,
													enemy.points[enemy.facing][0] - enemy.pixelX);
											int stepX = dist * MathUtil.cos(angle * 25736 / 360) / 4096;
											int stepY = -(dist * MathUtil.sin(angle * 25736 / 360) / 4096);
											byte oldDirection = enemy.direction;
											enemy.setDirectionFromDelta(stepX, stepY);
											if (oldDirection != enemy.direction)
												enemy.selectAnimationFrame();
											enemy.walk((short) stepX, (short) stepY);
											if ((Math.abs(enemy.pixelX - enemy.points[enemy.facing][0]) <= 1)
													&& (Math.abs(enemy.pixelY - enemy.points[enemy.facing][1]) <= 1)) {
												enemy.pixelX = enemy.points[enemy.facing][0];
												enemy.pixelY = enemy.points[enemy.facing][1];
											}
											enemy.updateTileFromPixels();
											break;
										}
										case 3: {
											// 追击主角，超时后转入返回。
											if (enemy.lastState >= 50) {
												enemy.lastState = 0;
												enemy.subState = 4;
												break;
											}
											// The path to the hero's tile is recomputed every 10
											// ticks or once the cached path is used up; the chase
											// ends after 50 ticks and switches to returning.
											if (enemy.lastState % 10 == 0 || enemy.pathIndex >= enemy.pathCache.length) {
												enemy.pathCache = instance.pathFinder.findPath(enemy.tileCol, enemy.tileRow,
														hero.tileCol, hero.tileRow);
												enemy.pathIndex = 0;
											}
											enemy.lastState++;
											// With no path found, the enemy stands still this tick
											// while lastState keeps counting toward the timeout.
											if (enemy.pathCache.length == 0) {
												enemy.pathIndex = 0;
												break;
											}
											// Path nodes are (col, row) tiles aimed at their tile
											// centre: col 3 with tileWidth 16 gives x 56.
											int goalX = enemy.pathCache[enemy.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
											int goalY = enemy.pathCache[enemy.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
											int dist = MathUtil.sqrt((goalX - enemy.pixelX) * (goalX - enemy.pixelX)
													+ (goalY - enemy.pixelY) * (goalY - enemy.pixelY));
											if (dist > enemy.maxMoveDist)
												dist = enemy.maxMoveDist;
											int angle = MathUtil.angleOf(goalY - enemy.pixelY, goalX - enemy.pixelX);
											int stepX = dist * MathUtil.cos(angle * 25736 / 360) / 4096;
											int stepY = -(dist * MathUtil.sin(angle * 25736 / 360) / 4096);
											byte oldDirection = enemy.direction;
											enemy.setDirectionFromDelta(stepX, stepY);
											if (oldDirection != enemy.direction)
												enemy.selectAnimationFrame();
											enemy.walk((short) stepX, (short) stepY);
											if ((Math.abs(enemy.pixelX - goalX) <= 1) && (Math.abs(enemy.pixelY - goalY) <= 1)) {
												enemy.pixelX = goalX;
												enemy.pixelY = goalY;
												enemy.pathIndex++;
											}
											enemy.updateTileFromPixels();
											break;
										}
										// Returning: the path back to the current patrol point's
										// tile is computed once, when lastState is 0. An empty
										// path resets lastState so it is retried the next frame.
										case 4: {
											// 沿路径返回巡逻点。
											if (enemy.lastState == 0) {
												enemy.lastState++;
												PathFinder finder = instance.pathFinder;
												int fromCol = enemy.tileCol;
												int fromRow = enemy.tileRow;
												TileMap.getInstance();
												int goalCol = TileMap.toTileX(enemy.points[enemy.facing][0]);
												TileMap.getInstance();
												enemy.pathCache = finder.findPath(fromCol, fromRow, goalCol,
														TileMap.toTileY(enemy.points[enemy.facing][1]));
												enemy.pathIndex = 0;
											}
											if (enemy.pathCache.length == 0) {
												enemy.pathIndex = 0;
												enemy.lastState = 0;
												break;
											}
											int goalX = enemy.pathCache[enemy.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
											int goalY = enemy.pathCache[enemy.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
											int dist = MathUtil.sqrt((goalX - enemy.pixelX) * (goalX - enemy.pixelX)
													+ (goalY - enemy.pixelY) * (goalY - enemy.pixelY));
											if (dist > enemy.maxMoveDist)
												dist = enemy.maxMoveDist;
											int angle = MathUtil.angleOf(goalY - enemy.pixelY, goalX - enemy.pixelX);
											int stepX = dist * MathUtil.cos(angle * 25736 / 360) / 4096;
											int stepY = -(dist * MathUtil.sin(angle * 25736 / 360) / 4096);
											byte oldDirection = enemy.direction;
											enemy.setDirectionFromDelta(stepX, stepY);
											if (oldDirection != enemy.direction)
												enemy.selectAnimationFrame();
											enemy.walk((short) stepX, (short) stepY);
											if ((Math.abs(enemy.pixelX - goalX) <= 1) && (Math.abs(enemy.pixelY - goalY) <= 1)) {
												enemy.pixelX = goalX;
												enemy.pixelY = goalY;
												enemy.pathIndex++;
												// Reaching the last node puts the enemy back into
												// its pause state at the patrol point.
												if (enemy.pathIndex >= enemy.pathCache.length) {
													enemy.pathIndex = 0;
													enemy.lastState = 0;
													enemy.subState = 1;
													enemy.pauseTimer = 0;
													enemy.selectAnimationFrame();
												}
											}
											enemy.updateTileFromPixels();
											break;
										}
										default:
											break;
										}
									}
								}
								// battleState is 1 only if this enemy's contact set it this frame,
								// so its index overrides the frameCounterB value stored above.
								if (battleState == 1) {
									enemyIndex = i;
									break;
								}
							}
						if (npcCount > 0)
							for (int i = npcCount - 1; i >= 0; i--) {
								Actor npc = npcs[i];
								if (npc.isPresent && npc.getMode() == 1) {
									switch (npc.subState) {
									case 1: {
										npc.pauseTimer++;
										if (npc.pauseTimer >= 3) {
											npc.pauseTimer = 0;
											npc.subState = 2;
											byte oldPatrolIndex = npc.patrolIndex;
											// NPCs alternate between two patrol points, index 0 or
											// 1.
											npc.patrolIndex = (byte) (ImageUtil.random() % 2);
											if (oldPatrolIndex != npc.patrolIndex)
												npc.selectAnimationFrame();
										}
										break;
									}
									case 2: {
										if ((npc.pixelX == npc.patrolPoints[npc.patrolIndex][0])
												&& (npc.pixelY == npc.patrolPoints[npc.patrolIndex][1])) {
											npc.subState = 1;
											npc.pauseTimer = 0;
											npc.selectAnimationFrame();
											break;
										}
										int dist = MathUtil.sqrt((npc.patrolPoints[npc.patrolIndex][0] - npc.pixelX)
												* (npc.patrolPoints[npc.patrolIndex][0] - npc.pixelX)
												+ (npc.patrolPoints[npc.patrolIndex][1] - npc.pixelY)
												* (npc.patrolPoints[npc.patrolIndex][1] - npc.pixelY));
										if (dist > npc.maxMoveDist)
											dist = npc.maxMoveDist;
										int angle = MathUtil.angleOf(npc.patrolPoints[npc.patrolIndex][1] - npc.pixelY,
												npc.patrolPoints[npc.patrolIndex][0] - npc.pixelX);
										int stepX = dist * MathUtil.cos(angle * 25736 / 360) / 4096;
										int stepY = -(dist * MathUtil.sin(angle * 25736 / 360) / 4096);
										byte oldDirection = npc.direction;
										npc.setDirectionFromDelta(stepX, stepY);
										if (oldDirection != npc.direction)
											npc.selectAnimationFrame();
										short moveY = (short) stepY;
										short moveX = (short) stepX;
										// 先试探可走的距离，能全部走完才真正移动，否则按试探结果挪动。
										short[] step = { 0, 0 };
										// Direction codes for probeMove and stepMove are 0 for up
										// (negative y), 1 right, 2 down and 3 left. On diagonals
										// the shorter axis is probed first.
										if (moveX == 0) {
											if (moveY > 0) {
												step[1] = npc.probeMove(moveY, (byte) 2);
											} else if (moveY < 0) {
												step[1] = (short) -npc.probeMove((short) -moveY, (byte) 0);
											}
										} else if (moveY == 0) {
											if (moveX > 0) {
												step[0] = npc.probeMove(moveX, (byte) 1);
											} else if (moveX < 0) {
												step[0] = (short) -npc.probeMove((short) -moveX, (byte) 3);
											}
										} else if (Math.abs(moveX) <= Math.abs(moveY)) {
											if (moveX > 0) {
												step[0] = npc.probeMove(moveX, (byte) 1);
											} else if (moveX < 0) {
												step[0] = (short) -npc.probeMove((short) -moveX, (byte) 3);
											}
											if (moveY > 0) {
												step[1] = npc.probeMove(moveY, (byte) 2);
											} else if (moveY < 0) {
												step[1] = (short) -npc.probeMove((short) -moveY, (byte) 0);
											}
										} else {
											if (moveY > 0) {
												step[1] = npc.probeMove(moveY, (byte) 2);
											} else if (moveY < 0) {
												step[1] = (short) -npc.probeMove((short) -moveY, (byte) 0);
											}
											if (moveX > 0) {
												step[0] = npc.probeMove(moveX, (byte) 1);
											} else if (moveX < 0) {
												step[0] = (short) -npc.probeMove((short) -moveX, (byte) 3);
											}
										}
										// If both probes return the full request, the NPC moves
										// with stepMove in the same axis order. Otherwise its
										// pixels change by the probed amounts only; a probe
										// returning 1 for a requested 4 moves it 1 px.
										if (step[0] == moveX && step[1] == moveY) {
											if (moveX == 0) {
												if (moveY > 0) {
													npc.stepMove(moveY, (byte) 2);
												} else if (moveY < 0) {
													npc.stepMove((short) -moveY, (byte) 0);
												}
											} else if (moveY == 0) {
												if (moveX > 0) {
													npc.stepMove(moveX, (byte) 1);
												} else if (moveX < 0) {
													npc.stepMove((short) -moveX, (byte) 3);
												}
											} else if (Math.abs(moveX) <= Math.abs(moveY)) {
												if (moveX > 0) {
													npc.stepMove(moveX, (byte) 1);
												} else if (moveX < 0) {
													npc.stepMove((short) -moveX, (byte) 3);
												}
												if (moveY > 0) {
													npc.stepMove(moveY, (byte) 2);
												} else if (moveY < 0) {
													npc.stepMove((short) -moveY, (byte) 0);
												}
											} else {
												if (moveY > 0) {
													npc.stepMove(moveY, (byte) 2);
												} else if (moveY < 0) {
													npc.stepMove((short) -moveY, (byte) 0);
												}
												if (moveX > 0) {
													npc.stepMove(moveX, (byte) 1);
												} else if (moveX < 0) {
													npc.stepMove((short) -moveX, (byte) 3);
												}
											}
										} else {
											npc.pixelX += step[0];
											npc.pixelY += step[1];
										}
										if ((Math.abs(npc.pixelX - npc.patrolPoints[npc.patrolIndex][0]) <= 1)
												&& (Math.abs(npc.pixelY - npc.patrolPoints[npc.patrolIndex][1]) <= 1)) {
											npc.pixelX = npc.patrolPoints[npc.patrolIndex][0];
											npc.pixelY = npc.patrolPoints[npc.patrolIndex][1];
										}
										npc.updateTileFromPixels();
										break;
									}
									default:
										break;
									}
								}
							}
						for (int i = players.length - 1; i >= 0; i--) {
							if (players[i] != null && players[i].isPresent) {
								Fighter2 player = players[i];
								switch (player.getMode()) {
								// From idle, a direction press first turns the player; pressing
								// again while already facing that way starts walking in mode 16.
								case 0:
									if (consumeKey(11) || consumeKey(2)) {
										if (player.getDirection() != 0) {
											player.setDirection((byte) 0);
											player.selectAnimationFrame();
										} else {
											player.setMode((byte) 16);
											player.selectAnimationFrame();
											player.moveInDirection();
										}
									} else if (consumeKey(13) || consumeKey(8)) {
										if (player.getDirection() != 2) {
											player.setDirection((byte) 2);
											player.selectAnimationFrame();
										} else {
											player.setMode((byte) 16);
											player.selectAnimationFrame();
											player.moveInDirection();
										}
									} else if (consumeKey(10) || consumeKey(4)) {
										if (player.getDirection() != 3) {
											player.setDirection((byte) 3);
											player.selectAnimationFrame();
										} else {
											player.setMode((byte) 16);
											player.selectAnimationFrame();
											player.moveInDirection();
										}
									} else if (consumeKey(12) || consumeKey(6)) {
										if (player.getDirection() != 1) {
											player.setDirection((byte) 1);
											player.selectAnimationFrame();
										} else {
											player.setMode((byte) 16);
											player.selectAnimationFrame();
											player.moveInDirection();
										}
									} else if (isSelectKey()) {
										// Select while idle sets selectPressed, which makes the
										// select-only scripts testable this frame and suppresses
										// exits.
										instance.selectPressed = true;
									}
									break;
								// Walking goes on while a direction key is held, because
								// consumeKey keeps reporting held keys; an active path takes
								// priority over keys.
								case 1:
								case 16:
									if (player.pathActive) {
										player.moveAlongPath();
									} else if (consumeKey(11) || consumeKey(2)) {
										if (player.getDirection() != 0) {
											player.setDirection((byte) 0);
											player.selectAnimationFrame();
										} else {
											player.moveInDirection();
										}
									} else if (consumeKey(13) || consumeKey(8)) {
										if (player.getDirection() != 2) {
											player.setDirection((byte) 2);
											player.selectAnimationFrame();
										} else {
											player.moveInDirection();
										}
									} else if (consumeKey(10) || consumeKey(4)) {
										if (player.getDirection() != 3) {
											player.setDirection((byte) 3);
											player.selectAnimationFrame();
										} else {
											player.moveInDirection();
										}
									} else if (consumeKey(12) || consumeKey(6)) {
										if (player.getDirection() != 1) {
											player.setDirection((byte) 1);
											player.selectAnimationFrame();
										} else {
											player.moveInDirection();
										}
									} else {
										// With no direction held, the player drops back to idle.
										player.setMode((byte) 0);
										player.selectAnimationFrame();
									}
									break;
								default:
									break;
								}
							}
						}
						// The camera focus follows the hero every field frame.
						targetX = hero.pixelX;
						targetY = hero.pixelY;
						if (thingCount > 0)
							for (int i = thingCount - 1; i >= 0; i--)
								things[i].updateState();

						if ((scripts != null) && (!inScript)) {
							int first = scriptCount - 1;
							short last = 0;
							// On a select frame, only the scripts from scriptCount upward are
							// scanned, from the last one down.
							if (selectPressed) {
								first = scripts.length - 1;
								last = scriptCount;
							}
							for (int i = first; i >= last; i--) {
								// Row 0 gates a script as (flag index, required value); a negative
								// index means no gate.
								if ((scripts[i].scriptRows[0][0] < 0)
										|| (flags[scripts[i].scriptRows[0][0]] == scripts[i].scriptRows[0][1])) {
									scripts[i].rewind();
									Script script = scripts[i];
									boolean triggered;
									// Column 2 of the step row equal to 2 skips two rows and
									// triggers at once, with no area or condition checks.
									switch (script.scriptRows[script.stepIndex][2]) {
									case 2:
										script.stepIndex += 2;
										triggered = true;
										break;
									default: {
										script.stepIndex++;
										triggered = false;
										// 检查主角是否处在触发区域内。
										boolean inArea = false;
										// Area types: 0 anywhere; 1 tile rectangles; 2 a pixel
										// circle; 3 exact tiles; 4 pixel rectangles. Each type
										// scans its groups from the end of the row.
										short[] area = script.scriptRows[script.stepIndex];
										switch (area[0]) {
										case 0:
											inArea = true;
											break;
										// Groups of four are (row, col, height, width), inclusive
										// at both ends: {1, 5, 7, 2, 3} covers rows 5–7 and cols
										// 7–10.
										case 1:
											for (int k = area.length - 1; k >= 2; k -= 4) {
												if (hero.tileRow >= area[k - 3] && hero.tileRow <= area[k - 3] + area[k - 1]
														&& hero.tileCol >= area[k - 2] && hero.tileCol <= area[k - 2] + area[k]) {
													inArea = true;
													break;
												}
											}
											break;
										// (area[1], area[2]) is the centre in pixels and area[3]
										// the radius.
										case 2:
											if (MathUtil.sqrt((hero.pixelX - area[1]) * (hero.pixelX - area[1])
													+ (hero.pixelY - area[2]) * (hero.pixelY - area[2])) <= area[3]) {
												inArea = true;
											}
											break;
										// Pairs of (row, col), each matching a single tile.
										case 3:
											for (int k = area.length - 1; k >= 2; k -= 2) {
												if (hero.tileRow == area[k - 1] && hero.tileCol == area[k]) {
													inArea = true;
													break;
												}
											}
											break;
										// Groups of four are (x, y, width, height) in pixels,
										// inclusive.
										case 4:
											for (int k = area.length - 1; k >= 2; k -= 4) {
												if (hero.pixelX >= area[k - 3] && hero.pixelX <= area[k - 3] + area[k - 1]
														&& hero.pixelY >= area[k - 2] && hero.pixelY <= area[k - 2] + area[k]) {
													inArea = true;
													break;
												}
											}
											break;
										default:
											break;
										}
										if (inArea) {
											script.stepIndex++;
											// -100 right after the area row means there are no
											// extra conditions.
											if (script.scriptRows[script.stepIndex][0] == -100) {
												script.stepIndex++;
												triggered = true;
												break;
											}
											// The first number is the count of condition rows that
											// follow; the first failing row stops the check, and
											// rewind() resets stepIndex the next time the script
											// is tested.
											short conditionCount = script.scriptRows[script.stepIndex][0];
											script.stepIndex++;
											boolean allMet = true;
											// 逐条检查附加条件，任何一条不满足即不触发。
											checks: for (int n = 0; n < conditionCount; n++) {
												short[] check = script.scriptRows[script.stepIndex];
												switch (check[0]) {
												case 0:
													break;
												// The flag must fall inside any of the [lo, hi]
												// pairs that start at column 2.
												case 1: {
													short value = instance.flags[check[1]];
													boolean inRange = false;
													for (int k = 2; k < check.length; k += 2) {
														if (value >= check[k] && value <= check[k + 1]) {
															inRange = true;
															break;
														}
													}
													if (!inRange) {
														allMet = false;
														break checks;
													}
													break;
												}
												// Compares ScriptedSprite.getThingState(check[1],
												// check[2]) with check[3]. Kinds 0, 4 and 6, kind 7
												// with check[4] not 0, and kinds 1 and 9 with
												// check[4] of 1 also require the thing with that
												// stateId and frameCounterB to be idle.
												case 2: {
													boolean checkDone = false;
													switch (check[1]) {
													case 0:
													case 4:
													case 6:
														checkDone = true;
														break;
													case 1:
													case 9:
														if (ScriptedSprite.getThingState(check[1], check[2]) != check[3]) {
															allMet = false;
															break checks;
														}
														if (check[4] == 1) {
															checkDone = true;
														}
														break;
													case 7:
														if (check[4] == 0) {
															if (ScriptedSprite.getThingState(check[1], check[2]) != check[3]) {
																allMet = false;
																break checks;
															}
															break;
														}
														checkDone = true;
														break;
													default:
														if (ScriptedSprite.getThingState(check[1], check[2]) != check[3]) {
															allMet = false;
															break checks;
														}
														break;
													}
													if (checkDone) {
														for (int k = instance.things.length - 1; k >= 0; k--) {
															if (instance.things[k].stateId == check[1]
																	&& instance.things[k].frameCounterB == check[2]) {
																if (!instance.things[k].isIdle()) {
																	allMet = false;
																	break checks;
																}
																break;
															}
														}
													}
													break;
												}
												// The exit named by check[1] must have its cooldown
												// at 0.
												case 3:
													if (instance.exits[check[1]][10] > 0) {
														allMet = false;
														break checks;
													}
													break;
												// check[2] of 0 requires none of item check[1];
												// otherwise at least check[2] of them are required,
												// e.g. 3 passes with 3 or more.
												case 4:
													if (check[2] == 0 && DataTables.itemCount(check[1]) != 0) {
														allMet = false;
														break checks;
													}
													if (check[2] > DataTables.itemCount(check[1])) {
														allMet = false;
														break checks;
													}
													break;
												// 99 requires the sprite to be present and -99
												// absent; findSprite resolves it the same way
												// scripts do.
												case 5: {
													Sprite target = findSprite(check[1], check[2]);
													switch (check[3]) {
													case -99:
														if (target.isPresent) {
															allMet = false;
															break checks;
														}
														break;
													case 99:
														if (!target.isPresent) {
															allMet = false;
															break checks;
														}
														break;
													default:
														break;
													}
													break;
												}
												// The current hero's stateId must equal check[1].
												case 6:
													if (check[1] != hero.stateId) {
														allMet = false;
														break checks;
													}
													break;
												// The opposite of type 1: the flag must lie outside
												// every [lo, hi] pair.
												case 7: {
													short value = instance.flags[check[1]];
													boolean outOfRange = true;
													for (int k = 2; k < check.length; k += 2) {
														if (value >= check[k] && value <= check[k + 1]) {
															outOfRange = false;
															break;
														}
													}
													if (!outOfRange) {
														allMet = false;
														break checks;
													}
													break;
												}
												default:
													break;
												}
												script.stepIndex++;
											}
											// On success, stepIndex moves to the first action row,
											// which drawGame runs from.
											if (allMet) {
												script.stepIndex++;
												triggered = true;
											}
										}
										break;
									}
									}
									// The first script to trigger in scan order wins; the hero's
									// path following is cancelled so the script controls movement.
									if (triggered) {
										inScript = true;
										scriptIndex = (short) i;
										hero.pathActive = false;
										hero.pathDone = false;
										break;
									}
								}
							}
						}
						// Exits are not tested during scripts or on select frames. An exit with a
						// positive cooldown only counts down; otherwise standing on any of its
						// three tiles moves the hero and starts loading the stage in column 6.
						if ((!inScript) && (!selectPressed) && (exits != null)) {
							for (int i = exits.length - 1; i >= 0; i--)
								if (exits[i][10] > 0) {
									exits[i][10]--;
								} else {
									if ((hero.tileRow == exits[i][0])
											&& (hero.tileCol == exits[i][1])) {
										setState((byte) 9);
										hero.tileRow = exits[i][7];
										hero.tileCol = exits[i][8];
										hero.setMode((byte) 0);
										hero.setDirection((byte) exits[i][9]);
										hero.selectAnimationFrame();
										hero.setTilePos(hero.tileRow, hero.tileCol);
										stageId = exits[i][6];
										break;
									}
									if ((hero.tileRow == exits[i][2])
											&& (hero.tileCol == exits[i][3])) {
										setState((byte) 9);
										hero.tileRow = exits[i][7];
										hero.tileCol = exits[i][8];
										hero.setMode((byte) 0);
										hero.setDirection((byte) exits[i][9]);
										hero.selectAnimationFrame();
										hero.setTilePos(hero.tileRow, hero.tileCol);
										stageId = exits[i][6];
										break;
									}
									if ((hero.tileRow == exits[i][4])
											&& (hero.tileCol == exits[i][5])) {
										setState((byte) 9);
										hero.tileRow = exits[i][7];
										hero.tileCol = exits[i][8];
										hero.setMode((byte) 0);
										hero.setDirection((byte) exits[i][9]);
										hero.selectAnimationFrame();
										hero.setTilePos(hero.tileRow, hero.tileCol);
										stageId = exits[i][6];
										break;
									}
								}
						}
						// selectPressed lasts a single frame, so select-only scripts are tested
						// once per press.
						selectPressed = false;
						applyCamera();
						sortSprites();
						if (checkKey(16)) {
							showPanel = true;
							// The map view starts scrolled to half the hero's pixel position, then
							// clamped.
							TileMap.getInstance().scrollX = hero.pixelX >> 1;
							TileMap.getInstance().scrollY = hero.pixelY >> 1;
							TileMap.getInstance().clampCamera();
							clearKeys();
						}
						break;
					default:
						break;
					}
				}
			}
			// serviceRepaints blocks until paint has run, so paint's state logic finishes before
			// the next update.
			repaint();
			serviceRepaints();
			frameDuration = System.currentTimeMillis() - tickStartTime;
			try {
				if (frameDuration < 80L)
					Thread.sleep(80L - frameDuration);

				slowFrames = slowFrames++ > 6 ? 0 : slowFrames;
			} catch (Exception e) {
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		// Key code -10 is dropped before any mapping, on both press and release.
		if (keyCode == -10) return;
		switch (keyCode) {
			case KEY_NUM0:
				keyBits |= 1;
				break;
			case KEY_NUM1:
				keyBits |= 2;
				break;
			case KEY_NUM2:
				keyBits |= 4;
				break;
			case KEY_NUM3:
				keyBits |= 8;
				break;
			case KEY_NUM4:
				keyBits |= 16;
				break;
			case KEY_NUM5:
				keyBits |= 32;
				break;
			case KEY_NUM6:
				keyBits |= 64;
				break;
			case KEY_NUM7:
				keyBits |= 128;
				break;
			case KEY_NUM8:
				keyBits |= 256;
				break;
			case KEY_NUM9:
				keyBits |= 512;
				break;
			case KEY_STAR: // *
				keyBits |= 32768;
				break;
			case KEY_POUND: // #
				keyBits |= 65536;
				break;
			case -6: // 左软键
				keyBits |= 131072;
				break;
			case -7: // 右软键
				keyBits |= 262144;
				break;
			case -8:
				keyBits |= 1048576;
				break;
		}

		// Game actions are derived only for keys other than the soft keys and digits 2, 4, 5, 6
		// and 8, so those digits set only their digit bit. That is why callers test pairs such as
		// checkKey(11) || checkKey(2) for up.
		if (keyCode != -6 && keyCode != -7 && keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM8 && keyCode != KEY_NUM5) {
			switch (getGameAction(keyCode)) {
				case UP:
					keyBits |= 0x800;
					break;
				case LEFT:
					keyBits |= 0x400;
					break;
				case RIGHT:
					keyBits |= 0x1000;
					break;
				case DOWN:
					keyBits |= 0x2000;
					break;
				case FIRE:
					keyBits |= 0x4000;
					break;
			}
		}

		// Latches the full mask on each press, including keys still held from before.
		pressedKeys = keyBits;
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == -10) return;
		switch (keyCode) {
			case KEY_NUM0:
				keyBits &= ~1;
				break;
			case KEY_NUM1:
				keyBits &= ~2;
				break;
			case KEY_NUM2:
				keyBits &= ~4;
				break;
			case KEY_NUM3:
				keyBits &= ~8;
				break;
			case KEY_NUM4:
				keyBits &= ~16;
				break;
			case KEY_NUM5:
				keyBits &= ~32;
				break;
			case KEY_NUM6:
				keyBits &= ~64;
				break;
			case KEY_NUM7:
				keyBits &= ~128;
				break;
			case KEY_NUM8:
				keyBits &= ~256;
				break;
			case KEY_NUM9:
				keyBits &= ~512;
				break;
			case KEY_STAR:
				keyBits &= ~32768;
				break;
			case KEY_POUND: // #
				keyBits &= ~65536;
				break;
			case -6:
				keyBits &= ~131072;
				break;
			case -7:
				keyBits &= ~262144;
				break;
			case -8:
				keyBits &= ~1048576;
				break;
		}

		// Game-action bits are cleared for any released key, including digits whose press never
		// set them.
		switch (getGameAction(keyCode)) {
			case UP:
				keyBits &= ~0x800;
				break;
			case LEFT:
				keyBits &= ~0x400;
				break;
			case RIGHT:
				keyBits &= ~0x1000;
				break;
			case DOWN:
				keyBits &= ~0x2000;
				break;
			case FIRE:
				keyBits &= ~0x4000;
				break;
		}
	}

	public final void startGame() {
		// Only the first call starts a thread; later calls while it runs do nothing.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final synchronized void stopGame() {
		// The loop notices this at its next check and ends after finishing the current frame.
		gameThread = null;
	}

	/**
	 * 背景全黑。
	 */
	private static void clearScreen(Graphics screen) {
		// The clip is reset to the full screen first, so the fill is not limited by the last clip
		// set.
		screen.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		screen.setColor(0);
		screen.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void setState(byte val) {
		state = val;
		switch (val) {
		// Entering the title loads its images if they are missing and restarts the curtain
		// animation from 0.
		case 6:
			if (mainImage == null)
				mainImage = ImageUtil.loadImage("/mainImg.png");
			if (dpImage == null) {
				dpImage = ImageUtil.loadImage("/dp.png");
				cqImage = ImageUtil.loadImage("/cq.png");
			}
			curtainX = 0;
			curtainPhase = 0;
			return;
		case 7:
			return;
		case 9: {
			MusicPlayer.stopAll();
			// A random tip is wrapped to the screen width minus two glyphs.
			int tip = ImageUtil.randomInRange(0, tipTexts.length - 1);
			ImageUtil.setLoadingTip(tipTexts[tip], screenWidth - (charWidth << 1), 0);
			return;
		}
		// States 14 and 25 stop the music on entry.
		case 14:
		case 25:
			MusicPlayer.stopAll();
			break;
		case 26:
			return;
		default:
			break;
		}
	}

	public static byte getState() {
		return state;
	}

	public final void exitGame() {
		stopGame();
		midlet.notifyDestroyed();
	}

	/**
	 * Clears all existing keys.
	 */
	public static void clearKeys() {
		// Both masks are cleared, so a latched press that nothing has consumed yet is lost too.
		pressedKeys = 0;
		keyBits = 0;
	}

	/**
	 * 检测指定位的按键，不清除其他按键。
	 */
	public static boolean consumeKey(int key) {
		// A latched press is consumed bit by bit, while a held key is reported without being
		// cleared; this suits movement, which should repeat while held.
		if ((pressedKeys >>> key & 0x1) == 1) {
			pressedKeys &= ~(1 << key);
			return true;
		}
		if ((keyBits >>> key & 0x1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 检测指定位的按键，命中时清除全部按键。
	 */
	public static boolean checkKey(int key) {
		// A hit clears both masks completely, so later checks in the same frame fail until a new
		// key event arrives; the order of checks therefore decides which action wins.
		if ((pressedKeys >>> key & 0x1) == 1) {
			pressedKeys &= ~(1 << key);
			clearKeys();
			return true;
		}
		if ((keyBits >>> key & 0x1) == 1) {
			clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * 是否有任意按键，有则清除。
	 */
	private static boolean hasKeyInput() {
		// Any latched or held key counts, and all of them are then cleared.
		if ((pressedKeys == 0) && (keyBits == 0)) {
			return false;
		}

		clearKeys();
		return true;
	}

	/**
	 * 是否按下确认键（FIRE 或数字键5）。
	 */
	public static boolean isSelectKey() {
		// Select is the fire game action (bit 14) or digit 5 (bit 5).
		if ((checkKey(14)) || (checkKey(5))) {
			return true;
		}
		return false;
	}

	private void drawGame(Graphics screen) {
		// During the prologue only the scrolling text is drawn; its end clears loading and sets
		// state 7.
		if (loading) {
			drawCredits(screen, prologueLines, 0, 20, screenWidth, screenHeight - 40, (byte) 7);
			return;
		}

		if (!GameMenuScreen.roleMenuOpen)
			TileMap.getInstance().draw(screen);

		if (showPanel)
			TileMap.getInstance().drawMinimap(screen, TileMap.getInstance().getLayer(2));

		// Bars are letterboxHeight × 3 px tall: 10 draws 30 px at top and bottom.
		if (letterboxHeight > 0) {
			screen.setClip(0, 0, screenWidth, screenHeight);
			screen.setColor(0);
			screen.fillRect(0, 0, screenWidth, letterboxHeight * 3);
			screen.fillRect(0, screenHeight - (letterboxHeight * 3), screenWidth, letterboxHeight * 3);
		}

		if (blackOut) {
			screen.setClip(0, 0, screenWidth, screenHeight);
			screen.setColor(0);
			screen.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (!TileMap.visible) {
			inField = false;
			if (TileMap.getInstance().hud == null)
				TileMap.getInstance().hud = new ParticleField(5, 20);
			TileMap.getInstance().hud.paint(screen);

			// The sprite whose stateId is 7 is skipped in the loop and painted with paintBase
			// after all the others.
			int baseIndex = -1;
			for (int i = instance.sprites.length - 1; i >= 0; i--) {
				if (instance.sprites[i].stateId == 7) {
					baseIndex = i;
					continue;
				}

				instance.sprites[i].paintOverlay(screen);
			}
			instance.sprites[baseIndex].paintBase(screen);
		}

		if (TileMap.showGrid) {
			if (TileMap.getInstance().status == null)
				TileMap.getInstance().status = new ParticleField(6, 20);
			TileMap.getInstance().status.paint(screen);
		}

		if ((inScript) && (battleState == 0)) {
			showPanel = false;
			// Effects are updated from the end so removing a finished one does not shift the
			// entries still to visit.
			for (int i = effects.size() - 1; i >= 0; i--) {
				ScriptRunner effect = (ScriptRunner) effects.elementAt(i);
				effect.update(paused);
				if (effect.finished)
					effects.removeElementAt(i);
			}

			if (inField) {
				int baseIndex = -1;
				for (int i = instance.sprites.length - 1; i >= 0; i--) {
					if (instance.sprites[i].stateId == 7) {
						baseIndex = i;
						continue;
					}

					instance.sprites[i].paintOverlay(screen);
				}
				instance.sprites[baseIndex].paintBase(screen);
			}

			if (!paused) {
				Script script = scripts[scriptIndex];
				// -100 marks the end of the action rows.
				if (script.scriptRows[script.stepIndex][0] == -100) {
					script.stepIndex++;
					if (script.scriptRows[0][0] >= 0)
						try {
							// If the gate flag index is not negative, the row after -100 supplies
							// the flag's new value at column script.value: gate {3, 1}, value row
							// {2, 5} and value 1 store 5 into flags[3].
							instance.flags[script.scriptRows[0][0]] = script.scriptRows[script.stepIndex][script.value];
						} catch (RuntimeException re) {
							re.printStackTrace();
						}
					instance.inScript = false;
					instance.scriptIndex = 0;
				} else if (!script.waiting)
					while (!script.waiting) {
						// Rows with a negative or positive code start a blocking effect and set
						// waiting, which ends the loop. Code 0 rows start an effect and advance at
						// once, so a run of them starts in the same frame as the first blocking
						// row after them.
						if (script.scriptRows[script.stepIndex][0] < 0) {
							if (!script.waiting) {
								script.waiting = true;
								ScriptRunner effect = new ScriptRunner();
								effect.load(script.scriptRows[script.stepIndex]);
								instance.effects.addElement(effect);
							}
						} else if (script.scriptRows[script.stepIndex][0] == 0) {
							ScriptRunner effect = new ScriptRunner();
							effect.load(script.scriptRows[script.stepIndex]);
							instance.effects.addElement(effect);
							script.advanceStep();
						} else if (!script.waiting) {
							script.waiting = true;
							ScriptRunner effect = new ScriptRunner();
							effect.load(script.scriptRows[script.stepIndex]);
							instance.effects.addElement(effect);
						}
					}

				// When the script has just ended, leftover effects are dropped.
				if (!inScript)
					effects.removeAllElements();

				// Input is discarded on every script frame, so keys pressed during a cut-scene do
				// not carry over into field control.
				clearKeys();
			}
			return;
		}
		// Ending fade. One row of identical ARGB pixels is filled with fadeColor and drawn with
		// scanlength 0, so all 320 rows reuse it.
		if (flags[0] == 66) {
			// 剧情结束时画面逐渐变暗，之后进入结局文字。
			String text = storyText;
			if (pixelRow == null) {
				pixelRow = new int[screenWidth];
			}
			switch (fadeStep) {
			case 0:
				fadeColor = 0x11000000;
				break;
			case 1:
				fadeColor = 0x22000000;
				break;
			case 2:
				fadeColor = 0x33000000;
				break;
			case 3:
				fadeColor = 0x44000000;
				break;
			case 4:
				fadeColor = 0x55000000;
				break;
			case 5:
				fadeColor = 0x66000000;
				break;
			case 6:
				fadeColor = 0x77000000;
				break;
			case 7:
				fadeColor = 0x88000000;
				break;
			case 8:
				fadeColor = 0x99000000;
				break;
			case 9:
				fadeColor = 0xaa000000;
				break;
			case 10:
				fadeColor = 0xbb000000;
				break;
			case 11:
				fadeColor = 0xcc000000;
				break;
			case 12:
				fadeColor = 0xdd000000;
				break;
			case 13:
				fadeColor = 0xee000000;
				break;
			default:
				break;
			}
			for (int i = pixelRow.length - 1; i >= 0; i--)
				pixelRow[i] = fadeColor;

			if (pixelRow != null)
				screen.drawRGB(pixelRow, 0, 0, 0, 0, 240, 320, true);

			// The step advances every second unpaused frame. Once it passes 14 (about 30 frames),
			// the story text is wrapped and state 14 starts.
			if (!paused && frameCounter % 2 == 0) {
				fadeStep++;
				if (fadeStep > 14) {
					fadeStep = 0;
					pixelRow = null;
					textLines = MenuData.wrapText(text, charWidth * 10, 0);
					setState((byte) 14);
				}
			}
		}
	}

	/**
	 * 按y坐标（相同时按x坐标）对精灵排序，决定绘制先后。
	 */
	private void sortSprites() {
		// After the pass for i, sprites[i] holds the entry with the smallest y (then the smallest
		// x) among 0..i, so the array ends in descending y order. Example: y values [5, 9, 2]
		// become [9, 5, 2].
		Sprite sp = null;
		for (int i = sprites.length - 1; i > 0; i--) {
			if ((sp = sprites[i]) != null) {
				for (int j = i - 1; j >= 0; j--) {
					if ((sp.pixelY > sprites[j].pixelY)
							|| ((sp.pixelY == sprites[j].pixelY) && (sp.pixelX > sprites[j].pixelX))) {
						sp = sprites[j];
						sprites[j] = sprites[i];
						sprites[i] = sp;
					}
				}
			}
		}
	}

	/**
	 * 返回当前索引的Script对象（剧情）。
	 */
	public final Script currentScript() {
		return scripts[scriptIndex];
	}

	/**
	 * 执行主菜单选定项的操作。
	 */
	private void handleMenuAction() {
		// Title menu entries: 0 new game, 1 load list, 2 portal then exit, 3 volume, 4 help, 5
		// about, 6 exit menu.
		switch (menuCursor) {
		case 0:
			// New game: images, party, bags, coins, upgrades and thing state are reset, and stage
			// 7 is loaded through state 9 with the screen kept black.
			mainImage = null;
			dpImage = null;
			cqImage = null;
			BattleScreen.setState((byte) 0);
			dialogIndex = 0;
			revealIndex = 0;
			players = null;
			hero = null;
			blackOut = true;
			battleState = 0;
			BattleScreen.startBattle();
			BattleScreen.skillLevel = 0;
			BattleScreen.firstRun = true;
			hero = null;
			for (int i = 0; i < partners.length; i++) {
				partners[i] = null;
			}
			for (int i = 0; i < thingsState.length; i++) {
				thingsState[i] = 0;
			}
			BattleScreen.getInstance();
			BattleScreen.initSkillTable();
			DataTables.clearBags();
			DataTables.coins = 0;
			DataTables.aoyi_ready_times = 0;
			GameMenuScreen.upgradeLevels = new byte[8][3];
			GameMenuScreen.cultivation = 0;
			System.gc();
			stageId = 7;
			setState((byte) 9);
			return;
		case 1:
			slotCursor = 0;
			GameMenuScreen.saveListRow = 0;
			GameMenuScreen.scrollOffset = 0;
			slotCursor = 0;
			setState((byte) 23);
			return;
		case 2:
			SplashScreen.getInstance();
			SplashScreen.openPortal();
			exitGame();
			return;
		case 3:
			setState((byte) 10);
			return;
		case 4:
			listScroll = 0;
			setState((byte) 11);
			return;
		case 5:
			listScroll = 0;
			setState((byte) 12);
			return;
		case 6:
			setState((byte) 52);
			break;
		default:
			break;
		}
	}

	/**
	 * 把宝箱、敌人、NPC和主角收集到sprites数组并排序。
	 */
	public final void buildSpriteList() {
		short slot = 0;
		// Sized for every spawn plus one slot for the hero; things come first, then enemies, NPCs
		// and finally the hero, before sorting.
		sprites = new Sprite[thingCount + enemyCount + npcCount + 1];
		if (thingCount > 0) {
			for (int i = 0; i < thingCount; i++) {
				sprites[slot] = things[i];
				slot = (short) (slot + 1);
			}
		}
		if (enemyCount > 0) {
			for (int i = 0; i < enemyCount; i++) {
				sprites[slot] = enemies[i];
				slot = (short) (slot + 1);
			}
		}
		if (npcCount > 0) {
			for (int i = 0; i < npcCount; i++) {
				sprites[slot] = npcs[i];
				slot = (short) (slot + 1);
			}
		}
		if (GameCanvas.hero != null) {
			sprites[slot] = GameCanvas.hero;
		}
		sortSprites();
	}

	private void loadNpcs(String filePath) {
		try {
			// NPC file layout: a short count, then for each NPC a short length followed by that
			// many shorts, which are passed to Actor.setup.
			DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(filePath));
			npcCount = stream.readShort();
			short[][] npcData = new short[npcCount][];
			for (int i = 0; i < npcCount; i++) {
				short length = stream.readShort();
				npcData[i] = new short[length];
				for (int j = 0; j < length; j++) {
					npcData[i][j] = stream.readShort();
				}
			}
			npcs = new Actor[npcCount];
			for (int i = 0; i < npcCount; i++) {
				npcs[i] = new Actor();
				npcs[i].setup(npcData[i]);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadEnemies(String filePath) {
		try {
			DataInputStream stream = new DataInputStream(new Object().getClass()
							.getResourceAsStream(filePath));
			short count = stream.readShort();
			enemyCount = count;
			// Unlike the NPC file, a single record length shared by all enemies follows the count;
			// each record is read into the same buffer before init is called.
			short length = stream.readShort();
			short data[] = new short[length];
			enemies = new Fighter[enemyCount];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < length; j++) {
					data[j] = stream.readShort();
				}
				enemies[i] = new Fighter();
				enemies[i].init(data);
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadThings(String filePath) {
		try {
			DataInputStream stream = new DataInputStream(new Object().getClass()
							.getResourceAsStream(filePath));
			// Same per-record layout as the NPC file; the ScriptedSprite objects are created from
			// the last index down.
			thingCount = stream.readShort();
			short thingData[][] = new short[thingCount][];
			for (int i = 0; i < thingCount; i++) {
				short length = stream.readShort();
				thingData[i] = new short[length];
				for (int k = 0; k < length; k++) {
					thingData[i][k] = stream.readShort();
				}
			}
			things = new ScriptedSprite[thingCount];
			for (int i = thingCount - 1; i >= 0; i--) {
				things[i] = new ScriptedSprite();
				things[i].startScript(thingData[i]);
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadScripts(String filePath) {
		try {
			DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(filePath));
			// For each script: a row count, then each row as a length and shorts; then a UTF
			// marker and, unless it is the literal text null, a count of UTF strings stored in
			// texts.
			short scriptTotal = stream.readShort();
			scripts = new Script[scriptTotal];
			for (int i = 0; i < scriptTotal; i++) {
				scripts[i] = new Script();
				short listCount = stream.readShort();
				scripts[i].scriptRows = new short[listCount][];
				for (int j = 0; j < listCount; j++) {
					short listLength = stream.readShort();
					scripts[i].scriptRows[j] = new short[listLength];
					for (int k = 0; k < listLength; k++) {
						scripts[i].scriptRows[j][k] = stream.readShort();
					}
				}
				String marker = stream.readUTF();
				if (!marker.equals("null")) {
					short labelCount = stream.readShort();
					scripts[i].texts = new String[labelCount];
					for (int k = 0; k < labelCount; k++)
						scripts[i].texts[k] = stream.readUTF();
				}
			}
			// The final short becomes scriptCount, the number of leading scripts that run() tests
			// automatically.
			scriptCount = stream.readShort();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按类型和编号查找NPC；两者都为0时返回主角，类型为-1时按编号返回我方战士。
	 */
	public static Sprite findSprite(int stateId, int frameCounterB) {
		Sprite result = null;
		// -1 selects a party member by index; (0, 0) selects the hero; otherwise NPCs are searched
		// from the end and the first match by both values is returned, or null.
		if (stateId == -1) {
			return players[frameCounterB];
		}
		if ((stateId != 0) || (frameCounterB != 0)) {
			for (int i = instance.npcCount - 1; i >= 0; i--) {
				if ((instance.npcs[i].stateId == stateId)
						&& (instance.npcs[i].frameCounterB == frameCounterB)) {
					return instance.npcs[i];
				}
			}
			return result;
		}
		result = GameCanvas.hero;
		return result;
	}

	private void resetScript() {
		// Clears the script state before a stage's scripts are replaced; letterboxHeight -1 is
		// turned into 10 bars, anything else into 0.
		scriptIndex = 0;
		inScript = false;
		selectPressed = false;
		if (letterboxHeight == -1) {
			letterboxHeight = 10;
		} else {
			letterboxHeight = 0;
		}
		scriptCount = 0;
	}

	public final void applyCamera() {
		TileMap.centerCamera(targetX, targetY);
	}

	public final boolean moveTowardTarget(int x, int y, short speed) {
		// Pans the focus toward (x, y) by at most speed pixels per call and returns true on
		// arrival. For example, a remaining offset of (30, 40) is distance 50, capped to 10 by
		// speed 10.
		if ((this.targetX == x) && (this.targetY == y)) {
			applyCamera();
			return true;
		}
		// Called first only to read the camera position the goal would produce; applyCamera below
		// re-centres on the stepped focus.
		TileMap.centerCamera(x, y);
		int goalCameraX = TileMap.cameraX;
		int goalCameraY = TileMap.cameraY;
		int dist = MathUtil.sqrt((x - this.targetX)
				* (x - this.targetX) + (y - this.targetY)
				* (y - this.targetY));
		if (dist > speed)
			dist = speed;
		int angle = MathUtil.angleOf(y - this.targetY, x - this.targetX);
		int stepX = ((dist * MathUtil.cos((angle) * 25736 / 360)) / 4096);
		int stepY = -((dist * MathUtil.sin((angle) * 25736 / 360)) / 4096);
		this.targetX += stepX;
		this.targetY += stepY;
		applyCamera();
		// Arrival also counts once the camera already sits where the goal would put it, as happens
		// when map-edge clamping hides further focus movement.
		if ((goalCameraX == TileMap.cameraX)
				&& (goalCameraY == TileMap.cameraY)) {
			this.targetX = x;
			this.targetY = y;
			applyCamera();
			return true;
		}
		if ((Math.abs(x - this.targetX) <= 1)
				&& (Math.abs(y - this.targetY) <= 1)) {
			this.targetX = x;
			this.targetY = y;
			applyCamera();
			return true;
		}
		return false;
	}

	public final void setThingBits(int thingIndex, long idx, long v, int bitCount) {
		// Fields are 1 bit at position idx or 2 bits at idx × 2. With bitCount 2 and idx 3, bits
		// 6–7 (mask 0xC0) are cleared and v << 6 is added; v is added rather than OR-ed, so it
		// must fit the field.
		switch (bitCount) {
		case 1:
			thingsState[thingIndex] = (thingsState[thingIndex] & ~(0x1L << (int) idx))
					+ (v << (int) idx);
			break;
		case 2:
			thingsState[thingIndex] = (thingsState[thingIndex] & ~(0x3L << (int) (idx << 1)))
					+ (v << (int) (idx << 1));
			break;
		default:
			break;
		}
	}

	public final long getThingBits(int thingIndex, int idx, int bitCount) {
		// Mirror of setThingBits; an unsupported bitCount returns 0.
		switch (bitCount) {
		case 1:
			if (thingIndex == 5) {
				System.out.println("box===" + (int) ((thingsState[thingIndex] >> idx) & 0x1L));
				System.out.println("thingsState[" + thingIndex + "]===" + thingsState[thingIndex] + "   id===" + idx);
			}
			return ((thingsState[thingIndex] >> idx) & 0x1L);
		case 2:
			return ((thingsState[thingIndex] >> (idx << 1)) & 0x3L);
		default:
			return 0;
		}
	}

	public final void pointerPressed(int x, int y) {
		// Touch input is not used for control; presses only clear the key state, and not during a
		// battle or while the role menu is open.
		if (battleState > 0) {
			return;
		}

		if (GameMenuScreen.roleMenuOpen)
			return;

		clearKeys();
	}

	public final void pointerReleased(int x, int y) {
		clearKeys();
	}

	private void updateBattle(Graphics screen) {
		switch (battleState) {
		// Phase 1 only waits a frame before setup runs in phase 2.
		case 1:
			battleState = 2;
			return;
		case 2: {
			if (BattleScreen.hasIntro) {
				BattleScreen.setState((byte) 21);
			} else {
				BattleScreen.setState((byte) 0);
			}

			// Every player is turned to direction 1 below, so the hero's facing is saved here for
			// teardown.
			savedDirection = hero.direction;

			// The numbers given to setAnimationData select the effectSheet slots filled by the
			// startup loader.
			for (short i = 0; i < players.length; i++) {
				Fighter2 player = players[i];
				player.frameTimer = 0;
				player.posA.setAnimationData(0);
				player.posB.setAnimationData(1);
				player.posC.setAnimationData(14);
				player.energyFlash.setAnimationData(2);
				player.energyMark.setAnimationData(2);
				player.retreatMark.setAnimationData(2);
				player.healEffect.setAnimationData(4);
				player.castEffect.setAnimationData(5);
				player.ultimateStart.setAnimationData(6);
				Sprite.skillAuraBack.setAnimationData(11);
				Sprite.skillAuraBack.setAnimation((short) 0);
				Sprite.skillAuraFront.setAnimationData(12);
				player.ultimateShot.setAnimationData(18);

				for (int j = 0; j < player.hitEffects.length; j++) {
					if (player.hitEffects[j] == null)
						player.hitEffects[j] = new AnimationPlayer();
				}
				for (int j = 0; j < player.slashEffects.length; j++) {
					if (player.slashEffects[j] == null)
						player.slashEffects[j] = new AnimationPlayer();
				}
				for (int j = 0; j < player.slots.length; j++) {
					if (player.slots[j] == null)
						player.slots[j] = new AnimationPlayer();
				}
				player.energyMark.setAnimation((short) 5);
				player.retreatMark.setAnimation((short) 2);

				player.resetHitEffects();
				player.resetSlashEffects();

				for (int j = 0; j < player.tileHistory.length; j++) {
					player.tileHistory[j][0] = 12;
					player.tileHistory[j][1] = -1;
				}

				player.castTicks = 0;
				player.isPresent = true;
				player.hitCount = 0;
				player.setMode((byte) 4);
				player.setDirection((byte) 1);
				player.selectAnimationFrame();

				// Any player not in stateId 0 is switched back to it for battle.
				if (player.stateId != 0) player.changeState((byte) 0);

				players[i].playerIndex = i;
			}

			for (short i = 0; i < BattleScreen.actors.length; i++) {
				if (enemyIndex != -1) {
					// 按剧情进度选择战斗场景。
					int sceneId = -1;
					// Later thresholds override earlier ones, so flags[0] of 30 ends at 33 (at
					// least 28, below 32). Only a battle started by a field enemy sets level.
					if (flags[0] >= 0) sceneId = 23;
					if (flags[0] >= 15) sceneId = 28;
					if (flags[0] >= 19) sceneId = 29;
					if (flags[0] >= 26) sceneId = 30;
					if (flags[0] >= 28) sceneId = 33;
					if (flags[0] >= 32) sceneId = 35;
					if (flags[0] >= 40) sceneId = 37;
					if (flags[0] >= 47) sceneId = 40;
					if (flags[0] >= 54) sceneId = 43;
					BattleScreen.actors[i].level = (short) sceneId;
				}

				Fighter enemy = BattleScreen.actors[i];
				enemy.frameTimer = 0;
				if (enemy.effect == null)
					enemy.effect = new AnimationPlayer((byte) 1, 0xFFFFF1, 0xA0E9);

				enemy.posA.setAnimationData(0);
				enemy.posB.setAnimationData(1);
				enemy.posC.setAnimationData(14);
				enemy.skill.setAnimationData(13);
				enemy.lastPosition.setAnimationData(15);

				for (int j = 0; j < enemy.slots.length; j++) {
					enemy.slots[j] = new AnimationPlayer();
				}
				for (int j = 0; j < enemy.projectiles.length; j++) {
					if (enemy.projectiles[j] == null)
						enemy.projectiles[j] = new AnimationPlayer();
				}
				enemy.resetProjectiles();
				for (int j = 0; j < enemy.tileHistory.length; j++) {
					enemy.tileHistory[j][0] = 12;
					enemy.tileHistory[j][1] = -1;
				}
				enemy.scrollY = 0;

				// The enemy's sheet follows its stateId. 60 and 61 keep the sheet they have, and
				// any id not listed becomes 64 drawn with xueshanEnemyAni.
				switch (enemy.stateId) {
					case 51:
						enemy.sprite = langhuiAni;
						break;
					case 53:
						enemy.sprite = zongxingxingAni;
						break;
					case 57:
						enemy.sprite = renxinguaiAni;
						break;
					case 59:
					case 72:
					case 73:
					case 74:
					case 75:
						enemy.sprite = xueshanEnemyAni;
						break;
					case 60:
					case 61:
						break;
					case 62:
						enemy.sprite = baiwanjianAni;
						break;
					case 67:
						enemy.sprite = mushouAni;
						break;
					case 68:
						enemy.sprite = dragonHandAni;
						break;
					case 69:
					case 70:
					case 76:
					case 77:
						enemy.sprite = longmuAni;
						break;
					case 71:
						enemy.sprite = baiziAni;
						break;
					default:
						enemy.stateId = 64;
						enemy.sprite = xueshanEnemyAni;
						break;
				}
				enemy.initBattle();
				enemy.setState((byte) 0);
				enemy.isEnabled = true;
				enemy.hp = enemy.getMaxHp();
			}

			// Party members are placed by slot at 80, 50 and 20, written to both bonusPoints and
			// minX; parties of other sizes are left unchanged.
			switch (players.length) {
				case 1:
					players[0].bonusPoints = 80;
					players[0].minX = 80;
					break;
				case 2:
					players[0].bonusPoints = 80;
					players[1].bonusPoints = 50;
					players[0].minX = 80;
					players[1].minX = 50;
					break;
				case 3:
					players[0].bonusPoints = 80;
					players[1].bonusPoints = 50;
					players[2].bonusPoints = 20;
					players[0].minX = 80;
					players[1].minX = 50;
					players[2].minX = 20;
					break;
				default:
					break;
			}
			// Up to four enemies are spread to the right, from 220–250 to 340, with both fields
			// set the same.
			switch (BattleScreen.actors.length) {
			case 1:
				BattleScreen.actors[0].bonusPoints = 250;
				BattleScreen.actors[0].limitX = 250;
				break;
			case 2:
				BattleScreen.actors[0].bonusPoints = 250;
				BattleScreen.actors[1].bonusPoints = 320;
				BattleScreen.actors[0].limitX = 250;
				BattleScreen.actors[1].limitX = 320;
				break;
			case 3:
				BattleScreen.actors[0].bonusPoints = 240;
				BattleScreen.actors[1].bonusPoints = 290;
				BattleScreen.actors[2].bonusPoints = 340;
				BattleScreen.actors[0].limitX = 240;
				BattleScreen.actors[1].limitX = 290;
				BattleScreen.actors[2].limitX = 340;
				break;
			case 4:
				BattleScreen.actors[0].bonusPoints = 220;
				BattleScreen.actors[1].bonusPoints = 260;
				BattleScreen.actors[2].bonusPoints = 300;
				BattleScreen.actors[3].bonusPoints = 340;
				BattleScreen.actors[0].limitX = 220;
				BattleScreen.actors[1].limitX = 260;
				BattleScreen.actors[2].limitX = 300;
				BattleScreen.actors[3].limitX = 340;
				break;
			default:
				break;
			}
			// The background starts at screenWidth minus half its view width; phase 4 then scrolls
			// it toward screenWidth/2 − 40 until scrollTowardTarget reports arrival.
			FireBackground.getInstance().clampScroll(
					FireBackground.screenWidth
							- (FireBackground.getInstance().viewWidth >> 1));
			FireBackground.getInstance().targetScroll = FireBackground.screenWidth
					- (FireBackground.getInstance().viewWidth >> 1);
			BattleScreen.getInstance().prepareBattle();
			MusicPlayer.stopAll();
			battleState = 3;
			return;
		}
		// One painted frame before the slide-in begins.
		case 3:
			BattleScreen.getInstance().paint(screen);
			battleState = 4;
			return;
		case 4:
			BattleScreen.getInstance().paint(screen);
			if (FireBackground.getInstance().scrollTowardTarget(
					(screenWidth >> 1) - 40, 8)) {
				battleState = 5;
				clearKeys();
				return;
			}
			break;
		case 5:
			// Battle music is requested each unpaused frame while BattleScreen runs.
			if (!paused)
				MusicPlayer.playForEvent((short) 100);
			BattleScreen.getInstance().paint(screen);
			return;
		// Hides the field enemy that started this battle, then tears down through 99.
		case 6:
			MusicPlayer.stopAll();
			BattleScreen.getInstance().paint(screen);
			if ((enemies != null) && (enemyIndex >= 0)) {
				enemies[enemyIndex].isPresent = false;
			}
			battleState = 99;
			clearKeys();
			return;
		case 7:
			MusicPlayer.stopAll();
			battleState = 99;
			return;
		case 8:
			BattleScreen.getInstance().paint(screen);
			return;
		case 9:
			BattleScreen.getInstance().paint(screen);
			clearKeys();
			return;
		case 10:
			BattleScreen.getInstance().paint(screen);
			return;
		case 11:
			BattleScreen.getInstance().paint(screen);
			return;
		// Teardown: players go idle, and every member but players[0] is hidden again on the field.
		case 99:
			battleState = 0;
			showPanel = false;
			BattleScreen.getInstance().releaseResources();
			for (short i = 0; i < players.length; i++) {
				players[i].setMode((byte) 0);
				players[i].selectAnimationFrame();
			}
			for (int i = 0; i < players.length; i++) {
				if (i != 0) {
					players[i].isPresent = false;
				}
			}
			hero.direction = savedDirection;
			// A hero with no HP left clears the flags and thing state, drops the hero and returns
			// to the title, with the cursor on Load when a save exists; otherwise the stage music
			// resumes.
			if (hero.hp <= 0) {
				menuCursor = 0;
				stageId = 0;
				hero = null;
				paused = false;
				revealIndex = 0;
				dialogIndex = 0;
				for (short i = 0; i < flags.length; i++)
					flags[i] = 0;
				for (short i = 0; i < thingsState.length; i++) {
					thingsState[i] = 0;
				}
				setState((byte) 6);
				if (ImageUtil.hasSaveData()) menuCursor = 1;
				MusicPlayer.stopAll();
				return;
			}
			MusicPlayer.playForEvent(stageId);
			break;
		default:
			break;
		}
	}

	public static void removePlayer(short id) {
		short index = 0;
		// If several members share the id, the last one found is removed; activeCount drops by
		// one.
		for (short i = 0; i < players.length; i++) {
			if (players[i].stateId == id) {
				index = i;
			}
		}
		players = ImageUtil.removeAt(players, index);
		activeCount--;
	}

	public static String getTimeString() {
		try {
			// Builds year/month/day hour:minute, with month, day, hour and minute padded to two
			// digits. MONTH is 0-based, so index 8 prints 09 and the padding test is index < 9; on
			// failure the empty-slot marker is returned.
			Date date = new Date();
			date.getTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String year = "" + calendar.get(Calendar.YEAR);
			String month = "" + (calendar.get(Calendar.MONTH) + 1);
			if (calendar.get(Calendar.MONTH) < 9) {
				month = "0" + month;
			}
			String text = year + "/" + month;
			String part = "" + calendar.get(Calendar.DATE);
			if (calendar.get(Calendar.DATE) < 10) {
				part = "0" + calendar.get(Calendar.DATE);
			}
			text += "/" + part;
			if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
				part = "0" + calendar.get(Calendar.HOUR_OF_DAY);
			} else {
				part = "" + calendar.get(Calendar.HOUR_OF_DAY);
			}
			text = text + " " + part;
			if (calendar.get(Calendar.MINUTE) < 10) {
				part = "0" + calendar.get(Calendar.MINUTE);
			} else {
				part = "" + calendar.get(Calendar.MINUTE);
			}
			text = text + ":" + part;
			return text;
		} catch (Exception e) {
			e.printStackTrace();
			return "空";
		}
	}

	public static String getStageTitle(int stage) {
		// Column 3 of the stage's map-table row is its title.
		return DataTables.findMapRow(stage)[3];
	}

	private void loadStageScripts(int stage) {
		// Columns 5, 6, 7 and 8 of the map-table row flag scripts, NPCs, enemies and things. Only
		// a value of 1 opens the file, otherwise the caller's reset values stay.
		if (Integer.parseInt(DataTables.findMapRow(stage)[5]) == 1) {
			loadScripts("/juqing_" + stage + ".dat");
		}
	}

	private void loadStageEnemies(int stage) {
		if (Integer.parseInt(DataTables.findMapRow(stage)[7]) == 1) {
			loadEnemies("/enemy_" + stage + ".dat");
		}
	}

	private void loadStageNpcs(int stage) {
		if (Integer.parseInt(DataTables.findMapRow(stage)[6]) == 1) {
			loadNpcs("/NPC_" + stage + ".dat");
		}
	}

	private void loadStageThings(int stage) {
		if (Integer.parseInt(DataTables.findMapRow(stage)[8]) == 1) {
			loadThings("/things_" + stage + ".dat");
		}
	}

	private static void loadStageMap(int stage) {
		TileMap.getInstance().loadMap((short) stage);
	}

	protected final void hideNotify() {
		// Losing visibility pauses field play, except during the listed battle phases and while a
		// menu, map view or the prologue is up; state 14 always pauses. Music stops and keys clear
		// in every state.
		isVisible = false;
		switch (state) {
		case 7:
			if ((!paused)
					&& (!loading)
					&& (!GameMenuScreen.roleMenuOpen)
					&& (battleState != 6)
					&& (battleState != 8)
					&& (battleState != 9)
					&& (battleState != 10)
					&& (battleState != 2)
					&& (battleState != 11)
					&& (battleState != 21)
					&& (battleState != 31)
					&& (battleState != 42)
					&& (!GameMenuScreen.active) && (!showPanel)
					&& (BattleScreen.phase != 19)
					&& (BattleScreen.phase != 20)
					&& (BattleScreen.phase != 1)) {
				paused = true;
				menuCursor = 0;
			}
			break;
		case 14:
			paused = true;
			menuCursor = 0;
			break;
		default:
			break;
		}
		MusicPlayer.stopAll();
		clearKeys();
	}

	protected final void showNotify() {
		// Stage music resumes only in the field when not paused and not in a battle.
		isVisible = true;
		switch (state) {
		case 7:
			if ((!paused) && (state != 14) && (battleState <= 0)) {
				MusicPlayer.playForEvent(stageId);
			}
			break;
		default:
			break;
		}
		clearKeys();
	}

	private void drawTextScroll(Graphics screen, String[] items, int left, int top, byte nextMode) {
		// Every line is drawn centred at x 120, and black bars then cover the parts not yet
		// revealed.
		screen.setColor(0xffdb8c);
		for (int j = 0; j < items.length; j++) {
			screen.drawString(items[j], 120, 60 + j * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}

		screen.setColor(0x0);
		// Each line is revealed over 11 frames as its cover slides right one glyph per frame. The
		// state changes when textLine exceeds length + 3, four line periods after the last line
		// shows.
		if (!paused) {
			scrollTick++;
			if (scrollTick > 10) {
				scrollTick = 0;
				textLine++;
				if (textLine - 3 > items.length) {
					scrollTick = 0;
					textLine = 0;
					setState(nextMode);
				}
			}
		}
		// 用黑块逐行遮住尚未显示的文字。
		for (int j = textLine; j < items.length; j++) {
			if (j == textLine)
				screen.fillRect((screenWidth - charWidth * 10) / 2 + scrollTick * charWidth, 60 + lineHeight
						* j, charWidth * 10, lineHeight);
			else
				screen.fillRect((screenWidth - charWidth * 10) / 2, 60 + lineHeight * j, charWidth * 10, lineHeight);
		}
		// The first select reveals everything; a second select skips to nextMode.
		if (isSelectKey()) {
			if (scrollTick < 10 && textLine < items.length) {
				scrollTick = 10;
				textLine = items.length;
			} else {
				scrollTick = 0;
				textLine = 0;
				setState(nextMode);
			}
		}
		// The left soft key only resets menuCursor here.
		if (checkKey(17))
			menuCursor = 0;
	}

	private void drawCredits(Graphics screen, String[] items, int left, int top, int right, int bottom, byte nextMode) {
		screen.setClip(0, 20, right, bottom);
		int len = items.length;
		if (!paused) {
			// The text climbs 2 px per unpaused frame, plus 3 more while left soft key or select
			// is held.
			creditScrollY -= 2;

			if (consumeKey(17) || consumeKey(14) || consumeKey(5)) {
				creditScrollY -= 3;
			}
		}

		for (int i = 0; i < len; i++) {
			// Colours by height: dim near the bottom edge, brighter for the next line up,
			// brightest in the middle, and dim again above y 21.
			if (creditScrollY + lineHeight * i > bottom + 20 - (lineHeight << 1)) {
				screen.setColor(0x372f1e);
			} else if (creditScrollY + lineHeight * i < (bottom + 20) - (lineHeight << 1) + 1
							&& creditScrollY + lineHeight * i > (bottom + 20) - 3 * lineHeight) {
				screen.setColor(0x6d5d3c);
			} else if (creditScrollY + lineHeight * i < (bottom + 20) - 3 * lineHeight + 1
							&& creditScrollY + lineHeight * i > 21) {
				screen.setColor(0xb59b63);
			} else if (creditScrollY + lineHeight * i < 21) {
				screen.setColor(0x6d5d3c);
			}
			// The first line is drawn twice, 1 px apart, to thicken it.
			if (i == 0) {
				screen.drawString(items[i], (screenWidth >> 1) + 1, creditScrollY + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
			}
			screen.drawString(items[i], (screenWidth >> 1), creditScrollY + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
		}

		// The roll ends when the last line passes above y 20. With 33 lines of height 16 this
		// needs creditScrollY below −508, about 405 frames from 300.
		if (creditScrollY + lineHeight * len < 20) {
			creditScrollY = 300;
			loading = false;
			// Ending the credits into the title also clears the flags and sets the next stage to
			// 7.
			if (nextMode == 6) {
				stageId = 7;
				paused = false;
				for (short i = 0; i < flags.length; i++)
					flags[i] = 0;
				menuCursor = 0;
			}
			setState(nextMode);
			clearKeys();
		}
	}

	public static void drawWaveImage(Graphics g, Image img, int x, int y) {
		int w = img.getWidth();
		int h = img.getHeight();
		int angle = 0;
		for (int row = 0; row < h; row++) {
			// Each image row gets its own horizontal offset: the angle rises 10° per row and wraps
			// at 360.
			angle += 10;
			if (angle >= 360)
				angle = 0;

			int amplitude = transitionStep;
			int a = angle;
			// sin(0..90度) * 1000
			int[] sinArray = {
		            0, 17, 35, 52, 70, 87, 105, 122,
		            139, 156, 174, 191, 208, 225, 242, 259,
		            276, 292, 309, 326, 342, 358, 375, 391,
		            407, 423, 438, 454, 469, 485, 500, 515,
		            530, 545, 559, 574, 588, 602, 616, 629,
		            643, 656, 669, 682, 695, 707, 719, 731,
		            743, 755, 766, 777, 788, 799, 809, 819,
		            829, 839, 848, 857, 866, 875, 883, 891,
		            899, 906, 914, 921, 927, 934, 940, 946,
		            951, 956, 961, 966, 970, 974, 978, 982,
		            985, 988, 990, 993, 995, 996, 997, 998,
		            999, 999, 1000
	        };
			if (a > 360) {
				a = a % 360;
			}
			int sine;
			// Angles 0–360 are folded onto the quarter-wave table, with the sign taken from the
			// half.
			if (a >= 0 && a <= 90) {
				sine = sinArray[a];
			} else if (a > 90 && a <= 180) {
				sine = sinArray[180 - a];
			} else if (a > 180 && a <= 270) {
				sine = -sinArray[a - 180];
			} else {
				sine = -sinArray[360 - a];
			}
			// Example: row 0 has angle 10, table value 174, and amplitude 40, giving an offset of
			// 6 px.
			int offsetX = amplitude * sine / 1000;
			// A 1-px-high clip on this row shows only that row of the image at the offset.
			g.setClip(offsetX, row, w, 1);
			g.drawImage(img, offsetX, 0, 0);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final void setDialogText(String s) {
		// charCount is the last index, so revealIndex equal to charCount means the whole string is
		// shown.
		charCount = s.length() - 1;
		charJumpSteps = new byte[s.length()];
	}

	/**
	 * 逐字显示对话，新出现的字符先略微上跳再落回原位。
	 */
	public final void drawDialog(String s, Graphics g, int x, int y, int color) {
		// Each call reveals one more character. A new character is drawn at the baseline, then 2
		// px up, then 1 px up, and then rests.
		g.setColor(color);
		int offset = 0;
		try {
			for (int i = 0; i <= revealIndex; i++) {
				char ch = s.charAt(i);
				switch (charJumpSteps[i]) {
				case 0:
					g.drawChar(ch, x + offset, y, 0);
					break;
				case 1:
					g.drawChar(ch, x + offset, y - 2, 0);
					break;
				case 2:
					g.drawChar(ch, x + offset, y - 1, 0);
					break;
				case 3:
					g.drawChar(ch, x + offset, y, 0);
					break;
				default:
					break;
				}
				offset += font.charWidth(ch);
			}

			for (int i = 0; i <= revealIndex; i++) {
				charJumpSteps[i]++;
				if (charJumpSteps[i] > 3) charJumpSteps[i] = 3;
			}

			if (revealIndex < charCount) {
				revealIndex++;
			}

			// Input is read only after the full line is shown, and not while BattleScreen is in
			// state 2.
			if (revealIndex != charCount)
				return;

			BattleScreen.getInstance();
			if (BattleScreen.getState() == 2 || (!checkKey(17) && !isSelectKey())) {
				return;
			}
			revealIndex = 0;
			dialogIndex++;
			// Confirming moves to the next story line; after the last one the dialog resets and
			// field play starts.
			if (dialogIndex != storyLines.length) {
				setDialogText(storyLines[dialogIndex]);
				return;
			}
			revealIndex = 0;
			dialogIndex = 0;
			setState((byte) 7);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawOverlay(Graphics screen) {
		GameMenuScreen.getInstance().drawPauseMenu(screen, menuCursor);
	}

	/**
	 * 游戏暂停菜单中，执行返回/保存/读取/音量/帮助/回主菜单等操作。
	 */
	private void updateOptions() {
		// Pause entries: 0 resume, 1 save confirm, 2 load list, 3 volume, 4 help, 5 confirm return
		// to title. Each one sets only an overlay flag, which run() and paint then service.
		switch (menuCursor) {
		case 0:
			paused = false;
			return;
		case 1:
			GameMenuScreen.resetConfirmPop();
			showSaveConfirm = true;
			return;
		case 2:
			slotCursor = 0;
			GameMenuScreen.saveListRow = 0;
			GameMenuScreen.scrollOffset = 0;
			showSaveMenu = true;
			return;
		case 3:
			showVolume = true;
			return;
		case 4:
			listScroll = 0;
			showHelp = true;
			return;
		case 5:
			GameMenuScreen.resetConfirmPop();
			showOptions = true;
			break;
		default:
			break;
		}
	}

	private static void drawVolumeSettings(Graphics screen) {
		GameMenuScreen.getInstance().drawVolumeSettings(screen, MusicPlayer.volumeLevel);
	}

	private void drawHelp(Graphics screen) {
		// The maximum scroll offset passed is the line count minus the visible rows.
		GameMenuScreen.getInstance().drawHelpScreen(screen, currentLines.length - GameMenuScreen.visibleItemCount,
								listScroll, currentLines, true, optionTab);
	}

	private void updateHelp() {
		// Left and right cycle the tabs 0..2 and restart the scroll at the top.
		if (checkKey(10) || checkKey(4)) {
			optionTab--;
			if (optionTab < 0) {
				optionTab = 2;
			}
			listScroll = 0;
			switch (optionTab) {
			case 0:
				currentLines = storyTabLines;
				break;
			case 1:
				currentLines = helpTabLines;
				break;
			case 2:
				currentLines = settingLines;
				break;
			default:
				break;
			}
		}
		if (checkKey(12) || checkKey(6)) {
			optionTab++;
			if (optionTab > 2) {
				optionTab = 0;
			}
			listScroll = 0;
			switch (optionTab) {
			case 0:
				currentLines = storyTabLines;
				break;
			case 1:
				currentLines = helpTabLines;
				break;
			case 2:
				currentLines = settingLines;
				break;
			default:
				break;
			}
		}
		// Scrolling wraps between 0 and the last start offset, and only when the tab has more
		// lines than fit.
		if ((checkKey(11) || checkKey(2)) && currentLines.length > GameMenuScreen.visibleItemCount) {
			listScroll--;
			if (listScroll < 0) {
				listScroll = currentLines.length - GameMenuScreen.visibleItemCount;
			}
		}
		if ((checkKey(13) || checkKey(8)) && currentLines.length > GameMenuScreen.visibleItemCount) {
			listScroll++;
			if (listScroll > currentLines.length - GameMenuScreen.visibleItemCount) {
				listScroll = 0;
			}
		}
		// Leaving resets to the first tab. From the title help (state 11) it returns to the title,
		// otherwise it closes the overlay.
		if (checkKey(18)) {
			listScroll = 0;
			currentLines = storyTabLines;
			optionTab = 0;
			if (state == 11) {
				setState((byte) 6);
				return;
			}
			showHelp = false;
		}
	}

	private void updateSaves() {
		// Three rows are visible: saveListRow is the highlighted row 0..2, and scrollOffset the
		// first slot shown. Wrapping up from 0 with lastSaveSlot 4 gives row 2 and offset 2,
		// showing slots 2–4.
		if ((checkKey(11)) || (checkKey(2))) {
			slotCursor--;
			if (slotCursor < 0) {
				slotCursor = (byte) GameMenuScreen.getInstance().lastSaveSlot;
				GameMenuScreen.saveListRow = 2;
				GameMenuScreen.scrollOffset = (short) (GameMenuScreen.getInstance().lastSaveSlot - 3 + 1);
				return;
			}
			if (--GameMenuScreen.saveListRow < 0) {
				GameMenuScreen.saveListRow = 0;
				GameMenuScreen.scrollOffset--;
			}
		}
		if ((checkKey(13)) || (checkKey(8))) {
			slotCursor++;
			if (slotCursor > GameMenuScreen.getInstance().lastSaveSlot) {
				slotCursor = 0;
				GameMenuScreen.saveListRow = 0;
				GameMenuScreen.scrollOffset = 0;
				return;
			}
			// Moving down past row 2 keeps the highlight on the bottom row and scrolls the list
			// instead.
			if (++GameMenuScreen.saveListRow >= 3) {
				GameMenuScreen.saveListRow = 2;
				GameMenuScreen.scrollOffset++;
			}
		}
		// Only a non-empty slot can be loaded: it becomes saveSlot, and state 9 restores it with
		// saveAction 1.
		if (((checkKey(17)) || (isSelectKey())) && (!saveNames[slotCursor].equals("空"))) {
			saveSlot = slotCursor;
			showSaveMenu = false;
			paused = false;
			saveAction = 1;
			setState((byte) 9);
		}
		// Backing out returns to the title from state 23, otherwise it closes the overlay.
		if (checkKey(18)) {
			slotCursor = 0;
			GameMenuScreen.saveListRow = 0;
			GameMenuScreen.scrollOffset = 0;
			if (state == 23) {
				setState((byte) 6);
				return;
			}
			showSaveMenu = false;
		}
	}

	private void drawSaves(Graphics screen) {
		BattleScreen.drawBackground(screen);
		screen.drawImage(GameMenuScreen.headerImage, screenWidth / 2, 35,
				Graphics.TOP | Graphics.HCENTER);
		screen.drawImage(GameMenuScreen.headerImage, screenWidth / 2, 38,
				Graphics.TOP | Graphics.HCENTER);
		ImageUtil.drawWithMode(screen, GameMenuScreen.headerImage, screenWidth / 2, screenHeight - 55, Graphics.TOP
				| Graphics.HCENTER, ImageUtil.transMirror);
		ImageUtil.drawWithMode(screen, GameMenuScreen.headerImage, screenWidth / 2, screenHeight - 58, Graphics.TOP
				| Graphics.HCENTER, ImageUtil.transMirror);

		// Slot i is drawn at y = 50 + 70 × (i − scrollOffset), so offset 2 puts slots 2, 3 and 4
		// at y 50, 120 and 190.
		for (int i = GameMenuScreen.scrollOffset; i < 3 + GameMenuScreen.scrollOffset; i++) {
			GameMenuScreen.drawSaveSlot(screen, 40, 50 + 70 * (i - GameMenuScreen.scrollOffset),
					screenWidth - 80, 65, i, slotCursor);
		}
	}

	private void drawSlideTop(Graphics g, int i0, int top, boolean animate) {
		if (slideImage == null)
			slideImage = ImageUtil.loadImage("/dhbj.png");
		// Phase 0 opens the panel over frames 0–6, phase 1 holds it open for six ticks, phase 2
		// closes it, and phase 3 only raises slideTopDone.
		switch (slideTopPhase) {
		case 0:
			g.drawImage(slideImage, 0, screenHeight >> 2, Graphics.LEFT
					| Graphics.VCENTER);
			slideTopY = slideTopY + 20;
			slideTopCounter += 1;
			if (drawSlideStep(g, 80, 80, 60, 6, true, slideTopCounter)) {
				slideTopPhase = 1;
				return;
			}
			break;
		case 1:
			g.drawImage(slideImage, 0, screenHeight >> 2, Graphics.LEFT
					| Graphics.VCENTER);
			drawSlideStep(g, 80, 80, 60, 6, true, slideTopCounter);
			slideTopY += 1;
			slideTopTick += 1;
			if (slideTopTick > 5) {
				slideTopTick = 0;
				slideTopCounter = -1;
				slideTopPhase = 2;
				return;
			}
			break;
		case 2:
			slideTopY += 30;
			g.drawImage(slideImage, 0, screenHeight >> 2, Graphics.LEFT
					| Graphics.VCENTER);
			slideTopCounter += 1;
			if (drawSlideStep(g, 80, 80, 60, 6, false, slideTopCounter)) {
				slideTopCounter = -1;
				slideTopY = -90;
				slideTopPhase = 3;
				return;
			}
			break;
		case 3:
			slideTopDone = true;
			break;
		}
	}

	private void drawSlideBottom(Graphics g, int i0, int top, boolean animate) {
		if (slideImage == null)
			slideImage = ImageUtil.loadImage("/dhbj.png");
		// Same phases as the top panel, with the band centred at y 240 instead of 80.
		switch (slideBottomPhase) {
		case 0:
			g.drawImage(slideImage, 0, screenHeight - (screenHeight >> 2), Graphics.LEFT
					| Graphics.VCENTER);
			slideBottomY -= 20;
			slideBottomCounter += 1;
			if (drawSlideStep(g, 240, 80, 60, 6, true, slideBottomCounter)) {
				slideBottomPhase = 1;
				return;
			}
			break;
		case 1:
			g.drawImage(slideImage, 0, screenHeight - (screenHeight >> 2), Graphics.LEFT
					| Graphics.VCENTER);
			drawSlideStep(g, 240, 80, 60, 6, true, slideBottomCounter);
			slideBottomY -= 1;
			slideBottomTick += 1;
			if (slideBottomTick > 5) {
				slideBottomTick = 0;
				slideBottomCounter = -1;
				slideBottomPhase = 2;
				return;
			}
			break;
		case 2:
			slideBottomY -= 30;
			g.drawImage(slideImage, 0, screenHeight - (screenHeight >> 2), Graphics.LEFT
					| Graphics.VCENTER);
			slideBottomCounter += 1;
			if (drawSlideStep(g, 240, 80, 60, 6, false, slideBottomCounter)) {
				slideBottomCounter = -1;
				slideBottomY = 350;
				slideBottomPhase = 3;
				return;
			}
			break;
		case 3:
			slideBottomDone = true;
			break;
		}
	}

	private static boolean drawSlideStep(Graphics g, int baseY, int height, int targetY, int step, boolean moveUp, int frame) {
		g.setColor(0);
		// Opening: two bars of 80 − 10 × frame px each. At frame 3 the top bar covers baseY−80 to
		// baseY−30 and the bottom bar starts at baseY+30. By frame 6 only 20 px remain on each
		// side.
		if (moveUp) {
			g.fillRect(0, baseY - 80, screenWidth, 80 - (frame * 60 / 6));
			g.fillRect(0, baseY + frame * 60 / 6, screenWidth, 80 - (frame * 60 / 6));
		} else {
			// Closing reverses this, so at frame 6 the bars cover baseY−80 to baseY+80 completely.
			g.fillRect(0, baseY - 80, screenWidth, 20 + (frame * 60 / 6));
			g.fillRect(0, baseY + 60 - frame * 60 / 6, screenWidth, 20 + (frame * 60 / 6));
		}
		if (frame == 6)
			return true;
		return false;
	}

	private static boolean drawWipe(Graphics g, int end, int t, boolean horizontal) {
		g.setColor(0);
		// true opens from the centre: with width 240, end 15 and t 5, the left bar is 80 px wide
		// and the right bar starts at 160. At t = end nothing is covered.
		if (horizontal) {
			g.fillRect(0, 0, screenWidth / 2 - (t * screenWidth / end) / 2, screenHeight);
			g.fillRect(screenWidth / 2 + (t * screenWidth / end) / 2, 0, screenWidth, screenHeight);
		} else {
			// false closes from both edges: with width 240, end 25 and t 5, each bar is 24 px. At
			// t = end each covers half the screen.
			g.fillRect(0, 0, t * screenWidth / end / 2, screenHeight);
			g.fillRect(screenWidth - (t * screenWidth / end / 2), 0, screenWidth, screenHeight);
		}

		if (t == end)
			return true;
		return false;
	}
}
