/*
 * Runs one scripted map object whose behaviour is chosen by the first value of its script array.
 * The kinds include a platform that carries the hero along waypoints, objects that animate between
 * two states, a block that cycles between rows, a container that grants an item, a walker that
 * patrols two points, and looping animations. startScript copies the script, loads shared static
 * images or sheets on first use, places the sprite on the tile grid and restores its mode from
 * persistent bits through getThingState. After that, updateState runs tick logic, paintOverlay
 * draws, handleEvent reacts to interaction and isIdle reports rest. Paint methods advance
 * animations and raise isFrameDone, which the update methods poll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptedSprite
        extends Sprite {
    /**
     * Loaded once by the first kind-0 sprite and shared by all instances; paintFutai draws
     * futaiImage2 as the base and futaiImage1 above it, raised by platformLift pixels.
     */
    private static Image futaiImage1;
    private static Image futaiImage2;
    /**
     * Upper bound, in pixels, on one tick's move toward the kind-101 patrol target; a longer
     * remaining distance is clamped to this value.
     */
    private byte maxStep = 4;
    /**
     * Two pixel targets for kind 101, indexed [point][0 for x, 1 for y]. Point 0 is the spawn
     * position; point 1 comes from script values 3 (row) and 4 (column).
     */
    private int[][] patrolPoints = new int[2][2];
    /**
     * Static, loaded once by the first kind-5 sprite; paintBox draws boxImage in mode 0 and
     * box1Image in mode 1.
     */
    private static Image boxImage;
    private static Image box1Image;
    /**
     * Kind-6 images: weaponImage is used when script value 4 is nonzero, otherwise weapon2Image or
     * weapon3Image for script value 5 equal to 5000 or 5001. Unlike the other statics, these are
     * reloaded on every kind-6 startScript.
     */
    private static Image weaponImage;
    private static Image weapon2Image;
    private static Image weapon3Image;
    /**
     * Kind-8 animation: lazhuAnim holds the layer and timing tables and lazhuFrames the images
     * those tables index; both are loaded together the first time.
     */
    private static Image[] lazhuFrames = null;
    private static CartoonSheet lazhuAnim = null;
    /**
     * Sheets for kinds 1 and 7, loaded on first use and shared by every instance of that kind.
     */
    private static CartoonSheet doorAnim = null;
    private static CartoonSheet jiguanAnim = null;
    private static Image[] frameSet1 = null;
    private static CartoonSheet anim1 = null;
    private static Image[] frameSet2 = null;
    private static CartoonSheet anim2 = null;
    private static Image[] frameSet3 = null;
    private static CartoonSheet anim3 = null;
    private static Image[] frameSet4 = null;
    private static CartoonSheet anim4 = null;
    private static Image[] frameSet5 = null;
    private static CartoonSheet anim5 = null;
    private static Image[] frameSet6 = null;
    private static CartoonSheet anim6 = null;
    private static Image[] frameSet7 = null;
    private static CartoonSheet anim7 = null;
    private static Image[] frameSet8 = null;
    private static CartoonSheet anim8 = null;
    /**
     * Sheet for kind 218, shared and loaded on first use.
     */
    private static CartoonSheet cunpanAnim = null;
    private static Image[] frameSet9 = null;
    private static CartoonSheet anim9 = null;
    private static Image[] frameSet10 = null;
    private static CartoonSheet anim10 = null;
    private static Image[] frameSet11 = null;
    private static CartoonSheet anim11 = null;
    /**
     * Sheet for kind 101, shared and loaded on first use.
     */
    private static CartoonSheet huanggouAnim = null;
    private static Image[] frameSet12 = null;
    private static CartoonSheet anim12 = null;
    private static Image[] frameSet13 = null;
    private static CartoonSheet anim13 = null;
    /**
     * Private copy of the script passed to startScript. Index 0 is the kind, and the meaning of
     * later entries depends on the kind; kind 0 reads its tail as (row, column) waypoint pairs.
     */
    public short[] scriptData;
    /**
     * Kind-4 cycle of row codes, walked by offsetX. Code 0 is the base row from script value 2, 1
     * is one row below it and 2 one row above, so the block visits base, below, base, above and
     * then repeats.
     */
    private byte[] pathDirs = null;
    /**
     * Index into patrolPoints that kind 101 currently walks toward; it starts at 0, the spawn
     * point.
     */
    private byte patrolIndex = 0;

    /**
     * Initialises the sprite from a script whose first value selects the kind. Each kind loads its
     * shared resources only while the static is still null and places itself on the grid. It then
     * turns the persisted state from getThingState into a mode and animation frame, so an object
     * keeps its open, moved or used state when the sprite is created again. Script values are read
     * by index with no length check; see the catch below.
     */
    public final void startScript(short[] args) {
        try {
            // Copying keeps later changes to the caller's array from reaching scriptData.
            this.scriptData = new short[args.length];
            System.arraycopy(args, 0, this.scriptData, 0, this.scriptData.length);
            this.stateId = this.scriptData[0];
            // isPresent gates paintOverlay; mode is reset so that kinds which set no mode start at
            // 0.
            this.isPresent = true;
            this.mode = 0;
            switch (this.stateId) {
                // Kind 0 layout: value 1 is the persistence id, then (row, column) pairs from
                // index 2, and offsetX holds the index of the next target pair. Example with 8
                // values: pairs sit at 2, 4 and 6. With state 0 the sprite sits on pair 2 and
                // heads to pair 4; with state 1 it sits on pair 6 and offsetX is 8 - 4 = 4, the
                // first target of the return trip.
                case 0: {
                    if (futaiImage1 == null) {
                        futaiImage1 = Image.createImage("/futai1.png");
                        futaiImage2 = Image.createImage("/futai2.png");
                    }
                    this.frameCounterB = this.scriptData[1];
                    this.mode = 0;
                    // Persisted 0 means the platform last rested at its first waypoint; any other
                    // value means its last.
                    if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                        this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                        this.offsetX = 4;
                    } else {
                        this.placeAtCell(this.scriptData[this.scriptData.length - 2], this.scriptData[this.scriptData.length - 1]);
                        this.offsetX = (short)(this.scriptData.length - 4);
                    }
                    // The occupied cell gets flag 0. updateFutai restores 1 on each cell it leaves
                    // and writes 0 on the new one, so the cell under the platform keeps flag 0 as
                    // it moves.
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                    break;
                }
                // Kind 1: values 2 and 3 give the cell, and values 4 and 5 a pixel offset added
                // after placement. Persisted 0 shows frame 0 in mode 0 and flags the cell 0.
                // Otherwise the sprite starts on frame 3 in mode 3, the state updateDoor reaches
                // when the opening animation ends.
                case 1: {
                    if (doorAnim == null) {
                        doorAnim = CartoonSheet.loadSheet("/ani/door.ani");
                    }
                    // A pauseTimer of 0 is what isIdle checks for this kind.
                    this.pauseTimer = 0;
                    this.frameCounterB = this.scriptData[1];
                    this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                    this.pixelX+=this.scriptData[4];
                    this.pixelY+=this.scriptData[5];
                    if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                        this.setFrame((short)0);
                        this.mode = 0;
                        TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                        break;
                    }
                    this.mode = 3;
                    this.setFrame((short)3);
                    break;
                }
                // Kind 218: value 1 is the row and value 2 the column. The anchor sits one tile
                // right of and one tile above the cell's top-left corner. paintCunpan adds two
                // tile heights, so the sprite draws on the cell's bottom edge, at the boundary
                // between columns value 2 and value 2 + 1.
                case 218: {
                    if (cunpanAnim == null) {
                        cunpanAnim = CartoonSheet.loadSheet("/ani/cunpan.ani");
                    }
                    this.tileCol = this.scriptData[2];
                    this.tileRow = this.scriptData[1];
                    this.pixelX = TileMap.tileWidth * this.tileCol + TileMap.tileWidth;
                    this.pixelY = TileMap.tileHeight * this.tileRow - TileMap.tileHeight;
                    // Frame 1 while the hero stands on that row in either of the two columns
                    // starting at value 2, frame 0 otherwise; updateState repeats this test every
                    // tick.
                    if (this.scriptData[1] == GameCanvas.hero.tileRow && this.scriptData[2] <= GameCanvas.hero.tileCol && GameCanvas.hero.tileCol <= this.scriptData[2] + 1) {
                        this.setFrame((short)1);
                        break;
                    }
                    this.setFrame((short)0);
                    break;
                }
                // Kind 2 takes its mode straight from the 1-bit persisted state, so it starts in
                // mode 0 or 1.
                case 2: {
                    this.frameCounterB = this.scriptData[1];
                    this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                    this.mode = (byte)ScriptedSprite.getThingState(this.stateId, this.frameCounterB);
                    break;
                }
                // The kind-3 sheet is kept in TileMap.animSet, so it is shared with any other
                // reader of that static and is loaded only if that static is still null.
                case 3: {
                    if (TileMap.animSet == null) {
                        TileMap.animSet = CartoonSheet.loadSheet("/ani/huojia.ani");
                    }
                    this.frameCounterB = this.scriptData[1];
                    this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                    this.pixelX+=this.scriptData[4];
                    this.pixelY+=this.scriptData[5];
                    // Persisted 0 shows frame 1 in mode 0 and flags two horizontally adjacent
                    // cells 0. Persisted 1 shows frame 0 in mode 1 and leaves those flags as they
                    // are.
                    if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                        this.setFrame((short)1);
                        this.mode = 0;
                        TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                        TileMap.getInstance().setFlag(this.tileRow, this.tileCol + 1, (short)0);
                        break;
                    }
                    this.mode = 1;
                    this.setFrame((short)0);
                    break;
                }
                // Kind 4: mode briefly holds the 2-bit persisted row code to pick the start row
                // and the matching pathDirs index. Code 0 is index 0 on the base row, code 1 is
                // index 1 one row below, and any other code is index 3 one row above. mode is then
                // reset to 0, so the block starts at rest.
                case 4: {
                    this.pathDirs = new byte[]{0, 1, 0, 2};
                    this.frameCounterB = this.scriptData[1];
                    this.mode = (byte)ScriptedSprite.getThingState(this.stateId, this.frameCounterB);
                    if (this.mode == 0) {
                        this.offsetX = 0;
                        this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                    } else if (this.mode == 1) {
                        this.offsetX = 1;
                        this.placeAtCell(this.scriptData[2] + 1, this.scriptData[3]);
                    } else {
                        this.offsetX = 3;
                        this.placeAtCell(this.scriptData[2] - 1, this.scriptData[3]);
                    }
                    this.mode = 0;
                    this.idleTimer = 0;
                    // Flag 1 goes on the three stacked cells from the block's top cell down;
                    // updateBlock moves this column of flags along with the block.
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)1);
                    TileMap.getInstance().setFlag(this.tileRow + 1, this.tileCol, (short)1);
                    TileMap.getInstance().setFlag(this.tileRow + 2, this.tileCol, (short)1);
                    break;
                }
                // Kind 5: value 4 is the item id that handleEvent hands out. mode is the 1-bit
                // persisted state: 0 draws boxImage and 1 draws box1Image.
                case 5: {
                    if (boxImage == null) {
                        boxImage = ImageLoader.loadImage("/box_1.mpng");
                        box1Image = ImageLoader.loadImage("/box1_1.mpng");
                    }
                    this.frameCounterB = this.scriptData[1];
                    this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                    this.mode = (byte)ScriptedSprite.getThingState(this.stateId, this.frameCounterB);
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                    break;
                }
                case 6: {
                    // Only the image the script asks for is loaded; when value 4 is 0 and value 5
                    // is neither 5000 nor 5001, nothing is loaded.
                    if (this.scriptData[4] == 0) {
                        switch (this.scriptData[5]) {
                            case 5000: {
                                weapon2Image = ImageLoader.loadImage("/w_2_1.mpng");
                                break;
                            }
                            case 5001: {
                                weapon3Image = ImageLoader.loadImage("/w_3_1.mpng");
                                break;
                            }
                        }
                    } else {
                        weaponImage = ImageLoader.loadImage("/w_1_1.mpng");
                    }
                    this.frameCounterB = this.scriptData[1];
                    this.placeAtCell(this.scriptData[2], this.scriptData[3]);
                    // Kind 6 stores 2 bits, so mode can be 0 to 3 here; paintWeapon draws in mode
                    // 1, and in mode 3 only when value 6 is 1.
                    this.mode = (byte)ScriptedSprite.getThingState(this.stateId, this.frameCounterB);
                    break;
                }
                // Kind 7 reads the row from value 2 and the column from value 3 and anchors at the
                // cell centre. With 24-pixel tiles, row 2 and column 3 give (84, 60).
                case 7: {
                    if (jiguanAnim == null) {
                        jiguanAnim = CartoonSheet.loadSheet("/ani/jiguanbashou.ani");
                    }
                    this.frameCounterB = this.scriptData[1];
                    this.tileCol = this.scriptData[3];
                    this.tileRow = this.scriptData[2];
                    this.pixelX = TileMap.tileWidth * this.tileCol + (TileMap.tileWidth >> 1);
                    this.pixelY = TileMap.tileHeight * this.tileRow + (TileMap.tileHeight >> 1);
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                    // Persisted 0 starts at rest on frame 0 in mode 0, and 1 starts on frame 3 in
                    // mode 3; these are the two modes that handleEvent accepts as starting points.
                    if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                        this.setFrame((short)0);
                        this.mode = 0;
                        break;
                    }
                    this.setFrame((short)3);
                    this.mode = 3;
                    break;
                }
                // Kind 8 anchors at the bottom centre of the cell, and paintCandle adds values 4
                // and 5 as a drawing offset; mode is the 1-bit persisted state.
                case 8: {
                    if (lazhuAnim == null) {
                        lazhuAnim = CartoonSheet.load("/lazhu.ct");
                        lazhuFrames = CartoonSheet.loadImages(lazhuAnim, "/lazhu.pkg", "lazhu");
                    }
                    this.frameCounterB = this.scriptData[1];
                    this.placeCentered(this.scriptData[2], this.scriptData[3]);
                    this.mode = (byte)ScriptedSprite.getThingState(this.stateId, this.frameCounterB);
                    break;
                }
                // Kind 101: values 1 and 2 give the spawn row and column, 3 and 4 the second
                // patrol cell, and 5 the facing. Point 1 uses the same bottom-centre formula as
                // placeCentered, so both points compare directly with pixelX and pixelY. subState
                // 2 makes the walker head for point 0, where it already stands, so its first
                // update switches straight to a pause.
                case 101: {
                    if (huanggouAnim == null) {
                        huanggouAnim = CartoonSheet.loadSheet("/ani/huanggou.ani");
                    }
                    this.selectStateFrames();
                    this.placeCentered(this.scriptData[1], this.scriptData[2]);
                    this.patrolPoints[0][0] = this.pixelX;
                    this.patrolPoints[0][1] = this.pixelY;
                    this.patrolPoints[1][0] = TileMap.tileWidth * this.scriptData[4] + (TileMap.tileWidth >> 1);
                    this.patrolPoints[1][1] = TileMap.tileHeight * this.scriptData[3] + TileMap.tileHeight;
                    this.subState = 2;
                    this.setMode((byte)1);
                    this.setDirection((byte)this.scriptData[5]);
                    break;
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws the sprite for its kind once the isPresent check passes; kinds with no case here draw
     * nothing. Several painters also advance the animation, and paintFutai repositions the hero,
     * so calling this more than once per frame changes game state too.
     */
    public final void paintOverlay(Graphics graphics) {
        if (!this.isPresent) {
            return;
        }
        switch (this.stateId) {
            case 0: {
                this.paintFutai(graphics);
                break;
            }
            case 1: {
                this.paintDoor(graphics);
                break;
            }
            case 2: {
                this.paintBlinkTile(graphics);
                break;
            }
            case 3: {
                this.paintShelf(graphics);
                break;
            }
            case 4: {
                this.paintBlock(graphics);
                break;
            }
            case 5: {
                this.paintBox(graphics);
                break;
            }
            case 6: {
                this.paintWeapon(graphics);
                break;
            }
            case 7: {
                this.paintLever(graphics);
                break;
            }
            case 200: {
                this.paintPlaceholderImage(graphics);
                break;
            }
            case 217: {
                this.paintFlippableEffect(this, graphics);
                break;
            }
            case 218: {
                this.paintCunpan(this, graphics);
                break;
            }
            case 219: 
            case 221: {
                this.paintFlippableEffectAlt(this, graphics);
                break;
            }
            case 220: {
                this.paintFlippableEffectRaised(this, graphics);
                break;
            }
            case 201: {
                this.paintEffectResetting(graphics);
                break;
            }
            case 202: 
            case 203: 
            case 204: 
            case 205: 
            case 206: 
            case 207: 
            case 208: 
            case 209: 
            case 210: 
            case 211: 
            case 212: 
            case 213: {
                this.paintEffect(graphics);
                break;
            }
            case 8: {
                this.paintCandle(graphics);
                break;
            }
            case 214: {
                this.paintEffectAtPosition(graphics);
                break;
            }
            case 215: {
                this.paintEffectShifted(graphics);
                break;
            }
            case 101: {
                this.paintHuanggou(graphics);
            }
        }
    }

    /**
     * Per-tick logic. Kinds 3, 5 and 6 have no branch here and change only through handleEvent.
     * Kinds 1 and 7 finish their transitions only after the paint loop has raised isFrameDone, so
     * this relies on paintOverlay running between calls.
     */
    public final void updateState() {
        switch (this.stateId) {
            case 0: {
                this.updateFutai();
                break;
            }
            case 1: {
                this.updateDoor();
                break;
            }
            case 2: {
                this.updateBlinkTile();
                break;
            }
            case 4: {
                this.updateBlock();
                break;
            }
            case 7: {
                this.updateLever();
                break;
            }
            case 8: {
                this.updateCandle();
                break;
            }
            case 218: {
                // Same hero-position test as at setup; setFrame runs only when the shown frame has
                // to change.
                if (this.scriptData[1] == GameCanvas.hero.tileRow && this.scriptData[2] <= GameCanvas.hero.tileCol && GameCanvas.hero.tileCol <= this.scriptData[2] + 1) {
                    if (this.frameIndex != 1) {
                        this.setFrame((short)1);
                    }
                    break;
                }
                if (this.frameIndex != 0) {
                    this.setFrame((short)0);
                }
                break;
            }
            case 101: {
                this.updateHuanggou();
            }
        }
    }

    /**
     * True when the sprite is at rest for its kind: kinds 0, 4 and 7 in mode 0, and kind 8 in mode
     * 0 or 1. Kind 6 is at rest in mode 1, or in mode 3 when script value 6 is 1, the same cases
     * paintWeapon draws; kind 1 is at rest when pauseTimer is 0. Every other kind and mode returns
     * false.
     */
    public final boolean isIdle() {
        switch (this.stateId) {
            case 0: {
                if (this.mode == 0) {
                    return true;
                }
                break;
            }
            case 8: {
                if (this.mode <= 1) {
                    return true;
                }
                break;
            }
            case 4: {
                if (this.mode == 0) {
                    return true;
                }
                break;
            }
            case 6: {
                if (this.mode == 1) {
                    return true;
                }
                if (this.mode != 3 || this.scriptData[6] != 1) break;
                return true;
            }
            case 7: {
                if (this.mode == 0) {
                    return true;
                }
                break;
            }
            case 1: {
                if (this.pauseTimer != 0) break;
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to an interaction. For kinds 1, 2, 4, 7, 8 and 9 the result is s == 1. Kind 0 always
     * returns false, while kinds 3, 5 and 6 and any unlisted kind return true; s2 matters only for
     * kind 6. idleTimer is cleared first, which restarts the kind-2 blink timing.
     */
    public final boolean handleEvent(short s, short s2) {
        this.idleTimer = 0;
        switch (this.stateId) {
            case 0: {
                // Kind 0 only sets mode 1; updateFutai then carries the platform to its other end.
                this.mode = 1;
                return false;
            }
            case 1: {
                // Persisted 0 starts the opening animation (frame 1, mode 1), and persisted 1
                // starts the closing one (frame 2, mode 2); updateDoor writes the new bit when the
                // animation completes.
                if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                    this.setFrame((short)1);
                    this.mode = 1;
                }
                if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 1L) {
                    this.setFrame((short)2);
                    this.mode = 2;
                }
                if (s != 1) return false;
                return true;
            }
            case 2: {
                // Selects the timed transition that updateBlinkTile runs: mode 2 stores 1 after
                // the delay, and mode 3 stores 0.
                if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                    this.mode = 2;
                } else {
                    this.mode = 3;
                }
                if (s != 1) return false;
                return true;
            }
            case 3: {
                // Kind 3 persists 1 at once and switches to frame 0 in mode 1, the look
                // startScript restores for a persisted 1; the cell flags written at setup are not
                // cleared here.
                this.mode = 1;
                ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                this.setFrame((short)0);
                return true;
            }
            case 4: {
                // Mode 1 makes updateBlock slide to the row of the next pathDirs entry.
                this.mode = 1;
                if (s != 1) return false;
                return true;
            }
            case 5: {
                // Kind 5 persists the opened state and adds one unit of the item whose id is
                // script value 4; a repeated call adds another unit.
                this.mode = 1;
                ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                DataTables.getInstance().addItem(this.scriptData[4], (short)1);
                return true;
            }
            case 6: {
                // s2 picks the new 2-bit state: 0 gives 1, 1 gives 2, and 2 gives 3. Other values
                // leave mode and state unchanged, yet the method still returns true.
                switch (s2) {
                    case 0: {
                        this.mode = 1;
                        ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                        break;
                    }
                    case 1: {
                        this.mode = 2;
                        ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 2);
                        break;
                    }
                    case 2: {
                        this.mode = 3;
                        ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 3);
                        break;
                    }
                }
                return true;
            }
            case 7: {
                // Only the resting modes react: 0 starts the forward animation and 3 the backward
                // one. While an animation is running (modes 1 and 2) the event changes nothing.
                switch (this.mode) {
                    case 0: {
                        this.setFrame((short)1);
                        this.mode = 1;
                        break;
                    }
                    case 3: {
                        this.setFrame((short)2);
                        this.mode = 2;
                        break;
                    }
                }
                if (s != 1) return false;
                return true;
            }
            case 8: {
                // Mode 2 makes updateCandle flip the persisted state on the next tick.
                this.mode = 2;
                if (s != 1) return false;
                return true;
            }
            case 9: {
                // Kind 9 enters mode 3 only while its bit is 0.
                if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                    this.mode = 3;
                }
                if (s != 1) return false;
                return true;
            }
        }
        return true;
    }

    /**
     * Reads an object's persisted state through getThingBits. Kinds 4 and 6 use a 2-bit field
     * (values 0 to 3), the other listed kinds a 1-bit field, and any unlisted kind reads nothing
     * and gets 0. Callers pass frameCounterB as the id, which startScript fills from script value
     * 1.
     */
    public static long getThingState(int type, int id) {
        switch (type) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                return GameCanvas.instance.getThingBits(type, id, 1);
            }
            case 4: 
            case 6: {
                return GameCanvas.instance.getThingBits(type, id, 2);
            }
        }
        return 0L;
    }

    /**
     * Writes with the same field widths as getThingState, so each value must fit: kind 4 writes
     * row codes 0 to 2 and kind 6 writes 1 to 3. Unlisted kinds are ignored.
     */
    public static void setThingState(int type, int id, int value) {
        switch (type) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 5: 
            case 7: 
            case 8: 
            case 9: {
                GameCanvas.instance.setThingBits(type, id, value, 1);
                break;
            }
            case 4: 
            case 6: {
                GameCanvas.instance.setThingBits(type, id, value, 2);
                break;
            }
        }
    }

    /**
     * Anchors at the horizontal centre and bottom edge of the cell, taking the row first and the
     * column second. With 24-pixel tiles, row 2 and column 3 give (84, 72).
     */
    private void placeCentered(int row, int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = TileMap.tileWidth * this.tileCol + (TileMap.tileWidth >> 1);
        this.pixelY = TileMap.tileHeight * this.tileRow + TileMap.tileHeight;
    }

    /**
     * Anchors at the cell's top-left corner, with the same row-then-column order as placeCentered.
     */
    private void placeAtCell(int row, int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = TileMap.tileWidth * this.tileCol;
        this.pixelY = TileMap.tileHeight * this.tileRow;
    }

    /**
     * Draws the platform and, as a side effect, seats the hero on it. While the hero's position
     * overlaps the 24 by 24 area at the platform, the top image is raised 27 pixels; otherwise it
     * is raised 34.
     */
    private void paintFutai(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (ImageUtil.overlaps(GameCanvas.hero.pixelX, GameCanvas.hero.pixelY, this.pixelX, this.pixelY, 24, 24)) {
            // platformLift doubles as the seated marker, so the hero is moved to 12 right and 17
            // down of the anchor once per overlap rather than every frame.
            if (this.platformLift != 27) {
                this.platformLift = 27;
                GameCanvas.hero.pixelY = this.pixelY + 17;
                GameCanvas.hero.pixelX = this.pixelX + 12;
            }
        } else {
            this.platformLift = 34;
        }
        // The base image lands at the anchor's screen x, 32 pixels down; the top image sits 2
        // pixels further left and platformLift pixels higher.
        int x = this.pixelX - TileMap.cameraX - 2;
        int y = this.pixelY - TileMap.cameraY + 34 - 2;
        graphics.drawImage(futaiImage2, x + 2, y, 0);
        graphics.drawImage(futaiImage1, x, y - this.platformLift, 0);
    }

    /**
     * Moves the platform between waypoints with the hero aboard. Mode 0 is at rest. Mode 1 steps 8
     * pixels per tick, closing the horizontal gap before the vertical one; it goes forward through
     * the pairs when the persisted bit is 0 and backward otherwise. Mode 2 waits for the hero to
     * step off. Positions are compared for equality, so every gap must be a multiple of 8 pixels
     * for a target to be reached.
     */
    private void updateFutai() {
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                // Forward trip. The cell flag goes back to 1 before the move and 0 is written on
                // the cell reached, so the flag follows the platform.
                if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                    int startX = this.pixelX;
                    int startY = this.pixelY;
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)1);
                    // The target is the pair at offsetX (row at offsetX, column at offsetX + 1),
                    // converted to the pair's top-left pixel as placeAtCell does.
                    int targetX = this.scriptData[this.offsetX + 1] * TileMap.tileWidth;
                    int targetY = this.scriptData[this.offsetX] * TileMap.tileHeight;
                    if (this.pixelX < targetX) {
                        this.pixelX+=8;
                    } else if (this.pixelX > targetX) {
                        this.pixelX=this.pixelX-8;
                    } else if (this.pixelY < targetY) {
                        this.pixelY+=8;
                    } else if (this.pixelY > targetY) {
                        this.pixelY=this.pixelY-8;
                    }
                    this.updateTileFromPixels();
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                    // The hero gets the platform's exact displacement for this tick, then faces
                    // along the remaining gap. When both axes still differ, the vertical test runs
                    // last and wins. Codes 0, 1, 2 and 3 mean up, right, down and left, as in
                    // nudgeFree.
                    GameCanvas.hero.pixelX+=this.pixelX - startX;
                    GameCanvas.hero.pixelY+=this.pixelY - startY;
                    GameCanvas.hero.updateTileFromPixels();
                    if (startX - targetX > 0) {
                        GameCanvas.hero.setDirection((byte)3);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    if (startX - targetX < 0) {
                        GameCanvas.hero.setDirection((byte)1);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    if (startY - targetY > 0) {
                        GameCanvas.hero.setDirection((byte)0);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    if (startY - targetY < 0) {
                        GameCanvas.hero.setDirection((byte)2);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    // The camera target follows the hero on every tick of the ride.
                    GameCanvas.instance.targetX = GameCanvas.hero.pixelX;
                    GameCanvas.instance.targetY = GameCanvas.hero.pixelY;
                    GameCanvas.instance.applyCamera();
                    // On arrival the next pair becomes the target. Past the last pair the trip
                    // ends with persisted 1, and offsetX goes back to length - 4, the first target
                    // of the return trip. With 8 values, the targets are 4 and 6; then offsetX 8
                    // ends the trip and is reset to 4.
                    if (this.pixelX == targetX && this.pixelY == targetY) {
                        this.offsetX+=2;
                        if (this.offsetX >= this.scriptData.length) {
                            this.mode = 2;
                            ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                            this.offsetX = (short)(this.scriptData.length - 4);
                        }
                    }
                } else {
                    // Return trip: the same stepping, with offsetX walking downward.
                    int startX = this.pixelX;
                    int startY = this.pixelY;
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)1);
                    int targetX = this.scriptData[this.offsetX + 1] * TileMap.tileWidth;
                    int targetY = this.scriptData[this.offsetX] * TileMap.tileHeight;
                    if (this.pixelX < targetX) {
                        this.pixelX+=8;
                    } else if (this.pixelX > targetX) {
                        this.pixelX=this.pixelX-8;
                    } else if (this.pixelY < targetY) {
                        this.pixelY+=8;
                    } else if (this.pixelY > targetY) {
                        this.pixelY=this.pixelY-8;
                    }
                    this.updateTileFromPixels();
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                    GameCanvas.hero.pixelX+=this.pixelX - startX;
                    GameCanvas.hero.pixelY+=this.pixelY - startY;
                    GameCanvas.hero.updateTileFromPixels();
                    if (startX - targetX > 0) {
                        GameCanvas.hero.setDirection((byte)3);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    if (startX - targetX < 0) {
                        GameCanvas.hero.setDirection((byte)1);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    if (startY - targetY > 0) {
                        GameCanvas.hero.setDirection((byte)0);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    if (startY - targetY < 0) {
                        GameCanvas.hero.setDirection((byte)2);
                        GameCanvas.hero.selectAnimationFrame();
                    }
                    GameCanvas.instance.targetX = GameCanvas.hero.pixelX;
                    GameCanvas.instance.targetY = GameCanvas.hero.pixelY;
                    GameCanvas.instance.applyCamera();
                    // Going back, offsetX drops by 2. Below 2 the platform is at the first pair,
                    // so the trip ends with persisted 0 and offsetX 4 for the next forward trip.
                    // With 8 values starting at 4, the targets are 4 and 2, and then 0 ends the
                    // trip.
                    if (this.pixelX == targetX && this.pixelY == targetY) {
                        this.offsetX-=2;
                        if (this.offsetX < 2) {
                            this.mode = 2;
                            ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 0);
                            this.offsetX = 4;
                        }
                    }
                }
                break;
            }
            case 2: {
                // The platform stays in mode 2, and so not idle, until the hero no longer overlaps
                // its area.
                if (ImageUtil.overlaps(GameCanvas.hero.pixelX, GameCanvas.hero.pixelY, this.pixelX, this.pixelY, 24, 24)) break;
                this.mode = 0;
            }
        }
    }

    /**
     * Draws the current door layer anchored at the cell's bottom centre, then advances the
     * animation unless the game is paused. A layer stays for layerFlags + 1 unpaused calls; a
     * value of 2 shows it 3 times. After the frame's last layer the animation wraps to 0, and
     * isFrameDone stays true until the next unpaused call clears it.
     */
    private void paintDoor(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX + (TileMap.tileWidth >> 1);
        int y = this.pixelY - TileMap.cameraY + TileMap.tileHeight;
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, doorAnim.images, doorAnim, doorAnim.layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= doorAnim.layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < doorAnim.layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    /**
     * Completes a door transition once paintDoor reports the animation finished. Opening (mode 1)
     * ends on frame 3 in mode 3 with bit 1 and cell flag 1. Closing (mode 2) ends on frame 0 in
     * mode 0 with bit 0 and flag 0, the same pairs startScript restores.
     */
    private void updateDoor() {
        // pauseTimer counts down to 0, the value at which isIdle reports the door idle.
        if (this.pauseTimer > 0) {
            --this.pauseTimer;
        }
        switch (this.mode) {
            case 1: {
                if (this.isFrameDone) {
                    this.mode = 3;
                    this.setFrame((short)3);
                    ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)1);
                }
                return;
            }
            case 2: {
                if (this.isFrameDone) {
                    this.mode = 0;
                    this.setFrame((short)0);
                    ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 0);
                    TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                }
                return;
            }
        }
    }

    /**
     * Kind-101 painter: a shadow image centred on the anchor (anchor 3 is centre on both axes in
     * MIDP Graphics), then the sheet layer, mirrored when facing 1. It uses the same timing loop
     * as paintDoor.
     */
    private void paintHuanggou(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX;
        int y = this.pixelY - TileMap.cameraY;
        this.isFlipped = false;
        if (this.direction == 1) {
            this.isFlipped = true;
        }
        graphics.drawImage(GameMenuScreen.roleYinYing, x, y, 3);
        CartoonSheet.drawPartFlipped(graphics, huanggouAnim.images, huanggouAnim, huanggouAnim.layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= huanggouAnim.layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < huanggouAnim.layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    /**
     * The block is a solid 24 by 72 rectangle in colour 255, pure blue in 0xRRGGBB, drawn from its
     * top-left anchor.
     */
    private void paintBlock(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(255);
        graphics.fillRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 24, 72);
    }

    /**
     * Slides the block one row per activation. Mode 1 targets the row of the next pathDirs entry
     * and moves 6 pixels per tick. On arrival the three flags move to the new cells, offsetX
     * advances, the row code is persisted and mode returns to 0. Example: offsetX 0 gives next
     * index 1 and code 1, a target one row below the base. The tile height must be a multiple of 6
     * for the equality test to be met.
     */
    private void updateBlock() {
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                // Wraps from index 3 back to 0, so the cycle repeats.
                short nextIndex = (short)((this.offsetX + 1) % this.pathDirs.length);
                int targetY = this.scriptData[2] * TileMap.tileHeight;
                switch (this.pathDirs[nextIndex]) {
                    case 1: {
                        targetY = (this.scriptData[2] + 1) * TileMap.tileHeight;
                        break;
                    }
                    case 2: {
                        targetY = (this.scriptData[2] - 1) * TileMap.tileHeight;
                    }
                }
                if (this.pixelY > targetY) {
                    this.pixelY=this.pixelY-6;
                    return;
                }
                if (this.pixelY < targetY) {
                    this.pixelY+=6;
                    return;
                }
                // Clearing the old three flags before updateTileFromPixels and setting the new
                // ones after it keeps the flags on the cells the block now covers.
                TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)0);
                TileMap.getInstance().setFlag(this.tileRow + 1, this.tileCol, (short)0);
                TileMap.getInstance().setFlag(this.tileRow + 2, this.tileCol, (short)0);
                this.updateTileFromPixels();
                TileMap.getInstance().setFlag(this.tileRow, this.tileCol, (short)1);
                TileMap.getInstance().setFlag(this.tileRow + 1, this.tileCol, (short)1);
                TileMap.getInstance().setFlag(this.tileRow + 2, this.tileCol, (short)1);
                this.offsetX = nextIndex;
                ScriptedSprite.setThingState(this.stateId, this.frameCounterB, this.pathDirs[this.offsetX]);
                this.mode = 0;
            }
        }
    }

    /**
     * Draws and animates the kind-3 sheet only in modes 0 and 1, using the paintDoor loop with the
     * sheet held in TileMap.animSet.
     */
    private void paintShelf(Graphics graphics) {
        switch (this.mode) {
            case 0: 
            case 1: {
                int x = this.pixelX - TileMap.cameraX + (TileMap.tileWidth >> 1);
                int y = this.pixelY - TileMap.cameraY + TileMap.tileHeight;
                this.isFlipped = false;
                this.isLocked = false;
                CartoonSheet.drawPartFlipped(graphics, TileMap.animSet.images, TileMap.animSet, TileMap.animSet.layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
                if (GameCanvas.paused) return;
                this.isFrameDone = false;
                ++this.tickCounter;
                if (this.tickCounter <= TileMap.animSet.layerFlags[this.frameIndex][this.frameElapsed]) return;
                ++this.frameElapsed;
                this.tickCounter = 0;
                if (this.frameElapsed < TileMap.animSet.layerIds[this.frameIndex].length) return;
                this.frameElapsed = 0;
                this.isFrameDone = true;
                return;
            }
        }
    }

    /**
     * Kind 2 has no image. Mode 1 draws an outline whose colour and size (24, 12, 6) cycle with
     * idleTimer mod 3. Modes 2 and 3 draw a grey 24 by 24 square on even idleTimer values only, so
     * it blinks during the timed switch.
     */
    private void paintBlinkTile(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                switch (this.idleTimer % 3) {
                    case 0: {
                        graphics.setColor(0xFFFF00);
                        graphics.drawRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 24, 24);
                        return;
                    }
                    case 1: {
                        graphics.setColor(0xFF00FF);
                        graphics.drawRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 12, 12);
                        return;
                    }
                    case 2: {
                        graphics.setColor(0xFFFF);
                        graphics.drawRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 6, 6);
                        return;
                    }
                }
                return;
            }
            case 2: 
            case 3: {
                if (this.idleTimer % 2 == 1) return;
                graphics.setColor(128, 128, 128);
                graphics.fillRect(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 24, 24);
                return;
            }
        }
    }

    /**
     * Drives idleTimer. In modes 0 and 1 it wraps from 10 back to 0. In modes 2 and 3 it counts
     * past 10 and then finishes the switch, storing 1 with mode 1 or 0 with mode 0. After
     * handleEvent clears the timer, 11 ticks pass before the new state is stored.
     */
    private void updateBlinkTile() {
        switch (this.mode) {
            case 0: 
            case 1: {
                ++this.idleTimer;
                if (this.idleTimer < 10) return;
                this.idleTimer = 0;
                return;
            }
            case 2: {
                ++this.idleTimer;
                if (this.idleTimer <= 10) return;
                this.idleTimer = 0;
                this.mode = 1;
                ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                return;
            }
            case 3: {
                ++this.idleTimer;
                if (this.idleTimer <= 10) return;
                this.idleTimer = 0;
                this.mode = 0;
                ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 0);
                return;
            }
        }
    }

    /**
     * Clips to a 22 by 24 box at the anchor so only that part of the image shows, draws the image
     * for the mode, then restores the full-screen clip for later painters.
     */
    private void paintBox(Graphics graphics) {
        graphics.setClip(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 22, 24);
        switch (this.mode) {
            case 0: {
                graphics.drawImage(boxImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                break;
            }
            case 1: {
                graphics.drawImage(box1Image, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Same completion logic as updateDoor, for kind 7, but without touching tile flags.
     */
    private void updateLever() {
        switch (this.mode) {
            case 1: {
                if (this.isFrameDone) {
                    this.mode = 3;
                    this.setFrame((short)3);
                    ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                }
                return;
            }
            case 2: {
                if (this.isFrameDone) {
                    this.mode = 0;
                    this.setFrame((short)0);
                    ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 0);
                }
                return;
            }
        }
    }

    /**
     * The sprite is drawn at its anchor, which startScript already put at the cell centre, using
     * the shared timing loop.
     */
    private void paintLever(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX;
        int y = this.pixelY - TileMap.cameraY;
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, jiguanAnim.images, jiguanAnim, jiguanAnim.layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= jiguanAnim.layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < jiguanAnim.layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    /**
     * Clips like paintBox. Mode 3 falls through to the mode-1 drawing only when script value 6 is
     * 1, and modes 0 and 2 draw nothing. The image choice repeats the load choice in startScript,
     * so the image drawn is the one that was loaded.
     */
    private void paintWeapon(Graphics graphics) {
        graphics.setClip(this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 22, 24);
        switch (this.mode) {
            case 3: {
                if (this.scriptData[6] != 1) break;
            }
            case 1: {
                if (this.scriptData[4] == 0) {
                    switch (this.scriptData[5]) {
                        case 5000: {
                            graphics.drawImage(weapon2Image, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                            break;
                        }
                        case 5001: {
                            graphics.drawImage(weapon3Image, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                        }
                    }
                } else {
                    graphics.drawImage(weaponImage, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void paintPlaceholderImage(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(null, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, 0);
    }

    private void paintEffectResetting(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX + this.scriptData[3];
        int y = this.pixelY - TileMap.cameraY + this.scriptData[4];
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= ((CartoonSheet)null).layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < ((CartoonSheet)null).layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
        this.idleTimer = 0;
    }

    private void paintEffect(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX + this.scriptData[3];
        int y = this.pixelY - TileMap.cameraY + this.scriptData[4];
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= ((CartoonSheet)null).layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < ((CartoonSheet)null).layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    /**
     * Draws the kind-8 layer from lazhuFrames at the bottom-centre anchor shifted by script values
     * 4 and 5, with the shared timing loop.
     */
    private void paintCandle(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX + this.scriptData[4];
        int y = this.pixelY - TileMap.cameraY + this.scriptData[5];
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, lazhuFrames, lazhuAnim, lazhuAnim.layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= lazhuAnim.layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < lazhuAnim.layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    /**
     * Mode 2, set by handleEvent, flips the 1-bit state and leaves mode equal to the new value: 1
     * after 0, and 0 after 1. isIdle treats both as rest.
     */
    private void updateCandle() {
        switch (this.mode) {
            case 0: 
            case 1: {
                return;
            }
            case 2: {
                if (ScriptedSprite.getThingState(this.stateId, this.frameCounterB) == 0L) {
                    this.mode = 1;
                    ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 1);
                    return;
                }
                this.mode = 0;
                ScriptedSprite.setThingState(this.stateId, this.frameCounterB, 0);
                return;
            }
        }
    }

    private void paintEffectAtPosition(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX;
        int y = this.pixelY - TileMap.cameraY;
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= ((CartoonSheet)null).layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < ((CartoonSheet)null).layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    private void paintEffectShifted(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = this.pixelX - TileMap.cameraX - 12;
        int y = this.pixelY - TileMap.cameraY + this.scriptData[4];
        this.isFlipped = false;
        this.isLocked = false;
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[this.frameIndex][this.frameElapsed], x, y, this.isFlipped, false);
        if (GameCanvas.paused) return;
        this.isFrameDone = false;
        ++this.tickCounter;
        if (this.tickCounter <= ((CartoonSheet)null).layerFlags[this.frameIndex][this.frameElapsed]) return;
        ++this.frameElapsed;
        this.tickCounter = 0;
        if (this.frameElapsed < ((CartoonSheet)null).layerIds[this.frameIndex].length) return;
        this.frameElapsed = 0;
        this.isFrameDone = true;
    }

    /**
     * Draws the kind-218 layer two tile heights below the anchor, which is the cell's bottom edge
     * as placed by startScript, mirrored when facing 1.
     */
    private void paintCunpan(ScriptedSprite scriptedSprite, Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = scriptedSprite.pixelX - TileMap.cameraX;
        int y = scriptedSprite.pixelY - TileMap.cameraY + (TileMap.tileHeight << 1);
        scriptedSprite.isFlipped = false;
        if (scriptedSprite.direction == 1) {
            scriptedSprite.isFlipped = true;
        }
        CartoonSheet.drawPartFlipped(graphics, cunpanAnim.images, cunpanAnim, cunpanAnim.layerIds[scriptedSprite.frameIndex][scriptedSprite.frameElapsed], x, y, scriptedSprite.isFlipped, false);
        if (GameCanvas.paused) return;
        scriptedSprite.isFrameDone = false;
        ++scriptedSprite.tickCounter;
        if (scriptedSprite.tickCounter <= cunpanAnim.layerFlags[scriptedSprite.frameIndex][scriptedSprite.frameElapsed]) return;
        ++scriptedSprite.frameElapsed;
        scriptedSprite.tickCounter = 0;
        if (scriptedSprite.frameElapsed < cunpanAnim.layerIds[scriptedSprite.frameIndex].length) return;
        scriptedSprite.frameElapsed = 0;
        scriptedSprite.isFrameDone = true;
    }

    private void paintFlippableEffect(ScriptedSprite scriptedSprite, Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = scriptedSprite.pixelX - TileMap.cameraX;
        int y = scriptedSprite.pixelY - TileMap.cameraY;
        scriptedSprite.isFlipped = false;
        if (scriptedSprite.direction == 1) {
            scriptedSprite.isFlipped = true;
        }
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[scriptedSprite.frameIndex][scriptedSprite.frameElapsed], x, y, scriptedSprite.isFlipped, false);
        if (GameCanvas.paused) return;
        scriptedSprite.isFrameDone = false;
        ++scriptedSprite.tickCounter;
        if (scriptedSprite.tickCounter <= ((CartoonSheet)null).layerFlags[scriptedSprite.frameIndex][scriptedSprite.frameElapsed]) return;
        ++scriptedSprite.frameElapsed;
        scriptedSprite.tickCounter = 0;
        if (scriptedSprite.frameElapsed < ((CartoonSheet)null).layerIds[scriptedSprite.frameIndex].length) return;
        scriptedSprite.frameElapsed = 0;
        scriptedSprite.isFrameDone = true;
    }

    private void paintFlippableEffectRaised(ScriptedSprite scriptedSprite, Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = scriptedSprite.pixelX - TileMap.cameraX;
        int y = scriptedSprite.pixelY - TileMap.cameraY - TileMap.tileHeight * 3;
        scriptedSprite.isFlipped = false;
        if (scriptedSprite.direction == 1) {
            scriptedSprite.isFlipped = true;
        }
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[scriptedSprite.frameIndex][scriptedSprite.frameElapsed], x, y, scriptedSprite.isFlipped, false);
        if (GameCanvas.paused) return;
        scriptedSprite.isFrameDone = false;
        ++scriptedSprite.tickCounter;
        if (scriptedSprite.tickCounter <= ((CartoonSheet)null).layerFlags[scriptedSprite.frameIndex][scriptedSprite.frameElapsed]) return;
        ++scriptedSprite.frameElapsed;
        scriptedSprite.tickCounter = 0;
        if (scriptedSprite.frameElapsed < ((CartoonSheet)null).layerIds[scriptedSprite.frameIndex].length) return;
        scriptedSprite.frameElapsed = 0;
        scriptedSprite.isFrameDone = true;
    }

    private void paintFlippableEffectAlt(ScriptedSprite scriptedSprite, Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int x = scriptedSprite.pixelX - TileMap.cameraX;
        int y = scriptedSprite.pixelY - TileMap.cameraY;
        scriptedSprite.isFlipped = false;
        if (scriptedSprite.direction == 1) {
            scriptedSprite.isFlipped = true;
        }
        CartoonSheet.drawPartFlipped(graphics, null, null, ((CartoonSheet)null).layerIds[scriptedSprite.frameIndex][scriptedSprite.frameElapsed], x, y, scriptedSprite.isFlipped, false);
        if (GameCanvas.paused) return;
        scriptedSprite.isFrameDone = false;
        ++scriptedSprite.tickCounter;
        if (scriptedSprite.tickCounter <= ((CartoonSheet)null).layerFlags[scriptedSprite.frameIndex][scriptedSprite.frameElapsed]) return;
        ++scriptedSprite.frameElapsed;
        scriptedSprite.tickCounter = 0;
        if (scriptedSprite.frameElapsed < ((CartoonSheet)null).layerIds[scriptedSprite.frameIndex].length) return;
        scriptedSprite.frameElapsed = 0;
        scriptedSprite.isFrameDone = true;
    }

    /**
     * Kind-101 patrol. subState 1 pauses for 3 ticks, then picks a random patrol point and walks
     * again. subState 2 steps toward the current point and pauses on arrival.
     */
    private void updateHuanggou() {
        switch (this.subState) {
            case 1: {
                ++this.pauseTimer;
                if (this.pauseTimer < 3) return;
                this.pauseTimer = 0;
                this.subState = 2;
                // selectAnimationFrame runs only when the chosen point differs, so repeating the
                // same choice keeps the current animation.
                byte previousIndex = this.patrolIndex;
                this.patrolIndex = (byte)(ImageUtil.random() % 2);
                if (previousIndex == this.patrolIndex) return;
                this.selectAnimationFrame();
                return;
            }
            case 2: {
                // Arrival needs exact equality with the target pixel; the snap further down makes
                // that reachable.
                if (this.pixelX == this.patrolPoints[this.patrolIndex][0] && this.pixelY == this.patrolPoints[this.patrolIndex][1]) {
                    this.subState = 1;
                    this.pauseTimer = 0;
                    this.selectAnimationFrame();
                    return;
                }
                // The step length is the straight-line distance to the target, capped at maxStep.
                // A target 10 pixels to the right gives 10, capped to 4.
                int distance = MathUtil.sqrt((this.patrolPoints[this.patrolIndex][0] - this.pixelX) * (this.patrolPoints[this.patrolIndex][0] - this.pixelX) + (this.patrolPoints[this.patrolIndex][1] - this.pixelY) * (this.patrolPoints[this.patrolIndex][1] - this.pixelY));
                if (distance > this.maxStep) {
                    distance = this.maxStep;
                }
                // angleOf takes the y difference first, then the x difference; the angle then
                // splits the capped length into x and y steps.
                int angle = MathUtil.angleOf(this.patrolPoints[this.patrolIndex][1] - this.pixelY, this.patrolPoints[this.patrolIndex][0] - this.pixelX);
                int stepX = distance * MathUtil.cos(angle * 25736 / 360) / 4096;
                int stepY = -(distance * MathUtil.sin(angle * 25736 / 360) / 4096);
                // The animation is refreshed only when the facing actually changes.
                byte previousDirection = this.direction;
                this.setDirectionFromDelta(stepX, stepY);
                if (previousDirection != this.direction) {
                    this.selectAnimationFrame();
                }
                this.moveAvoidingHero((short)stepY, (short)stepX);
                // Integer rounding of the step components can leave the walker a pixel off the
                // target. Within 1 pixel on both axes it snaps onto the target, so the equality
                // test above can succeed.
                if (Math.abs(this.pixelX - this.patrolPoints[this.patrolIndex][0]) <= 1 && Math.abs(this.pixelY - this.patrolPoints[this.patrolIndex][1]) <= 1) {
                    this.pixelX = this.patrolPoints[this.patrolIndex][0];
                    this.pixelY = this.patrolPoints[this.patrolIndex][1];
                }
                // Keeps tileRow and tileCol current, which nudgeFree uses for its snap positions
                // on the next tick.
                this.updateTileFromPixels();
            }
        }
    }

    // dy is the vertical step, dx the horizontal one; steps blocked by the hero are shortened
    private void moveAvoidingHero(short dy, short dx) {
        // delta[0] holds the allowed horizontal distance and delta[1] the vertical one. Probing
        // does not move the sprite, so the axis order in the branches below does not change the
        // result.
        short[] delta = new short[]{0, 0};
        if (dx == 0) {
            if (dy > 0) {
                delta[1] = this.probeFreeDistance(dy, (byte)2);
            } else if (dy < 0) {
                delta[1] = (short)(-this.probeFreeDistance((short)(-dy), (byte)0));
            }
        } else if (dy == 0) {
            if (dx > 0) {
                delta[0] = this.probeFreeDistance(dx, (byte)1);
            } else if (dx < 0) {
                delta[0] = (short)(-this.probeFreeDistance((short)(-dx), (byte)3));
            }
        } else if (Math.abs(dx) <= Math.abs(dy)) {
            if (dx > 0) {
                delta[0] = this.probeFreeDistance(dx, (byte)1);
            } else if (dx < 0) {
                delta[0] = (short)(-this.probeFreeDistance((short)(-dx), (byte)3));
            }
            if (dy > 0) {
                delta[1] = this.probeFreeDistance(dy, (byte)2);
            } else if (dy < 0) {
                delta[1] = (short)(-this.probeFreeDistance((short)(-dy), (byte)0));
            }
        } else {
            if (dy > 0) {
                delta[1] = this.probeFreeDistance(dy, (byte)2);
            } else if (dy < 0) {
                delta[1] = (short)(-this.probeFreeDistance((short)(-dy), (byte)0));
            }
            if (dx > 0) {
                delta[0] = this.probeFreeDistance(dx, (byte)1);
            } else if (dx < 0) {
                delta[0] = (short)(-this.probeFreeDistance((short)(-dx), (byte)3));
            }
        }
        // Only when neither axis was shortened does the move go through moveAlongAxes and its tile
        // checks; a move shortened by the hero is applied directly, without them. Example: dx 3
        // and dy -2, with the hero leaving 1 pixel of room to the right, give delta {1, -2}, which
        // is added straight to the position.
        if (delta[0] == dx && delta[1] == dy) {
            this.moveAlongAxes(dy, dx);
            return;
        }
        this.pixelX+=delta[0];
        this.pixelY+=delta[1];
    }

    // dy is the vertical step, dx the horizontal one; each axis is checked against the tile map
    private void moveAlongAxes(short dy, short dx) {
        // Direction codes: 0 up, 1 right, 2 down, 3 left; a negative step becomes a positive
        // distance with the opposite code.
        if (dx == 0) {
            if (dy > 0) {
                this.nudgeFree(dy, (byte)2);
            } else if (dy < 0) {
                this.nudgeFree((short)(-dy), (byte)0);
            }
        } else if (dy == 0) {
            if (dx > 0) {
                this.nudgeFree(dx, (byte)1);
            } else if (dx < 0) {
                this.nudgeFree((short)(-dx), (byte)3);
            }
        } else if (Math.abs(dx) <= Math.abs(dy)) {
            if (dx > 0) {
                this.nudgeFree(dx, (byte)1);
            } else if (dx < 0) {
                this.nudgeFree((short)(-dx), (byte)3);
            }
            if (dy > 0) {
                this.nudgeFree(dy, (byte)2);
            } else if (dy < 0) {
                this.nudgeFree((short)(-dy), (byte)0);
            }
        } else {
            if (dy > 0) {
                this.nudgeFree(dy, (byte)2);
            } else if (dy < 0) {
                this.nudgeFree((short)(-dy), (byte)0);
            }
            if (dx > 0) {
                this.nudgeFree(dx, (byte)1);
            } else if (dx < 0) {
                this.nudgeFree((short)(-dx), (byte)3);
            }
        }
    }

    // Largest distance up to step in the given direction that does not overlap the hero; 0 if none does
    private short probeFreeDistance(short step, byte dir) {
        // Counts distance down from step to 1 and stops at the first shifted box that does not
        // overlap the hero's. Example: with step 4, blocked at 4 and 3 and free at 2, the result
        // is 2. If every distance overlaps, the loop ends at 0; the unmoved position itself is
        // never tested.
        int rectX = 0;
        int rectY = 0;
        short distance = step;
        for (; distance > 0; --distance) {
            boolean free = true;
            switch (dir) {
                case 0: {
                    // The sprite box is centred on the anchor and measures halfWidth * 2 by
                    // halfHeight * 2; only the leading side is shifted by distance.
                    rectX = this.pixelX - this.halfWidth;
                    rectY = this.pixelY - distance - this.halfHeight;
                    break;
                }
                case 1: {
                    rectX = this.pixelX + distance - this.halfWidth;
                    rectY = this.pixelY - this.halfHeight;
                    break;
                }
                case 2: {
                    rectX = this.pixelX - this.halfWidth;
                    rectY = this.pixelY + distance - this.halfHeight;
                    break;
                }
                case 3: {
                    rectX = this.pixelX - distance - this.halfWidth;
                    rectY = this.pixelY - this.halfHeight;
                }
            }
            int rectW = this.halfWidth << 1;
            int rectH = this.halfHeight << 1;
            // The hero box is built the same way from its centre and half sizes.
            int heroX = GameCanvas.hero.pixelX - GameCanvas.hero.halfWidth;
            int heroY = GameCanvas.hero.pixelY - GameCanvas.hero.halfHeight;
            int heroW = GameCanvas.hero.halfWidth << 1;
            int heroH = GameCanvas.hero.halfHeight << 1;
            TileMap.getInstance();
            if (TileMap.rectsOverlap(rectX, rectY, rectW, rectH, heroX, heroY, heroW, heroH)) {
                free = false;
            }
            if (free) break;
        }
        return distance;
    }

    // Moves by step when all three probes along the leading edge are passable, else snaps against the tile edge
    private void nudgeFree(short step, byte dir) {
        // Probes three points on the leading edge at the new position: both corners and the
        // midpoint. If all three are passable the full step is taken; otherwise the sprite snaps
        // so that this edge sits 1 pixel inside its current tile.
        switch (dir) {
            case 0: {
                boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, this.pixelY - step - this.halfHeight);
                boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX, this.pixelY - step - this.halfHeight);
                boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY - step - this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelY-=step;
                    return;
                }
                // Example: tileRow 5, 24-pixel tiles and halfHeight 8 give pixelY 129, which puts
                // the top edge at 121, one pixel below the tile's top at 120.
                this.pixelY = this.tileRow * TileMap.tileHeight + this.halfHeight + 1;
                return;
            }
            case 1: {
                boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX + step + this.halfWidth, this.pixelY - this.halfHeight);
                boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX + step + this.halfWidth, this.pixelY);
                boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX + step + this.halfWidth, this.pixelY + this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelX+=step;
                    return;
                }
                // The right edge is placed 1 pixel short of the next column. Column 2, 24-pixel
                // tiles and halfWidth 8 give pixelX 63, with the right edge at 71 against the next
                // column's 72.
                this.pixelX = (this.tileCol + 1) * TileMap.tileWidth - this.halfWidth - 1;
                return;
            }
            case 2: {
                boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, this.pixelY + step + this.halfHeight);
                boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX, this.pixelY + step + this.halfHeight);
                boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY + step + this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelY+=step;
                    return;
                }
                // The bottom edge is placed 1 pixel above the start of the next row.
                this.pixelY = (this.tileRow + 1) * TileMap.tileHeight - this.halfHeight - 1;
                return;
            }
            case 3: {
                boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX - step - this.halfWidth, this.pixelY - this.halfHeight);
                boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX - step - this.halfWidth, this.pixelY);
                boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX - step - this.halfWidth, this.pixelY + this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelX-=step;
                    return;
                }
                // The left edge is placed 1 pixel right of the current column's start.
                this.pixelX = this.tileCol * TileMap.tileWidth + this.halfWidth + 1;
            }
        }
    }
}
