/*
 * Loads one tile map from a binary config file and image strips, draws it as a scrolled view, and
 * draws a scaled-down minimap of its collision flags. loadMap reads the layers in a fixed order,
 * cuts the tile sheet and picks the main tile layer. After that, centerCamera sets cameraX/cameraY
 * and draw paints tiles, exit icons, depth-sorted objects and sprites, particles and an optional
 * top layer. Walk checks use the flag layer, by pixel or by cell. The minimap keeps its own scroll
 * state: scrollCamera moves scrollX/scrollY and clampCamera turns them into offsetX/offsetY for
 * drawMinimap.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static TileMap instance = null;

	public static short mapId = 0; //地图编号

	/**
	 * Read from the map header; drawing and camera clamping use the main layer's rows and cols,
	 * not these.
	 */
	public static short mapCols; // 地图宽
	public static short mapRows; // 地图高
	private Image[] tileImages;// 图块资源图

	/**
	 * Defaults only; loadMapData overwrites both with the cell size from the map header before the
	 * tile sheet is cut.
	 */
	public static short tileWidth = 24; // 图片宽
	public static short tileHeight = 24;// 图片高

	private short objectCount; // 物件数量
	private short[] objectIds;

	private short flagCount; // 标记数量
	private short[] flags; // 标志编号

	private short layerCount; // 图层数量
	private MapLayer[] layers;

	/* 各物件图片信息 */
	private Hashtable imageCache = new Hashtable();

	private String mapPath;

	/* 出入口箭头动画 */
	private static AnimationPlayer playerSprite = null;
	/**
	 * The four exit-icon players are static and created the first time draw needs them, so they
	 * keep the arrowAnim they were first given across map loads.
	 */
	private static AnimationPlayer enemySprite = null;
	private static AnimationPlayer coinSprite = null;
	private static AnimationPlayer doorSprite = null;

	/**
	 * Loaded once on the first draw and then reused.
	 */
	private CartoonSheet arrowAnim;

	/**
	 * Created on first use by draw, only for the stage ids listed there.
	 */
	private ParticleField snowField;
	public ParticleField hud;
	public ParticleField status;
	//地图可视和显示网格
	public static boolean visible = true;
	public static boolean showGrid = false;
	
	/**
	 * Indexed by a top-layer cell's mode value; entry 0 means a plain drawImage and the rest are
	 * passed to ImageUtil.drawWithMode.
	 */
	private int blendModes[] =
	{ 0, ImageUtil.MIRROR, ImageUtil.FLIP_VERTICAL,
			ImageUtil.ROT180 };


	/* 角色动画 */
	public static CartoonSheet animSet;


	 // 视区宽、高
	private static short viewWidth = 240; // 视区宽、高
	/**
	 * Fixed view size in pixels, used for tile culling in draw and for camera clamping in
	 * centerCamera.
	 */
	private static short viewHeight = 320;

	// 镜头
	public static int cameraX;// 镜头X轴坐标
	public static int cameraY;// 镜头Y轴坐标
	/**
	 * Set by selectMainLayer; draw and centerCamera read it without a null check, so a map must be
	 * loaded first.
	 */
	private static MapLayer currentLayer; // 主图层
	// 本地变量
	private int tileIndex = 0; // 图块索引
	/**
	 * Scratch fields shared by draw and drawMinimap; each call overwrites them, so they hold no
	 * state between calls.
	 */
	private int col = 0, row = 0; // 第n行，第n列
	private int firstCol = 0; // 第一格图块水平左边距离
	private int lastCol = 0; // 第一格图块水平右边距离
	private int firstRow = 0; // 第一格图块垂直上边距离
	private int lastRow = 0; // 第一格图块垂直下边距离
	/**
	 * Top-left screen position of the minimap panel, computed on every drawMinimap call.
	 */
	private int originX = 0; // 缩略地图左上角X坐标
	private int originY = 0; // 缩略地图左上角Y坐标
	/**
	 * Minimap panel size in pixels; drawMinimap sets it and uses it for the frame and the scroll
	 * arrows.
	 */
	private int panelW = 0;
	private int panelH = 0;
	

	// 场景的坐标
	public int scrollX;
	/**
	 * scrollX/scrollY are the minimap's scroll centre in minimap pixels (12 per cell);
	 * scrollCamera clamps them.
	 */
	public int scrollY;
	// 偏移距离
	private int offsetX;
	/**
	 * Top-left offset of the minimap view in minimap pixels, set by clampCamera; draw declares its
	 * own local offsetX/offsetY, so these fields only affect the minimap.
	 */
	private int offsetY;
	// 视口大小，决定了能看到的范围
	private int viewportW = 16 * 12;
	/**
	 * Start values 192 by 240 equal the minimap's 16 by 20 cell limit at 12 pixels a cell;
	 * clampCamera resets them to fit the current map.
	 */
	private int viewportH = 16 * 15;

	/**
	 * Lazy singleton with no locking; the class also holds much of its state in static fields
	 * shared across calls.
	 */
	public static TileMap getInstance() {
		if (instance == null)
			instance = new TileMap();
		return instance;
	}

	/** 输入地图编号 */
	public void loadMap(short index) {
		// Column 1 of the map row names both the object image folder and the tile sheet, and
		// column 2 names the config file. mapPath must be set before loadMapData, because reading
		// the object layer loads images from it.
		int stageNum = Integer.parseInt(DataTables.findMapRow(index)[1]);
		mapPath = "/map_" + DataTables.findMapRow(index)[1];
		// Must run before loadTileImages: it sets tileWidth/tileHeight from the file, and the
		// sheet is cut with those sizes.
		loadMapData("/" + DataTables.findMapRow(index)[2]);// 载入地图配置文本
		loadTileImages("/distimage/map_" + DataTables.findMapRow(index)[1]
				+ ".gxz");// 载入地形图资源图
		// Runs last because it needs the layers array that loadMapData just built.
		selectMainLayer(); // 指定主图层
	}

	/** 载入地图图块 */
	private void loadTileImages(String fileName) {
		// Cuts one horizontal strip into square cells from left to right, so index i is the tile i
		// cells from the left. For example, a 240-pixel-wide sheet with 24-pixel tiles gives 10
		// images, and any pixels left over at the right edge are ignored. Only the top tileHeight
		// rows of the sheet are used.
		Image temp = ImageUtil.loadImage(fileName);

		tileImages = null;

		int cols = temp.getWidth() / tileWidth;

		tileImages = new Image[cols];

		for (int i = 0; i < cols; i++) {
			tileImages[i] = Image.createImage(temp, i * tileWidth, 0, tileWidth,
					tileHeight, 0);
		}
	}

	/** 载入地图配置文件 */
	private void loadMapData(String fileName) {
		// Reads the header and then every layer in stream order; each reader consumes exactly its
		// own block, so the next layer's id byte lines up. On any read error the stack trace is
		// printed and the fields keep whatever was read up to that point.
		InputStream is = null;
		DataInputStream in = null;
		try {
			// 由于地图配置文件较大，则每次切换地图时应将以下数据结构指向空（tile及object图片不需释放），提升系统性能
			this.objectIds = null;
			this.flags = null;
			this.layers = null;
			this.imageCache.clear();
			// 取得配置文件路径
			is = (new Object()).getClass().getResourceAsStream(fileName);
			in = new DataInputStream(is);
			// 首先读取数据头
			String header = in.readUTF(); // 资源类型
			
			// Header after the type string: map cols and rows, cell width and height, then one
			// extra short that is skipped.
			mapCols = in.readShort(); // 地图宽高
			mapRows = in.readShort();
			tileWidth = in.readShort(); // 格子宽高
			tileHeight = in.readShort();

			// The value is read only to advance the stream past it.
			in.readShort(); // 对齐数据尺寸

			this.objectCount = in.readShort(); // 读取路障编号集合
			this.objectIds = new short[objectCount];
			for (int j = 0; j < objectCount; j++) {
				objectIds[j] = in.readShort();
			}
			this.flagCount = in.readShort(); // 读取地图标记
			this.flags = new short[flagCount];
			for (int j = 0; j < this.flagCount; j++) {
				this.flags[j] = in.readShort();
			}

			// 读取图层信息
			this.layerCount = in.readShort(); // 总图层数
			// Layers are stored in file order; getLayer and selectMainLayer search this array by
			// layerId.
			this.layers = new MapLayer[this.layerCount];

			for (int i = 0; i < this.layerCount; i++) { // 逐图层读取
				this.layers[i] = new MapLayer();
				layers[i].layerId = in.readByte(); // 图层编号
				// The id picks the reader. An id outside 0 to 3 reads no body, so the next byte in
				// the stream is taken as the next layer's id.
				switch (this.layers[i].layerId) {
				case 0:
					readTileLayer(in, this.layers[i]);// 地形图层
					break;
				case 1:
					readObjectLayer(in, this.layers[i]);// 物件图层
					break;
				case 2:
					readFlagLayer(in, this.layers[i]);// 碰撞图层
					break;
				case 3:
					readSpriteLayer(in, layers[i]);// 点线图层
					break;
				}
			}
			in.close();
		} catch (Exception e) {
			// Close is skipped when an exception is thrown, since it sits inside the try.
			e.printStackTrace();
		}
	}

	/**
	 * 地图绘制流程：图块 -> 出入口图标 -> 物件与精灵 -> 空中层
	 */
	public final void draw(Graphics g) {
	
		// Paint order sets overlap: background fill, ground tiles, exit icons, objects and sprites
		// merged by depth, particles, then the top tile layer.
		if (!TileMap.visible)
			return;
		//
		// 绘制地形瓦片图
		//

		if (arrowAnim == null) {
			// Shared by all four exit-icon players created below.
			arrowAnim = CartoonSheet.loadSheet("/ani/jiantou0.ani");
		}
			// 判断场景
		if (GameCanvas.stageId == 12)
			// 绘制背景天空
		{
			g.setColor(6989284);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		// Tile range covering the view. For example, cameraX 100 with 24-pixel tiles and a
		// 240-pixel view gives firstCol 4 and lastCol 340/24 = 14, and offsetX below is 96 - 100 =
		// -4, so the first column starts 4 pixels off-screen.
		this.firstCol = cameraX / tileWidth;// 第一格图块水平左边距离
		this.lastCol = (cameraX + viewWidth) / tileWidth;// 第一格图块水平右边距离
		this.firstRow = cameraY / tileHeight;// 第一格图块垂直上边距离
		this.lastRow = (cameraY + viewHeight) / tileHeight;// 第一格图块垂直下边距离

		// 将上下左右边界修正
		if (this.firstCol < 0)
			this.firstCol = 0;
		// Clamped to the main layer so the loops never index past the tile arrays when the camera
		// shows the map edge.
		if (this.lastCol >= currentLayer.cols)
			this.lastCol = currentLayer.cols - 1;
		if (this.firstRow < 0)
			this.firstRow = 0;
		if (this.lastRow >= currentLayer.rows)
			this.lastRow = currentLayer.rows - 1;

		// Local values that shadow the minimap fields of the same name; they hold the pixel shift
		// of the first visible cell.
		int offsetX = firstCol * tileWidth - cameraX; // 水平偏移量
		int offsetY = firstRow * tileHeight - cameraY; // 垂直偏移量

		col = 0;
		row = 0;
		for (int i = firstRow; i <= lastRow; i++, row++) {
			col = 0;
			for (int j = firstCol; j <= lastCol; j++, col++) {
				// A negative index marks an empty cell (file value 0 minus 1), which is skipped.
				tileIndex = (short) currentLayer.tileIds[i][j];
				if (tileIndex >= 0) {
					// Mode 0 draws as is; 1 to 3 mirror, flip or rotate by 180 degrees; any other
					// value draws nothing.
					switch (currentLayer.modes[i][j]) {
					case 0: // 不翻转
						g.drawImage(tileImages[tileIndex], offsetX + col
								* tileWidth, offsetY + row * tileHeight,
								Graphics.TOP | Graphics.LEFT);
						break;
					case 1: // 水平翻转
						ImageUtil.drawWithMode(g, tileImages[tileIndex],
								offsetX + col * tileWidth, offsetY + row
										* tileHeight, Graphics.TOP
										| Graphics.LEFT, ImageUtil.MIRROR);
						break;

					case 2: // 垂直翻转
						ImageUtil.drawWithMode(g, tileImages[tileIndex],
								offsetX + col * tileWidth, offsetY + row
										* tileHeight, Graphics.TOP
										| Graphics.LEFT, ImageUtil.FLIP_VERTICAL);
						break;

					case 3: // 旋转180度
						ImageUtil.drawWithMode(g, tileImages[tileIndex],
								offsetX + col * tileWidth, offsetY + row
										* tileHeight, Graphics.TOP
										| Graphics.LEFT, ImageUtil.ROT180);
						break;
					}
				}
			}
		}

		//
		// 绘制图标
		//
		g.setClip(0, 0, viewWidth, viewHeight);
		// Columns 3 and 4 of an exit row are its tile column and row, scaled here by a fixed 24
		// pixels; column 11 picks one of four icon cases, each with its own animation index and
		// pixel nudge.
		for (int i = GameCanvas.instance.exits.length - 1; i >= 0; i--) {
			switch (GameCanvas.instance.exits[i][11]) {
			case 0:

				if(playerSprite==null)
				{
					playerSprite = new AnimationPlayer();
					playerSprite.animData = arrowAnim;
					playerSprite.setAnimation((short) 0);
				}
			
				// The boolean flags passed to paintOnce differ per case and are kept as they are.
				playerSprite.paintOnce(g,
						GameCanvas.instance.exits[i][3]
								* 24 - cameraX
								+ 12,
						GameCanvas.instance.exits[i][4]
								* 24 - cameraY
								+ 12, false,
						true, false);
				break;
			case 1:
				if(doorSprite==null)
				{
					doorSprite = new AnimationPlayer();
					doorSprite.animData = arrowAnim;
					doorSprite.setAnimation((short) 1);
				}
				doorSprite.paintOnce(g,
						GameCanvas.instance.exits[i][3]
								* 24 - cameraX
								- 12,
						GameCanvas.instance.exits[i][4]
								* 24 - cameraY
								- 12, true,
						false, false);
				
				break;
			case 2:
				if(enemySprite==null)
				{
					enemySprite = new AnimationPlayer();
					enemySprite.animData = arrowAnim;
					enemySprite.setAnimation((short) 0);
				}
				
				enemySprite.paintOnce(g,
						GameCanvas.instance.exits[i][3]
								* 24 - cameraX
								+ 12,
						GameCanvas.instance.exits[i][4]
								* 24 - cameraY,
						false, false, false);
				break;
			case 3:
				if(coinSprite==null)
				{
					coinSprite = new AnimationPlayer();
					coinSprite.animData = arrowAnim;
					coinSprite.setAnimation((short) 1);
				}
				
				coinSprite.paintOnce(g,
						GameCanvas.instance.exits[i][3]
								* 24 - cameraX
								+ 24,
						GameCanvas.instance.exits[i][4]
								* 24 - cameraY
								- 12, false,
						false, false);
				break;
			}
		}
	
		//
		// 绘制物件
		//
	
		
		MapLayer m = getLayer(1);

		// Sprites are walked from the last index down, and objects from index 0 up, in a two-list
		// merge.
		short spriteIndex = (short) (GameCanvas.instance.sprites.length - 1); // 获取sprites数组最后一个对象（最下层）

		// 按Y轴先后顺序绘制玩家和地图物件
		for (short i = 0; i < m.count;) {
			// 对于地图可以遍历绘制，看sprite坐标与遍历到的m对象哪个坐标更大，就先绘制它
			// 先绘制玩家对象（先绘制下方的）
			if (spriteIndex < 0) { // 玩家已完全绘制结束
				// With every sprite drawn, the remaining objects are drawn in order.
				drawObject(g, m.objects[i]);
				i++;
			} else if (m.objects[i].y < GameCanvas.instance.sprites[spriteIndex].pixelY) {
				drawObject(g, m.objects[i]); // 绘制地图物件对象
				i++;
			} else if (m.objects[i].y == GameCanvas.instance.sprites[spriteIndex].pixelY
					&& m.objects[i].x <= GameCanvas.instance.sprites[spriteIndex].pixelX) {
				drawObject(g, m.objects[i]); // 绘制地图物件对象
				i++;
			} else {
				GameCanvas.instance.sprites[spriteIndex].paintOverlay(g); // 绘制玩家对象
				spriteIndex--; // 绘制完此精灵恢复至下个精灵
			}
		}

		// Sprites left over after the last object are lower than every object, so they are drawn
		// on top in the same descending order.
		if (spriteIndex >= 0) { // 如果玩家仍有对象未绘制（如站立在场景最底部的玩家）
			for (short i = spriteIndex; i >= 0; i--) {
				GameCanvas.instance.sprites[i].paintOverlay(g);
			}
		}

		// 特定场景绘制粒子效果
		if (GameCanvas.stageId == 12||GameCanvas.stageId==7||GameCanvas.stageId==6) {

			// Created once and then reused for each stage in the list.
			if (snowField == null) {
				snowField = new ParticleField(0, 100);
			}
			snowField.paint(g);
		}

		//
		// 绘制空中地图层（玩家的层上面）
		//
		if (layers.length == 4) {
			// Only a map with exactly four layers gets a top pass, and the fourth layer must be a
			// tile layer because its tileIds and modes are read.
			m = layers[3];

			// Every cell is visited and tested against the screen, unlike the ground pass, which
			// computes a clamped range up front.
			int rowCount = m.tileIds.length;
			int colCount = m.tileIds[0].length;
			
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					int tileId = m.tileIds[r][c];
					if (tileId < 0)
						continue;// 如果不存在图块则忽略
					// 转换视口参数
					int x = c * tileWidth - cameraX;
					int y = r * tileHeight - cameraY;
					// 如果元素不在视口范围内则忽略
					boolean inViewport = true;
					// A tile is skipped only when it lies wholly outside the screen; a tile partly
					// on screen is still drawn.
					if (x + tileWidth < 0 || x > GameCanvas.screenWidth
							|| y + tileHeight < 0
							|| y > GameCanvas.screenHeight) {
						inViewport = false;
					}
					if (inViewport) {
						int mode = m.modes[r][c];
						// A blend entry of 0 takes the plain drawImage path; other entries use
						// drawWithMode.
						if (blendModes[mode] == 0) {
							g.drawImage(tileImages[tileId], x, y,
									Graphics.TOP | Graphics.LEFT);
						} else {
							ImageUtil.drawWithMode(g, tileImages[tileId], x,
									y, Graphics.TOP | Graphics.LEFT,
									blendModes[mode]);
						}
					}
				}
			}
		}
	}

	/** 地图图块图层 */
	private static void readTileLayer(DataInputStream in, MapLayer layer) {
		// Each cell is stored as a short tile number followed by a byte mode, row by row. The
		// numbers are lowered by one, so file value 0 becomes -1 (no tile) and file value 1
		// becomes sheet index 0.
		try {
			int i, j;
			layer.rows = in.readShort(); // 图块行
			layer.cols = in.readShort(); // 图块列
			in.readShort(); // 图块宽度（对齐需要）
			in.readShort(); // 图块尺寸（对齐需要）

			// The two header shorts after rows and cols are skipped; cell size comes from the map
			// header instead.
			layer.tileIds = new int[layer.rows][layer.cols]; // 图块图片编号（要求编号从0开始）
			layer.modes = new int[layer.rows][layer.cols]; // 图块翻转方式

			for (i = 0; i < layer.rows; i++) {
				for (j = 0; j < layer.cols; j++) {
					// 注意：约定将图片编号-1，作为区分有无图片的标志，以下为集合赋值区
					layer.tileIds[i][j] = in.readShort() - 1;
					layer.modes[i][j] = in.readByte();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 地图物件图层 */
	private void readObjectLayer(DataInputStream in, MapLayer layer) {
		// Every record has six shorts: kind, two fields, mode, x, y. Only kind 0 uses the two
		// fields, as image id and unused; other kinds read and drop them so later records stay
		// aligned.
		try {
			layer.count = in.readShort(); // 读取物件个数
			layer.objects = new MapObject[layer.count]; // 创建对应数量的物件对象

			for (int i = 0; i < layer.count; i++) {
				layer.objects[i] = new MapObject(); // 创建一个物件对象
				layer.objects[i].kind = in.readShort(); // 物件类型（图片/动画）
				// Only image objects load a picture, so drawObject paints nothing for other kinds.
				if (layer.objects[i].kind == 0) { // 0表示当前为图片类型的物件
					layer.objects[i].id = in.readShort(); // 读取物件编号
					layer.objects[i].image = loadImage(layer.objects[i].id); // 获取物件图片资源
				} else {
					// 非图片物件略过两个short
					in.readShort();
					in.readShort();
				}

				// Mode uses the same 0 to 3 codes as tiles, applied in drawObject.
				layer.objects[i].mode = in.readShort(); // 物件翻转方式

				// 注意：读取的x，y为物件左下角坐标
				layer.objects[i].x = in.readShort(); // 读取物件所在位置
				layer.objects[i].y = in.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 地图标记图层 */
	private static void readFlagLayer(DataInputStream in, MapLayer layer) {
		// Six header shorts: rows, cols, then four skipped. Cell values are lowered by one as they
		// are read, so file value 1 becomes 0, the only value isPassable treats as blocked; file
		// value 0 becomes -1, which is passable.
		try {
			layer.rows = in.readShort(); // 图块行
			layer.cols = in.readShort(); // 图块列
			in.readShort(); // 图块高度（对齐需要）
			in.readShort(); // 图块尺寸（对齐需要）
			in.readShort(); // 略过（对齐需要）
			in.readShort();

			layer.passable = new int[layer.rows][layer.cols];

			for (int i = 0; i < layer.rows; i++) {
				for (int j = 0; j < layer.cols; j++) {
					// One short per cell, row by row.
					layer.passable[i][j] = in.readShort() - 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点线图层：每项[0]为点数，[1]为线数，其后每4个值为一条线的坐标
	 */
	
	private static void readSpriteLayer(DataInputStream in, MapLayer layer) {
		// Each entry is a point count, a boolean, and then either a line count with four shorts
		// per line or one padding short. For example, 2 lines give an array of 2 + 2 * 4 = 10
		// ints: count, line count, then two groups of four values. Only the point count is kept
		// for points.
		try {
			layer.count = in.readShort(); // 读取项数
			layer.sprites = new int[layer.count][];
			int i = 0, j = 0, k = 0;
			short pointCount = 0;
			for (i = 0; i < layer.count; i++) {

				pointCount = in.readShort(); // 读取点个数
				boolean hasLine = in.readBoolean();
				if (hasLine) {
					int lineCount = in.readShort(); // 读取线个数
					// Slot 0 holds the point count, slot 1 the line count, and each line's four
					// values follow in read order.
					layer.sprites[i] = new int[2 + lineCount * 4];
					layer.sprites[i][0] = pointCount;
					layer.sprites[i][1] = lineCount;

					for (int ind = 2; ind < 2 + lineCount * 4; ind += 4) {
						layer.sprites[i][ind] = in.readShort();
						layer.sprites[i][ind + 1] = in.readShort();
						layer.sprites[i][ind + 2] = in.readShort();
						layer.sprites[i][ind + 3] = in.readShort();
					}
				} else {
					// The entry without lines still takes one short from the stream, so the next
					// entry starts in the right place.
					in.readShort(); // 如果无line层数据，则读一次short空数据，补充坐标的short
									// count补丁
					layer.sprites[i] = new int[2];
					layer.sprites[i][0] = pointCount;
					layer.sprites[i][1] = 0; // 线数量为0
				}
			} // FOR END
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读取物件图片资源 */
	private Image loadImage(int id) {
		// Cached by "id.gxz" without the folder. loadMapData clears the cache on every map load,
		// so two maps that use the same id never share an image.
		Image image;
		String name = id + ".gxz";

		if (imageCache.containsKey(name) == true) {
			image = (Image) imageCache.get(name);
		} else {
			// The full path adds the folder set by loadMap, so mapPath must already be set.
			String fileName = "" + mapPath + "/" + id + ".gxz";
			image = ImageUtil.loadImage(fileName); // 载入图片
			imageCache.put(name, image);
		}
		return image;
	}

	/** 绘制物件图层中的一个物件 */
	private static void drawObject(Graphics g, MapObject object) {
		// x and y are the object's bottom-left corner, hence the BOTTOM | LEFT anchor; both are
		// shifted by the camera into screen pixels.
		if (object.kind == 0) { // 当为图片类型的物件时对其进行绘制
			switch (object.mode) {
			case 0: // 不翻转
				g.drawImage(object.image, object.x - cameraX, object.y
						- cameraY, Graphics.BOTTOM | Graphics.LEFT);
				break;
			case 1: // 水平翻转
				ImageUtil
						.drawWithMode(g, object.image, object.x - cameraX,
								object.y - cameraY, Graphics.BOTTOM
										| Graphics.LEFT, ImageUtil.MIRROR);
				break;
			case 2: // 垂直翻转
				ImageUtil
						.drawWithMode(g, object.image, object.x - cameraX,
								object.y - cameraY, Graphics.BOTTOM
										| Graphics.LEFT, ImageUtil.FLIP_VERTICAL);
				break;
			case 3: // 旋转180度
				ImageUtil
						.drawWithMode(g, object.image, object.x - cameraX,
								object.y - cameraY, Graphics.BOTTOM
										| Graphics.LEFT, ImageUtil.ROT180);
				break;
			}
		}
	}

	/** 获取当前主图层 */
	public static MapLayer getCurrentLayer() {
		// Returns the layer set by the latest selectMainLayer; null until a map is loaded.
		return currentLayer;
	}

	/** 指定地图主层（即图块图层) */
	private void selectMainLayer() {
		// Takes the first tile layer in file order. If none exists, currentLayer keeps its
		// previous value because the field is static.
		for (int i = 0; i < layerCount; i++) {
			if (layers[i].layerId == 0) { // 取第一个图块图层
				currentLayer = layers[i];
				break;
			}
		}
	}

	/** 通过图层编号获取图层对象（多个匹配时取最后一个） */
	public final MapLayer getLayer(int layerId) {
		// Scans every layer so that the last one with a matching id wins; returns null when no
		// layer matches.
		MapLayer layer = null;

		for (int i = 0; i < this.layers.length; i++) { // 遍历图层对象集
			if (this.layers[i].layerId == layerId) { // 找到需要的图层
				layer = this.layers[i];
			}
		}
		return layer;
	}

	/** 坐标转换，融入了镜头 */
	public static void centerCamera(int x, int y) {
		// 视图左边界小于地图宽度的一半之前不移动镜头（X轴）
		if (x <= (viewWidth >> 1)) {
			// The camera stays pinned to the left edge while the target is within half a view of
			// it.
			cameraX = 0;
		}
		// 视图右边界大于地图宽度的一半之前不移动镜头（X轴）
		else if (x >= currentLayer.cols * tileWidth - (viewWidth >> 1)) {
			cameraX = currentLayer.cols * tileWidth - viewWidth;
		}
		// 否则不断移动镜头（X轴）
		else {
			// Example: a 40-column map at 24 pixels is 960 wide. x = 100 gives cameraX 0, x = 500
			// gives 500 - 120 = 380, and x = 900 is at least 840, so cameraX is 960 - 240 = 720.
			cameraX = x - (viewWidth >> 1);
		}

		// 视图上边界小于地图高度的一半之前不移动镜头（Y轴）
		if (y <= (viewHeight >> 1)) {
			cameraY = 0;
		}
		// 视图下边界大于地图高度的一半之前不移动镜头（Y轴）
		else if (y >= currentLayer.rows * tileHeight - (viewHeight >> 1)) {
			cameraY = currentLayer.rows * tileHeight - viewHeight;
		}
		// 否则不断移动镜头（Y轴）
		else {
			cameraY = y - (viewHeight >> 1);
		}
	}

	/** 像素转换成逻辑 */
	public static int toTileX(int pixelX) {
		// Integer division truncates toward zero, so pixels -23 to 23 all map to column 0.
		return pixelX / tileWidth;
	}

	/** 像素转换成逻辑 */
	public static int toTileY(int pixelY) {
		return pixelY / tileHeight;
	}

	/** 传入像素坐标，判断是否能通过 */
	public final boolean isPassableAtPixel(int x, int y) {
		// Negative pixels are rejected here because truncating division would otherwise map small
		// negatives to cell 0.
		if (x < 0 || y < 0) {
			return false;
		}
		return isPassable(toTileY(y), toTileX(x));
	}

	/** 是否可通过 */
	public final boolean isPassable(int row, int col) {
		// Bounds come from the tile layer and data from the flag layer, so both layers are
		// expected to share dimensions; anything outside counts as blocked.
		if (col >= this.getLayer(0).cols || row >= this.getLayer(0).rows
				|| col < 0 || row < 0) { // 传值判断（超宽、高、负等）
		
			return false;
		}
	
		// Only 0 blocks; every other value, including -1 and positive numbers, is passable.
		if (this.getLayer(2).passable[row][col] == 0) {
		
			return false;
		} else
			return true;
	}

	/** 设地图标记 */
	public final void setFlag(int row, int col, short value) {
		// Out-of-range cells are ignored silently.
		if (col >= this.getLayer(2).cols || row >= this.getLayer(2).rows
				|| col < 0 || row < 0) {
			return;
		}
		// The value is stored as given, without the minus-one shift applied on load, so passing 0
		// blocks the cell.
		this.getLayer(2).passable[row][col] = value;
	}

	/**
	 * 矩形碰撞
	 */
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx,
			int by, int bw, int bh) {
		// Edges are half-open: a at (0,0,10,10) and b at (10,0,10,10) only touch, since bx 10 is
		// not below aRight 10, and so they do not overlap. A rectangle with zero or negative width
		// or height never overlaps.
		boolean overlap = true;

		if (aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0) {
			overlap = false;
		} else {
			int aRight = ax + aw;
			int bRight = bx + bw;

			int aBottom = ay + ah;
			int bBottom = by + bh;

			overlap = (ax < bRight && bx < aRight)
					&& (ay < bBottom && by < aBottom);
		}

		return overlap;
	}

	/* 地图绘制 */

	// 图块缩放尺寸
	final static int tinyTileWidth = 12;
	/**
	 * Minimap cell size: half of a 24-pixel map tile, which is why the hero marker halves pixel
	 * coordinates.
	 */
	final static int tinyTileHeight = 12;

	public final void drawMinimap(Graphics g, MapLayer m) {
		// Draws the flag layer passed in as a scrolled grid inside a centred panel, then exit
		// markers and labels, the hero marker, the frame and scroll arrows. It reads
		// offsetX/offsetY as left by clampCamera, so scrollCamera or clampCamera should run before
		// it after any scroll.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// 1、绘制背景
		/* 平铺背景图片 */
		for (short i = 0; i < 8; i++) {
			// The background image is stacked 8 times down the left edge.
			g.drawImage(GameCanvas.nightImage, 0, i
					* GameCanvas.nightImage.getHeight(), 0);
		}
		// 2、可取范围
		// 2.1、绘制顶部显示地图名称
		drawPanel(g, 0, 0, GameCanvas.screenWidth,
				GameCanvas.textSize + 3 * 2, true);
		GameMenuScreen.drawText(g, GameCanvas.getStageTitle(GameCanvas.stageId),
				GameCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER,
				0xffffff);
		// 2.2、绘制底部移动提示
		drawPanel(g, 0, GameCanvas.screenHeight - (GameCanvas.textSize + 3 * 2),
				GameCanvas.screenWidth,
				GameCanvas.textSize + 3 * 2, true);
		g.drawImage(GameMenuScreen.worldMap02, 30, GameCanvas.screenHeight
				- ((GameCanvas.textSize + 3 * 2) >> 1), Graphics.VCENTER
				| Graphics.LEFT);
		GameMenuScreen.drawText(g,
				"移动地图", 30
						+ GameMenuScreen.worldMap02.getWidth()
						+ 3,
				GameCanvas.screenHeight
						- (GameCanvas.textSize + 3)
						- 1, Graphics.LEFT
						| Graphics.TOP, 0x89C897);
		GameMenuScreen.drawText(g, "#开启/关闭地图",
				125, GameCanvas.screenHeight
						- (GameCanvas.textSize + 3)
						- 1, Graphics.LEFT | Graphics.TOP, 0x89C897);
		// 2.3、绘制可视区域
	
		int maxShowCols = 16; // 可视最大宽
		// At most 16 by 20 cells are shown, which is 192 by 240 pixels; smaller maps shrink the
		// panel to fit.
		int maxShowRows = 20; // 可视最大高
		int showCols = maxShowCols; // 实际显示宽
		int showRows = maxShowRows; // 实际显示高
		if (m.cols < showCols) {
			showCols = m.cols;
		}
		if (m.rows < showRows) {
			showRows = m.rows;
		}

		
		// Example: a map with 10 columns and 30 rows gives 10 by 20 cells, a 120 by 240 panel.
		panelW = showCols * tinyTileWidth;
		panelH = showRows * tinyTileHeight;

		// Centres the panel on screen; the clip set next keeps partial cells at the scroll edges
		// inside it.
		originX = (GameCanvas.screenWidth - panelW) >> 1;
		originY = (GameCanvas.screenHeight - panelH) >> 1;

		g.setClip(originX, originY, panelW, panelH);
		// 计算需要绘制的地图块
		firstCol = offsetX / tinyTileWidth;
		// Same range and clamp method as draw, but in minimap pixels with the minimap offsets.
		lastCol = (offsetX + viewportW) / tinyTileWidth;
		firstRow = offsetY / tinyTileHeight;
		lastRow = (offsetY + viewportH) / tinyTileHeight;
		// 将上下左右边界修正
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (lastCol >= m.cols) {
			lastCol = m.cols - 1;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (lastRow >= m.rows) {
			lastRow = m.rows - 1;
		}
		row = 0;
		col = 0;
		// row and col count cells drawn on screen, while r and c index the map.
		for (int r = firstRow; r <= lastRow; r++, row++) {
			col = 0;
			for (int c = firstCol; c <= lastCol; c++, col++) {

				// 判断该格是否可通过
				if (isPassable(r, c)) {
					// Subtracting offsetX % 12 shifts the grid by the part of a cell scrolled
					// past; for example, offset 30 starts the first drawn column (2) 6 pixels left
					// of the panel.
					int cellX = originX + col * tinyTileWidth - offsetX
							% tinyTileWidth;
					int cellY = originY + row * tinyTileHeight - offsetY
							% tinyTileHeight;
					g.drawImage(GameMenuScreen.map09, cellX, cellY, 0);
				} else {
					int cellX = originX + col * tinyTileWidth - offsetX
							% tinyTileWidth;
					int cellY = originY + row * tinyTileHeight - offsetY
							% tinyTileHeight;
					// Blocked cells are filled dark, and each side or corner touching a passable
					// cell gets a 2-pixel light strip at offset 0 or 10 (12 minus 2). Neighbours
					// off the map count as blocked, so map edges get no strip.
					g.setColor(0x362e2b);
					g.fillRect(cellX, cellY, tinyTileWidth, tinyTileHeight);

					g.setColor(0xcea972);
					if (isPassable(r - 1, c)) {
						g.fillRect(cellX, cellY, tinyTileWidth, 2);
					}
					if (isPassable(r + 1, c)) {
						g.fillRect(cellX, cellY + 10, tinyTileWidth, 2);
					}
					if (isPassable(r, c - 1)) {
						g.fillRect(cellX, cellY, 2, tinyTileHeight);
					}
					if (isPassable(r, c + 1)) {
						g.fillRect(cellX + 10, cellY, 2, tinyTileHeight);
					}
					if (isPassable(r - 1, c - 1)) {
						g.fillRect(cellX, cellY, 2, 2);
					}
					if (isPassable(r - 1, c + 1)) {
						g.fillRect(cellX + 10, cellY, 2, 2);
					}
					if (isPassable(r + 1, c - 1)) {
						g.fillRect(cellX, cellY + 10, 2, 2);
					}
					if (isPassable(r + 1, c + 1)) {
						g.fillRect(cellX + 10, cellY + 10, 2, 2);
					}

				}
			}
		}

		// 绘制各出入口及其目标地图名称
		int x, y;

		// Exits come from loadSpawnTable; the rows are walked from last to first.
		if (GameCanvas.instance.exits != null) {
			for (int k = GameCanvas.instance.exits.length - 1; k >= 0; k--) {

				// Exit markers are skipped entirely for stage id 22.
				if (GameCanvas.stageId != 22) {
					x = originX + GameCanvas.instance.exits[k][3]
							* tinyTileWidth + tinyTileWidth / 2
							- offsetX;
					// A column value of -1 falls back to column 1 for x; in case -1 below, a row
					// value of -1 falls back to column 0 for y.
					if (GameCanvas.instance.exits[k][3] == -1) {
						x = originX + GameCanvas.instance.exits[k][1]
								* tinyTileWidth + tinyTileWidth / 2 - offsetX;
					}
					// Column 11 picks the marker side, and column 6 is the target stage whose
					// title is shown next to it. Labels are placed by title length times textSize,
					// halved for centring in some cases.
					switch (GameCanvas.instance.exits[k][11]) {
					case -1:
						y = originY + GameCanvas.instance.exits[k][2]
								* tinyTileHeight + 3
								- offsetY;

						if (GameCanvas.instance.exits[k][2] == -1) {
							y = originY + GameCanvas.instance.exits[k][0]
									* tinyTileHeight + 3
									- offsetY;
							g.drawImage(
									GameMenuScreen.map08,
									x
											- tinyTileWidth / 2,
									y + 10,
									0);
							drawLabel(
									g,
									x - tinyTileWidth / 2 - ((GameCanvas
											.getStageTitle(GameCanvas.instance.exits[k][6])
											.length() * GameCanvas.textSize) >> 1),
											y - (GameCanvas.textSize ),
									GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]));
						} else {
							g.drawImage(GameMenuScreen.map08,
									x - tinyTileWidth,
									y + 10,
									0);
							drawLabel(
									g,
									x - tinyTileWidth
											- ((GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]).length() * GameCanvas.textSize) >> 1),
									y - (GameCanvas.textSize),
									GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]));

						}

						break;
					case 0: 

						y = originY + GameCanvas.instance.exits[k][2]
								* tinyTileHeight + 3
								- offsetY;
						x -= tinyTileWidth;

						g.drawImage(GameMenuScreen.map07, x, y, 0);
						drawLabel(
								g,
								x
										- ((GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]).length() * GameCanvas.textSize) >> 1),
								y + GameMenuScreen.map07.getHeight(),
								GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]));
						break;
					case 1: // 右侧
						y = originY + GameCanvas.instance.exits[k][2]
								* tinyTileHeight + tinyTileHeight / 2
								- offsetY;
						x = originX + GameCanvas.instance.exits[k][3]
								* tinyTileWidth + 8
								- offsetX;
						int spacing = 5;
						x -= GameCanvas.textSize + spacing;
						ImageUtil
								.drawWithMode(g, GameMenuScreen.map07, x, y,
										0,
										ImageUtil.MIRROR_ROT90);
						drawLabel(
								g,
								x
										- 10
										- GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]).length()
										* GameCanvas.textSize,
								y - GameCanvas.textSize / 2,
								GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]));
						break;
					case 2: // 下侧
						y = originY + GameCanvas.instance.exits[k][2]
								* tinyTileHeight + tinyTileHeight * 2 / 3
								- offsetY;
						// Half the title length times textSize, used to centre the label over the
						// marker.
						int tw = (GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]).length() >> 1) * GameCanvas.textSize;
						ImageUtil.drawWithMode(g,
								GameMenuScreen.map07, x, y - 10,
								0,
								ImageUtil.FLIP_VERTICAL);

						
						drawLabel(g, x - tw, y - 18 - GameCanvas.textSize, GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]));
						break;
					case 3: // 左侧
						y = originY + GameCanvas.instance.exits[k][2]
								* tinyTileHeight + tinyTileHeight / 2
								- offsetY;
						x = originX + GameCanvas.instance.exits[k][3]
								* tinyTileWidth + 3
								- offsetX;
						spacing = 5;
						x += GameCanvas.textSize + spacing;
						ImageUtil
								.drawWithMode(g, GameMenuScreen.map07, x, y,
										0,
										ImageUtil.ROT270);
						drawLabel(
								g,
								x
										+ GameMenuScreen.map07.getWidth()
										+ 10, y
										- GameCanvas.textSize / 2,
								GameCanvas.getStageTitle(GameCanvas.instance.exits[k][6]));
						break;
					}
				}

			} // FOR END
		}

		// 绘制玩家当前的位置
		int px = originX
				+ (GameCanvas.hero.pixelX >> 1) - offsetX;
		// Hero pixel positions are halved to map 24-pixel tiles onto 12-pixel cells, then shifted
		// by the panel origin and scroll offset.
		int py = originY
				+ (GameCanvas.hero.pixelY >> 1) - offsetY;
		// Each of directions 0 to 3 rotates or mirrors the same marker image; any other value
		// draws no marker.
		switch (GameCanvas.hero.getDirection()) {
		case 0:
			ImageUtil.drawWithMode(g, GameMenuScreen.roleBiao, px - 4, py
					- 5, 0, ImageUtil.ROT90);
			break;
		case 1:
			ImageUtil.drawWithMode(g, GameMenuScreen.roleBiao, px - 4, py
					- 5, 0, ImageUtil.MIRROR);
			break;
		case 2:
			ImageUtil.drawWithMode(g, GameMenuScreen.roleBiao, px - 4, py
					- 5, 0, ImageUtil.ROT270);
			break;
		case 3:
			g.drawImage(GameMenuScreen.roleBiao, px - 5,
					py - 4, Graphics.TOP | Graphics.LEFT);
			break;
		}

		// 绘制面板
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The clip is reset first so the frame, drawn 2 pixels outside the panel, is not cut off.
		drawPanel(g, originX - 2,
				originY - 2, panelW + 4,
				panelH + 4, false);

		// 绘制可操作方向
		g.setColor(0xff0000);
		// Arrows appear only for maps larger than the panel and only toward sides with more to
		// scroll; frameCounter % 3 shifts them 0 to 2 pixels to animate.
		if (m.cols > maxShowCols) {
			if (offsetX > 0) {
				g.drawImage(GameMenuScreen.map06, originX - 6
						- (GameCanvas.frameCounter % 3),
						GameCanvas.screenHeight >> 1, Graphics.RIGHT
								| Graphics.VCENTER);
			}
			if (offsetX < m.cols * tinyTileWidth
					- panelW) {
				ImageUtil.drawWithMode(g, GameMenuScreen.map06,
						originX
								+ panelW + 6
								+ (GameCanvas.frameCounter % 3),
						GameCanvas.screenHeight >> 1, Graphics.LEFT
								| Graphics.VCENTER, ImageUtil.MIRROR);
			}
		}
		g.setColor(0xff0000);
		if (m.rows > maxShowRows) {
			if (offsetY > 0) {
				ImageUtil.drawWithMode(g, GameMenuScreen.map06,
						GameCanvas.screenWidth >> 1, originY
								- 6 - (GameCanvas.frameCounter % 3),
						Graphics.BOTTOM | Graphics.HCENTER, ImageUtil.ROT90);
			}
			if (offsetY < m.rows * tinyTileHeight
					- panelH) {
				ImageUtil.drawWithMode(g, GameMenuScreen.map06,
						GameCanvas.screenWidth >> 1,
						originY + panelH + 6
								+ (GameCanvas.frameCounter % 3),
						Graphics.TOP | Graphics.HCENTER, ImageUtil.ROT270);
			}
		}
	}

	/**
	 * 每次移动画布都需要调用此方法修正缩略地图的位置
	 */
	public final void clampCamera() {
		// Turns the scroll centre into the minimap view offset, clamped so the view never passes
		// the flag layer's edges. Example: 30 columns give a 192-pixel view; scrollX 200 gives
		// offsetX 200 - 96 = 104, and any scrollX of at least 360 - 96 = 264 pins offsetX at 360 -
		// 192 = 168.
		short maxShowCols = 16; // 可视最大宽
		short maxShowRows = 20; // 可视最大高
		short showCols = maxShowCols; // 实际显示宽
		short showRows = maxShowRows; // 实际显示高
		if (getInstance().getLayer(2).cols < showCols) {
			showCols = (short) getInstance().getLayer(2).cols;
		}
		if (getInstance().getLayer(2).rows < showRows) {
			showRows = (short) getInstance().getLayer(2).rows;
		}

		// viewportW/H are updated here and then read by scrollCamera and drawMinimap.
		viewportW = showCols * tinyTileWidth;
		viewportH = showRows * tinyTileHeight;
		// The comparisons use half the view, as in centerCamera.
		if (scrollX <= (viewportW >> 1)) {
			offsetX = 0;
		}
		// 视图右边界大于地图宽度的一半之前不移动镜头（X轴）
		else if (scrollX >= getInstance().getLayer(2).cols
				* tinyTileWidth - (viewportW >> 1)) {
			offsetX = getInstance().getLayer(2).cols * tinyTileWidth
					- viewportW;
		}
		// 否则不断移动镜头（X轴）
		else {
			offsetX = scrollX - (viewportW >> 1);
		}

		// 视图上边界小于地图高度的一半之前不移动镜头（Y轴）
		if (scrollY <= (viewportH >> 1)) {
			offsetY = 0;
		}
		// 视图下边界大于地图高度的一半之前不移动镜头（Y轴）
		else if (scrollY >= getInstance().getLayer(2).rows
				* tinyTileHeight - (viewportH >> 1)) {
			offsetY = getInstance().getLayer(2).rows * tinyTileHeight
					- viewportH;
		}
		// 否则不断移动镜头（Y轴）
		else {
			offsetY = scrollY - (viewportH >> 1);
		}
	}

	/**
	 * 在可视窗口之内可以移动，移动之后应该修正地图位置，修正函数如上
	 * 
	 * @param dx
	 *            水平移动距离
	 * @param dy
	 *            垂直移动距离
	 */
	public final void scrollCamera(int dx, int dy) {
		// Moves the minimap scroll centre and clamps it to half a view from each edge, using
		// viewportW/H from the previous clampCamera call, then recomputes the offsets. A zero
		// delta on an axis leaves that axis unclamped.
		if (dx != 0) {
			getInstance().scrollX += dx;
			// For example, with a 192-pixel view scrollX cannot go below 96.
			if (getInstance().scrollX < (viewportW >> 1)) {
				getInstance().scrollX = viewportW >> 1;
			}
			if (getInstance().scrollX > getInstance().getLayer(2).cols
					* tinyTileWidth - (viewportW >> 1)) {
				getInstance().scrollX = getInstance().getLayer(2).cols
						* tinyTileWidth - (viewportW >> 1);
			}
		}
		if (dy != 0) {
			getInstance().scrollY += dy;
			if (getInstance().scrollY < (viewportH >> 1)) {
				getInstance().scrollY = viewportH >> 1;
			}
			if (getInstance().scrollY > getInstance().getLayer(2).rows
					* tinyTileHeight - (viewportH >> 1)) {
				getInstance().scrollY = getInstance().getLayer(2).rows
						* tinyTileHeight - (viewportH >> 1);
			}
		}
	
		// Always called, so even a zero move refreshes offsetX/offsetY.
		clampCamera();
	}

	/** 载入地图出入口数据 */
	public static void loadSpawnTable(String fileName) {
		// Replaces the shared exit table on GameCanvas. The file holds row and column counts
		// followed by rows * cols shorts in row order. draw and drawMinimap read columns up to
		// index 11, so each row needs at least 12 columns.
		try {
			InputStream is = (new Object()).getClass().getResourceAsStream(fileName);
			DataInputStream in = new DataInputStream(is);
			// Counts are signed shorts read straight from the stream.
			short rows = in.readShort();
			short cols = in.readShort();
			GameCanvas.instance.exits = new short[rows][cols];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					GameCanvas.instance.exits[i][j] = in.readShort();
				}
			}
			in.close();
			// Asks for a collection after the load, as the loader code does here.
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 绘制带边框的面板，filled为true时先填充黑色底 */
	private static void drawPanel(Graphics g, int x, int y, int w, int h,
			boolean filled) {
		// When filled, the area is painted black first. The border is a 1-pixel inset rectangle,
		// and the corner image is rotated for the other three corners.
		if (filled) {
			g.setColor(0);
			g.fillRect(x, y, w, h);
			g.setColor(0xcc9933);
		}
		// This colour is set in both cases, so it is the one the border lines use.
		g.setColor(0x996633);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		// 四角装饰
		g.drawImage(GameMenuScreen.panelCorner, x, y, 0);
		// Right-hand and bottom corners are placed by subtracting the corner image size from the
		// panel edge.
		ImageUtil.drawWithMode(g, GameMenuScreen.panelCorner,
				x + w - GameMenuScreen.panelCorner.getWidth(), y, 0,
				ImageUtil.ROT90);
		ImageUtil.drawWithMode(g, GameMenuScreen.panelCorner, x,
				y + h - GameMenuScreen.panelCorner.getHeight(), 0,
				ImageUtil.ROT270);
		ImageUtil.drawWithMode(g, GameMenuScreen.panelCorner,
				x + w - GameMenuScreen.panelCorner.getWidth(),
				y + h - GameMenuScreen.panelCorner.getHeight(), 0,
				ImageUtil.ROT180);
	}

	/** 绘制带边框的文字标签 */
	private static void drawLabel(Graphics g, int x, int y, String text) {
		// Width assumes each character is textSize wide. For example, a 4-character title with
		// textSize 12 gives a 56 by 20 box.
		int w = text.length() * GameCanvas.textSize + 8;
		int h = GameCanvas.textSize + 8;
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(0xcc9933);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		g.drawImage(GameMenuScreen.panelCorner, x, y, 0);
		ImageUtil.drawWithMode(g, GameMenuScreen.panelCorner,
				x + w - GameMenuScreen.panelCorner.getWidth(), y, 0,
				ImageUtil.ROT90);
		ImageUtil.drawWithMode(g, GameMenuScreen.panelCorner, x,
				y + h - GameMenuScreen.panelCorner.getHeight(), 0,
				ImageUtil.ROT270);
		ImageUtil.drawWithMode(g, GameMenuScreen.panelCorner,
				x + w - GameMenuScreen.panelCorner.getWidth(),
				y + h - GameMenuScreen.panelCorner.getHeight(), 0,
				ImageUtil.ROT180);
		// Text starts 4 pixels in and 3 pixels down, inside the border.
		GameMenuScreen.drawText(g, text, x + 3 + 1, y + 3, 0, 0xffffff);
	}

	/** 地图类型，总纲和单图块 */
	final class MapLayer {
		// 图层编号
		byte layerId = 0;

		// 以下为编号为0的图块图层
		int rows = 0; // 行
		/**
		 * Which fields are filled depends on layerId: tile layers use rows, cols, tileIds and
		 * modes; object layers use count and objects; flag layers use rows, cols and passable;
		 * point-line layers use count and sprites.
		 */
		int cols = 0; // 列
		int tileIds[][] = null; // 图块编号
		int modes[][] = null; // 图块翻转方式

		/**
		 * Shared by object layers (object count) and point-line layers (entry count).
		 */
		int count; // 物件总数
		MapObject objects[]; // 物件图层
		

		// 以下为编号为2的标记图层
		int[][] passable = null; // 标记图层

		/**
		 * Each row is [point count, line count, then four values per line], as built by
		 * readSpriteLayer.
		 */
		int[][] sprites = null; // 点线图层（点、线信息）
	}

	/** 地图物件图层 */
	final class MapObject {
		// kind==0 为图片，否则为动画
		int kind = 0; // 物件种类
		/**
		 * Uses the same 0 to 3 codes as tile modes.
		 */
		int mode = 0; // 翻转方式

		// 以下为kind==0的图片物件
		int id = 0; // 物件编号
		Image image; // 图片对象
		/**
		 * x and y are the bottom-left corner in map pixels; drawObject subtracts the camera
		 * position.
		 */
		int x = 0; // 显示横坐标
		int y = 0; // 显示纵坐标
	}

}
