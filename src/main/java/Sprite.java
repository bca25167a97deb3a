/*
 * Holds the position, facing and animation state of one map character and moves it across a tile
 * grid. selectStateFrames fills a table of frame indices from stateId. selectAnimationFrame then
 * picks one of those indices from mode and direction and hands it to setFrame. Movement runs in
 * pixels: findPath asks the shared path finder for a tile route, and followPath is called once per
 * tick to advance along it, with stepInDirection probing TileMap for passable pixels before each
 * axis move. tileCol and tileRow are derived from pixelX and pixelY and must stay current, because
 * both findPath and the clamping in stepInDirection read them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public short spriteWidth;
    public short spriteHeight;
    public int frameTimer;
    public short frameRow;
    public short frameCol;
    public byte stateCode;
    public short hitPoints;
    public short score;
    /**
     * Shared by every Sprite: both are created once in the static initializer, so state set on
     * them through one sprite is seen by all others.
     */
    public static AnimationPlayer skillAuraBack;
    public static AnimationPlayer skillAuraFront;
    public boolean isPaused;
    public boolean isDead;
    public boolean isFast;
    public int[][] tileHistory;
    public byte idleMode;
    public boolean isVisible;
    /**
     * Four entries, all null after construction since no player is stored in them here.
     */
    public AnimationPlayer[] slots;
    public int[][] framePattern;
    /**
     * Half the collision box size in pixels. stepInDirection probes points this far from the
     * centre, and followPath checks the target's corners with it. Both halves are 0 after
     * construction, which shrinks the box to a single point.
     */
    public byte halfWidth;
    public byte halfHeight;
    public byte bodyHeight;
    /**
     * Tile holding the pixel centre, kept in step by setTilePos and updateTileFromPixels.
     * stepInDirection reads it as the tile whose boundaries a blocked move clamps to, so a stale
     * value clamps against the wrong tile.
     */
    public int tileCol;
    public int tileRow;
    /**
     * Centre of the sprite in map pixels; paintSprite subtracts the camera offset to get screen
     * coordinates.
     */
    public int pixelX;
    public int pixelY;
    public int platformLift;
    public int bonusPoints;
    public int screenLimitY;
    public int hp;
    public short hitCount;
    public short maxSp;
    public boolean isPresent;
    public boolean isEnabled;
    /**
     * Selects the frame table in selectStateFrames and a few per-state frames in
     * selectAnimationFrame; set it before calling selectStateFrames.
     */
    public short stateId;
    public short frameCounterB;
    /**
     * Frame currently shown; written here only through setFrame, which also zeroes tickCounter and
     * frameElapsed.
     */
    public short frameIndex;
    public short frameElapsed;
    /**
     * Step within the bubble animation drawn by paintWreath; it wraps to 0 at the end of each
     * cycle.
     */
    public short animStep;
    public short flashTimer;
    /**
     * Set by paintWreath when animStep wraps, and cleared by paintSprite after it takes one cycle
     * off flashFrames.
     */
    private boolean cycleDone;
    public short tickCounter;
    /**
     * Counts draws of the current bubble step; paintWreath advances animStep once this exceeds the
     * step's layerFlags value.
     */
    public short repeatCount;
    public short castTicks;
    public boolean isFrameDone;
    public boolean isFlipped;
    public boolean isLocked;
    /**
     * Animation row of GameCanvas.qipaoAni that paintSprite draws.
     */
    public byte spriteIndex;
    /**
     * Number of full bubble cycles still to draw; paintSprite draws while it is above 0 and counts
     * it down once per finished cycle.
     */
    public byte flashFrames;
    public int[][] pathCache;
    public short offsetX;
    public short offsetY;
    public short level;
    /**
     * Upper bound, in pixels, on the distance followPath moves in one call; 8 after construction.
     */
    public byte maxMoveDist;
    public byte moveStep;
    public byte idleTimer;
    public byte pauseTimer;
    public byte lastState;
    /**
     * Read only in mode 1 with a stateId other than 0: value 1 picks frameIdleD, C or A, and any
     * other value picks frameIdleG, F or E.
     */
    public byte subState;
    /**
     * Incremented once per frame of the mode-5 walk cycle for stateId 0, and zeroed when that
     * cycle wraps.
     */
    public short stepCount;
    public int scrollX;
    public short scrollY;
    public byte pixelRow;
    /**
     * Set to 10 each time the mode-5 cycle for stateId 0 wraps from frame 26 back to 21.
     */
    public byte restTimer;
    public AnimationPlayer posA;
    public AnimationPlayer posB;
    public AnimationPlayer posC;
    public int accumulator;
    /**
     * Chooses which frame field selectAnimationFrame shows; a value with no case there leaves the
     * current frame unchanged.
     */
    public byte mode;
    /**
     * Facing, 0 to 3. stepInDirection ties each value to an axis: 0 lowers pixelY, 2 raises it, 1
     * raises pixelX and 3 lowers it.
     */
    public byte direction;
    /**
     * This block of frame indices, from frameWalkA down to frameWinE, starts at -1 in the
     * constructor. selectStateFrames fills the fields each stateId uses, and selectAnimationFrame
     * reads them by mode.
     */
    public byte frameWalkA;
    public byte frameWalkB;
    public byte frameWalkC;
    public byte frameJumpA;
    public byte frameJumpB;
    private byte frameHit;
    private byte frameSlideA;
    private byte frameSlideB;
    public byte frameAttack;
    private byte frameDeath;
    private byte frameStun;
    private byte frameIdleA;
    private byte frameIdleB;
    private byte frameIdleC;
    private byte frameIdleD;
    private byte frameIdleE;
    private byte frameIdleF;
    private byte frameIdleG;
    private byte frameIdleH;
    private byte frameIdleI;
    private byte frameIdleJ;
    private byte frameIdleK;
    private byte frameFallA;
    private byte frameFallB;
    private byte frameFallC;
    private byte frameFallD;
    private byte frameSpinA;
    private byte frameSpinB;
    private byte frameWinA;
    private byte frameWinB;
    private byte frameWinC;
    private byte frameWinD;
    private byte frameWinE;
    public AnimationPlayer targetSprite;
    /**
     * Index of the node followPath is heading for. It returns to 0 only when a path is finished,
     * so it has to be zeroed before following a new path after an abandoned one.
     */
    public short pathIndex;
    
    /**
     * Empty here; because it is public and not final, a subclass can override it to draw extra
     * layers.
     */
    public void paintOverlay(final Graphics g) {
    }
    
    /**
     * Writes the frame indices for the current stateId. Each case sets only some fields and leaves
     * the rest as they were. After a change of stateId, a field the new case skips still holds the
     * old state's value or the constructor's -1. An unknown stateId changes nothing.
     */
    public final void selectStateFrames() {
        switch (this.stateId) {
            case 16: {
                this.frameIdleA = 5;
                this.frameIdleC = 6;
                this.frameIdleD = 7;
                this.frameIdleF = 8;
                this.frameIdleG = 8;
                this.frameIdleE = 8;
                break;
            }
            case 17: {
                this.frameIdleC = 18;
                this.frameIdleD = 18;
                this.frameIdleA = 18;
                break;
            }
            case 18: {
                this.frameIdleA = 9;
                this.frameIdleD = 10;
                this.frameIdleC = 10;
                this.frameIdleF = 11;
                this.frameIdleE = 11;
                this.frameIdleG = 11;
                break;
            }
            case 19: {
                this.frameIdleD = 12;
                this.frameIdleA = 12;
                this.frameIdleC = 13;
                this.frameIdleF = 14;
                this.frameIdleG = 14;
                this.frameIdleE = 14;
                break;
            }
            case 26: {
                this.frameIdleA = 15;
                this.frameIdleC = 16;
                this.frameIdleD = 16;
                break;
            }
            case 15: {
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleG = 4;
                break;
            }
            case 14: {
                this.frameIdleC = 17;
                break;
            }
            // Ids 13 and 101 share one table.
            case 13:
            case 101: {
                this.frameIdleA = 0;
                this.frameIdleC = 4;
                this.frameIdleD = 2;
                this.frameIdleE = 1;
                this.frameIdleF = 5;
                this.frameIdleG = 3;
                break;
            }
            case 12: {
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 0;
                this.frameWinA = 2;
                this.frameWinB = 3;
                break;
            }
            // frameWalkA starts at 21 here. The mode-5 branch of selectAnimationFrame advances it
            // through 26 and rewinds it to 21, so calling this method again also restarts that
            // cycle.
            case 0: {
                this.frameSpinA = 52;
                this.frameSpinB = 53;
                this.frameWalkA = 21;
                this.frameWalkB = 12;
                this.frameHit = 54;
                this.frameWalkC = 27;
                this.frameJumpA = 30;
                this.frameJumpB = 33;
                this.frameSlideA = 39;
                this.frameSlideB = 41;
                this.frameDeath = 43;
                this.frameAttack = 43;
                this.frameIdleA = 3;
                this.frameIdleC = 4;
                this.frameIdleD = 5;
                this.frameIdleE = 6;
                this.frameIdleF = 7;
                this.frameIdleG = 8;
                this.frameIdleH = 9;
                this.frameIdleI = 10;
                this.frameIdleJ = 11;
                this.frameIdleK = 14;
                this.frameFallA = 42;
                this.frameFallC = 44;
                this.frameFallB = 45;
                this.frameFallD = 46;
                break;
            }
            case 10:
            case 11: {
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleE = 2;
                this.frameIdleF = 3;
                this.frameSpinA = 4;
                this.frameSpinB = 5;
                break;
            }
            case 24:
            case 62: {
                this.frameWalkA = 8;
                this.frameWalkB = 6;
                this.frameWalkC = 11;
                this.frameSlideA = 14;
                this.frameSlideB = 15;
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleF = 4;
                this.frameIdleG = 5;
                this.frameIdleK = 7;
                break;
            }
            case 23:
            case 70:
            case 77: {
                this.frameWalkA = 8;
                this.frameWalkB = 6;
                this.frameWalkC = 9;
                this.frameSlideA = 10;
                this.frameSlideB = 6;
                this.frameIdleA = 13;
                this.frameIdleK = 7;
                break;
            }
            case 22:
            case 69:
            case 76: {
                this.frameWalkA = 2;
                this.frameWalkB = 0;
                this.frameWalkC = 3;
                this.frameSlideA = 4;
                this.frameSlideB = 0;
                this.frameIdleA = 12;
                this.frameIdleK = 1;
                break;
            }
            case 29:
            case 30:
            case 67:
            case 68: {
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleF = 4;
                this.frameIdleG = 5;
                this.frameWalkB = 6;
                this.frameIdleK = 7;
                this.frameWalkA = 8;
                this.frameSlideA = 9;
                this.frameSlideB = 0;
                break;
            }
            case 7:
            case 71: {
                this.frameWalkA = 9;
                this.frameWalkB = 7;
                this.frameWalkC = 15;
                this.frameSlideA = 16;
                this.frameSlideB = 18;
                this.frameAttack = 20;
                this.frameIdleA = 0;
                this.frameIdleC = 2;
                this.frameIdleD = 3;
                this.frameIdleE = 4;
                this.frameIdleF = 5;
                this.frameIdleG = 6;
                this.frameIdleH = 6;
                this.frameIdleI = 7;
                this.frameIdleJ = 8;
                this.frameIdleK = 8;
                this.frameJumpB = 12;
                this.frameFallA = 19;
                this.frameWinC = 1;
                this.frameWinD = 21;
                this.frameWinE = 22;
                break;
            }
            case 63:
            case 3: {
                this.frameWalkA = 8;
                this.frameWalkB = 6;
                this.frameWalkC = 11;
                this.frameSlideA = 17;
                this.frameSlideB = 19;
                this.frameAttack = 20;
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleF = 4;
                this.frameIdleG = 5;
                this.frameIdleH = 6;
                this.frameIdleI = 7;
                this.frameIdleJ = 8;
                this.frameIdleK = 7;
                this.frameJumpB = 14;
                this.frameFallA = 18;
                break;
            }
            case 6: {
                this.frameWalkA = 8;
                this.frameWalkB = 2;
                this.frameWalkC = 11;
                this.frameSlideA = 17;
                this.frameSlideB = 15;
                this.frameAttack = 19;
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 3;
                this.frameIdleE = 6;
                this.frameIdleF = 4;
                this.frameIdleG = 7;
                this.frameIdleH = 6;
                this.frameIdleI = 4;
                this.frameIdleJ = 7;
                this.frameIdleK = 5;
                this.frameJumpB = 14;
                break;
            }
            case 2: {
                this.frameWalkA = 8;
                this.frameWalkB = 6;
                this.frameWalkC = 11;
                this.frameJumpA = 14;
                this.frameSlideA = 15;
                this.frameSlideB = 17;
                this.frameAttack = 18;
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleF = 4;
                this.frameIdleG = 5;
                this.frameIdleH = 6;
                this.frameIdleI = 7;
                this.frameIdleK = 7;
                this.frameJumpB = 20;
                break;
            }
            case -1: {
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 0;
                this.frameIdleF = 1;
                this.frameIdleG = 2;
                break;
            }
            case 25: {
                this.frameWalkA = 6;
                this.frameWalkB = 1;
                this.frameWalkC = 6;
                this.frameSlideA = 7;
                this.frameSlideB = 2;
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleF = 4;
                this.frameIdleG = 5;
                this.frameIdleK = 4;
                this.frameDeath = 9;
                break;
            }
            case 51: {
                this.frameIdleA = 0;
                this.frameIdleC = 0;
                this.frameIdleD = 0;
                this.frameIdleE = 1;
                this.frameIdleF = 1;
                this.frameIdleG = 1;
                this.frameWalkB = 0;
                this.frameIdleK = 1;
                this.frameWalkA = 2;
                this.frameSlideA = 3;
                this.frameSlideB = 0;
                break;
            }
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                this.frameWalkB = 0;
                this.frameIdleK = 1;
                this.frameWalkA = 2;
                this.frameSlideA = 3;
                this.frameSlideB = 0;
                break;
            }
            case 59:
            case 64:
            case 65:
            case 66:
            case 72:
            case 73:
            case 74:
            case 75: {
                this.frameWalkA = 6;
                this.frameWalkB = 1;
                this.frameWalkC = 6;
                this.frameSlideA = 7;
                this.frameSlideB = 2;
                this.frameIdleA = 0;
                this.frameIdleC = 1;
                this.frameIdleD = 2;
                this.frameIdleE = 3;
                this.frameIdleF = 4;
                this.frameIdleG = 5;
                this.frameIdleK = 4;
                break;
            }
            // The table for id 99 depends on isFast, so set isFast first; toggling it later has no
            // effect until this method runs again.
            case 99: {
                if (this.isFast) {
                    this.frameWalkB = 0;
                    this.frameIdleK = 2;
                    this.frameWalkA = 5;
                    this.frameSlideA = 6;
                    this.frameSlideB = 0;
                    break;
                }
                this.frameWalkB = 1;
                this.frameIdleK = 3;
                this.frameWalkA = 4;
                this.frameSlideA = 8;
                this.frameSlideB = 0;
                break;
            }
        }
    }
    
    /**
     * Turns toward the larger of the two deltas. For dx 4 and dy -2, |dx| wins and dx > 0 gives 1;
     * for dx 1 and dy 5 the result is 2. A zero delta keeps the current facing.
     */
    public final void setDirectionFromDelta(final int dx, final int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                this.direction = 2;
            }
            else {
                this.direction = 0;
            }
        }
        else if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                this.direction = 1;
            }
            else {
                this.direction = 3;
            }
        }
        else {
            // When both sizes are equal, only a horizontal facing can flip: facing 3 with dx 3 and
            // dy -3 becomes 1, while facing 0 or 2 stays as it is.
            switch (this.direction) {
                case 1: {
                    if (dx < 0) {
                        this.direction = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (dx > 0) {
                        this.direction = 1;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Stores the value unchecked. With a value outside 0 to 3, the modes in selectAnimationFrame
     * that switch on direction leave the frame unchanged.
     */
    public final void setDirection(final byte direction) {
        this.direction = direction;
    }
    
    public final byte getDirection() {
        return this.direction;
    }
    
    /**
     * Only records the mode; the shown frame changes when selectAnimationFrame runs next. The
     * method is not final, so a subclass can override it.
     */
    public void setMode(final byte mode) {
        this.mode = mode;
    }
    
    public final byte getMode() {
        return this.mode;
    }
    
    /**
     * True only for direction values 1 and 2; 0, 3 and any other value give false.
     */
    public final boolean isSideways() {
        switch (this.direction) {
            case 1:
            case 2: {
                return true;
            }
            case 0:
            case 3: {
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Places the sprite at the centre of tile (row, col); row comes first. With a tile width of
     * 16, col 2 gives pixelX 2 * 16 + 8 = 40.
     */
    public final void setTilePos(final int row, final int col) {
        this.tileCol = col;
        this.tileRow = row;
        this.pixelX = this.tileCol * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        this.pixelY = this.tileRow * TileMap.tileHeight + (TileMap.tileHeight >> 1);
    }
    
    /**
     * Recomputes the tile from the pixel centre through TileMap, so call it after changing pixelX
     * or pixelY directly.
     */
    public final void updateTileFromPixels() {
        this.tileCol = TileMap.getInstance().toTileX(this.pixelX);
        this.tileRow = TileMap.getInstance().toTileY(this.pixelY);
    }
    
    /**
     * Maps mode, and mostly direction, to one frame field and passes it to setFrame. Many modes
     * handle only directions 1 and 3, so a sprite facing 0 or 2 in those modes keeps its previous
     * frame. Modes 23 and 24 use fixed frame numbers chosen by stateId and
     * BattleScreen.selectedSkill instead of the table.
     */
    public final void selectAnimationFrame() {
        switch (this.mode) {
            case 3: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameDeath);
                        break;
                    }
                }
                break;
            }
            // Modes 18 and 27 to 31 set their frame without looking at direction.
            case 18: {
                this.setFrame(this.frameStun);
                break;
            }
            // Mode 2 shows frameWalkA for every facing; its three direction cases do the same
            // thing.
            case 2: {
                switch (this.direction) {
                    case 0: {
                        this.setFrame(this.frameWalkA);
                        break;
                    }
                    case 1:
                    case 3: {
                        this.setFrame(this.frameWalkA);
                        break;
                    }
                    case 2: {
                        this.setFrame(this.frameWalkA);
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameSlideA);
                        break;
                    }
                }
                break;
            }
            // Modes 25 and 4 both show frameWalkB when facing 1 or 3.
            case 25: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameWalkB);
                        break;
                    }
                }
                break;
            }
            case 15:
            case 19:
            case 26: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameIdleK);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameWalkB);
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        // The call passes frameWalkA before incrementing it, so successive calls
                        // show 21, 22 and so on up to 26. After 26 the field reads 27 and is
                        // rewound to 21, stepCount is zeroed and restTimer is set to 10. This
                        // changes frameWalkA itself, which mode 2 also reads.
                        if (this.stateId == 0) {
                            ++this.stepCount;
                            this.setFrame(this.frameWalkA++);
                            if (this.frameWalkA > 26) {
                                this.frameWalkA = 21;
                                this.stepCount = 0;
                                this.restTimer = 10;
                                break;
                            }
                            break;
                        }
                        else {
                            this.setFrame(this.frameWalkA);
                            break;
                        }
                    }
                }
                break;
            }
            case 6: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameWalkC);
                        break;
                    }
                }
                break;
            }
            // For stateId 0 this shows 28, or 56 when BattleScreen.selectedSkill is 2. StateIds 3,
            // 5, 7 and 63 show 12, and any other state keeps its current frame.
            case 23: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        switch (this.stateId) {
                            case 0: {
                                if (BattleScreen.selectedSkill == 2) {
                                    this.setFrame((short)56);
                                    break;
                                }
                                this.setFrame((short)28);
                                break;
                            }
                            case 3:
                            case 5:
                            case 7:
                            case 63: {
                                this.setFrame((short)12);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Like mode 23, but with 29 or 57 for stateId 0 and 13 for 3, 7 and 63. StateId 5 has
            // no case here, so it keeps its current frame.
            case 24: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        switch (this.stateId) {
                            case 0: {
                                if (BattleScreen.selectedSkill == 2) {
                                    this.setFrame((short)57);
                                    break;
                                }
                                this.setFrame((short)29);
                                break;
                            }
                            case 3:
                            case 7:
                            case 63: {
                                this.setFrame((short)13);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameSlideB);
                        break;
                    }
                }
                break;
            }
            // With stateId 0, subState is ignored and frameIdleG, F or E is used; other states
            // choose by subState.
            case 1: {
                if (this.stateId == 0) {
                    switch (this.direction) {
                        case 0: {
                            this.setFrame(this.frameIdleG);
                            break;
                        }
                        case 1:
                        case 3: {
                            this.setFrame(this.frameIdleF);
                            break;
                        }
                        case 2: {
                            this.setFrame(this.frameIdleE);
                            break;
                        }
                    }
                    break;
                }
                // The default label comes first but still covers every subState except 1.
                switch (this.subState) {
                    default: {
                        switch (this.direction) {
                            case 0: {
                                this.setFrame(this.frameIdleG);
                                break;
                            }
                            case 1:
                            case 3: {
                                this.setFrame(this.frameIdleF);
                                break;
                            }
                            case 2: {
                                this.setFrame(this.frameIdleE);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (this.direction) {
                            case 0: {
                                this.setFrame(this.frameIdleD);
                                break;
                            }
                            case 1:
                            case 3: {
                                this.setFrame(this.frameIdleC);
                                break;
                            }
                            case 2: {
                                this.setFrame(this.frameIdleA);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 0: {
                switch (this.direction) {
                    case 0: {
                        this.setFrame(this.frameIdleD);
                        break;
                    }
                    case 1:
                    case 3: {
                        this.setFrame(this.frameIdleC);
                        break;
                    }
                    case 2: {
                        this.setFrame(this.frameIdleA);
                        break;
                    }
                }
                break;
            }
            case 16: {
                switch (this.direction) {
                    case 0: {
                        this.setFrame(this.frameIdleJ);
                        break;
                    }
                    case 1:
                    case 3: {
                        this.setFrame(this.frameIdleI);
                        break;
                    }
                    case 2: {
                        this.setFrame(this.frameIdleH);
                        break;
                    }
                }
                break;
            }
            case 21: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameJumpA);
                        break;
                    }
                }
                break;
            }
            case 20: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        // Skill 27 picks frameHit in place of frameJumpB.
                        if (BattleScreen.chosenSkill == 27) {
                            this.setFrame(this.frameHit);
                            break;
                        }
                        this.setFrame(this.frameJumpB);
                        break;
                    }
                }
                break;
            }
            case 30: {
                this.setFrame(this.frameFallD);
                break;
            }
            case 29: {
                this.setFrame(this.frameFallC);
                break;
            }
            case 28: {
                this.setFrame(this.frameFallB);
                break;
            }
            case 27: {
                this.setFrame(this.frameFallA);
                break;
            }
            case 50: {
                switch (this.direction) {
                    case 1:
                    case 3: {
                        this.setFrame(this.frameAttack);
                        break;
                    }
                }
                break;
            }
            // Modes 32, 33 and 51 to 55 list all four facings, so only an out-of-range direction
            // leaves their frame unchanged.
            case 32: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameSpinA);
                        break;
                    }
                }
                break;
            }
            case 33: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameSpinB);
                        break;
                    }
                }
                break;
            }
            case 31: {
                this.setFrame(this.frameIdleB);
                break;
            }
            case 51: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameWinA);
                        break;
                    }
                }
                break;
            }
            case 52: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameWinB);
                        break;
                    }
                }
                break;
            }
            case 53: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameWinC);
                        break;
                    }
                }
                break;
            }
            case 54: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameWinD);
                        break;
                    }
                }
                break;
            }
            case 55: {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        this.setFrame(this.frameWinE);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Restarts timing for the new frame: tickCounter and frameElapsed go to 0 and isFrameDone to
     * false, even when the index is the one already shown.
     */
    public final void setFrame(final short frameIndex) {
        this.frameIndex = frameIndex;
        this.tickCounter = (this.frameElapsed = 0);
        this.isFrameDone = false;
    }
    
    public final boolean isFrameDone() {
        return this.isFrameDone;
    }
    
    /**
     * Draws the bubble from GameCanvas.qipaoAni centred on the sprite's screen position, after
     * widening the clip to the whole screen. The position is pixelX minus TileMap.cameraX and
     * pixelY minus TileMap.cameraY. Each call advances the bubble by one draw, so the cycle length
     * is counted in calls.
     */
    public final void paintSprite(final Graphics graphics) {
        if (this.flashFrames > 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.paintWreath(graphics, this.spriteIndex, this.pixelX - TileMap.cameraX, this.pixelY - TileMap.cameraY, GameCanvas.qipaoAni, GameCanvas.qipaoAni.images, false, false);
        }
        // one full animation cycle consumes one flash
        if (this.cycleDone) {
            --this.flashFrames;
            this.cycleDone = false;
        }
    }
    
    /**
     * Draws one step of animation animIndex and counts how often it has been drawn. Each step is
     * shown its layerFlags value plus one times: with a flag of 2, repeatCount reaches 1, 2, then
     * 3, and only 3 > 2 advances animStep. When animStep passes the last step it wraps to 0 and
     * sets cycleDone for paintSprite.
     */
    private void paintWreath(final Graphics graphics, final byte animIndex, final int x, final int y, final CartoonSheet cartoonSheet, final Image[] images, final boolean flipX, final boolean flipY) {
        try {
            // Rewinds animStep when it lies beyond the length of this animation's step list.
            if (this.animStep > cartoonSheet.layerIds[animIndex].length) {
                this.animStep = 0;
            }
            if (animIndex <= cartoonSheet.layerIds.length) {
                CartoonSheet.drawPartFlipped(graphics, images, cartoonSheet, cartoonSheet.layerIds[animIndex][this.animStep], x, y, flipX, flipY);
                ++this.repeatCount;
                if (this.repeatCount > cartoonSheet.layerFlags[animIndex][this.animStep]) {
                    ++this.animStep;
                    this.repeatCount = 0;
                    if (this.animStep >= cartoonSheet.layerIds[animIndex].length) {
                        this.animStep = 0;
                        this.cycleDone = true;
                    }
                }
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Empty here; because it is public and not final, a subclass can supply the drawing.
     */
    public void paintBase(final Graphics graphics) {
    }
    
    /**
     * Asks the shared path finder for a route from the sprite's tile to the tile holding the
     * target pixel. The start is tileCol and tileRow as stored, so they must be current.
     * followPath reads each returned node as [column, row].
     */
    public final int[][] findPath(final int targetX, final int targetY) {
        return GameCanvas.instance.pathFinder.findPath(this.tileCol, this.tileRow, TileMap.getInstance().toTileX(targetX), TileMap.getInstance().toTileY(targetY));
    }
    
    /**
     * Advances one step toward the target and returns true once it is reached. Call it every tick
     * with the same path and target; progress lives in pathIndex, pixelX and pixelY. An empty path
     * throws on the first read of path[pathIndex].
     */
    public final boolean followPath(final int[][] path, final int targetX, final int targetY) {
        // Exact arrival returns before any path node is read.
        if (this.pixelX == targetX && this.pixelY == targetY) {
            return true;
        }
        // Aims at the centre of the current node: node column 3 with tileWidth 16 gives 3 * 16 + 8
        // = 56.
        int nextX = path[this.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        int nextY = path[this.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        if (this.pathIndex == path.length - 1) {
            // on the last step, head straight for the target if its whole box is passable
            final int centerX = targetX;
            final int centerY = targetY;
            final int topLeftX = centerX - this.halfWidth;
            final int topLeftY = centerY - this.halfHeight;
            final int topRightX = centerX + this.halfWidth;
            final int topRightY = centerY - this.halfHeight;
            final int bottomLeftX = centerX - this.halfWidth;
            final int bottomLeftY = centerY + this.halfHeight;
            final int bottomRightX = centerX + this.halfWidth;
            final int bottomRightY = centerY + this.halfHeight;
            // The centre and the four corners of the sprite's box, placed on the target, must all
            // be passable. If any one is blocked, the sprite keeps aiming at the node centre.
            if (TileMap.getInstance().isPassableAtPixel(centerX, centerY) && TileMap.getInstance().isPassableAtPixel(topLeftX, topLeftY) && TileMap.getInstance().isPassableAtPixel(topRightX, topRightY) && TileMap.getInstance().isPassableAtPixel(bottomLeftX, bottomLeftY) && TileMap.getInstance().isPassableAtPixel(bottomRightX, bottomRightY)) {
                nextX = targetX;
                nextY = targetY;
            }
        }
        // The straight-line distance is capped, so one call never moves more than maxMoveDist.
        // Offsets of 12 and 5 give 169 under the root; its root of 13 is cut to the default 8.
        int distance = MathUtil.sqrt((nextX - this.pixelX) * (nextX - this.pixelX) + (nextY - this.pixelY) * (nextY - this.pixelY));
        if (distance > this.maxMoveDist) {
            distance = this.maxMoveDist;
        }
        final int angle = MathUtil.angleOf(nextY - this.pixelY, nextX - this.pixelX);
        // 25736 / 360 turns degrees into fixed-point radians (2 * PI * 4096)
        final int stepX = distance * MathUtil.cos(angle * 25736 / 360) / 4096;
        // stepY takes the negated sine product. Dividing by 4096 drops the fixed-point scale, so
        // both steps come out in whole pixels.
        final int stepY = -(distance * MathUtil.sin(angle * 25736 / 360) / 4096);
        final byte previousDirection = this.direction;
        // The frame is reselected only when the facing actually changes, so setFrame does not
        // restart frame timing on every tick.
        this.setDirectionFromDelta(stepX, stepY);
        if (previousDirection != this.direction) {
            this.selectAnimationFrame();
        }
        // The casts to short match stepInDirection's parameter. Each step is at most maxMoveDist
        // in size, so it fits.
        final short moveX = (short)stepX;
        final short moveY = (short)stepY;
        // Each axis moves separately, so a wall on one axis does not stop movement along the
        // other. When both moves are non-zero, the axis with the smaller move goes first, and on a
        // tie X goes first.
        if (moveX == 0) {
            if (moveY > 0) {
                this.stepInDirection(moveY, (byte)2);
            }
            else if (moveY < 0) {
                this.stepInDirection((short)(-moveY), (byte)0);
            }
        }
        else if (moveY == 0) {
            if (moveX > 0) {
                this.stepInDirection(moveX, (byte)1);
            }
            else if (moveX < 0) {
                this.stepInDirection((short)(-moveX), (byte)3);
            }
        }
        else if (Math.abs(moveX) <= Math.abs(moveY)) {
            if (moveX > 0) {
                this.stepInDirection(moveX, (byte)1);
            }
            else if (moveX < 0) {
                this.stepInDirection((short)(-moveX), (byte)3);
            }
            if (moveY > 0) {
                this.stepInDirection(moveY, (byte)2);
            }
            else if (moveY < 0) {
                this.stepInDirection((short)(-moveY), (byte)0);
            }
        }
        else {
            if (moveY > 0) {
                this.stepInDirection(moveY, (byte)2);
            }
            else if (moveY < 0) {
                this.stepInDirection((short)(-moveY), (byte)0);
            }
            if (moveX > 0) {
                this.stepInDirection(moveX, (byte)1);
            }
            else if (moveX < 0) {
                this.stepInDirection((short)(-moveX), (byte)3);
            }
        }
        // Within one pixel on both axes, the sprite snaps onto the node and aims at the next one,
        // which absorbs rounding from the fixed-point steps. Passing the last node rewinds
        // pathIndex to 0 and reports arrival.
        if (Math.abs(this.pixelX - nextX) <= 1 && Math.abs(this.pixelY - nextY) <= 1) {
            this.pixelX = nextX;
            this.pixelY = nextY;
            ++this.pathIndex;
            if (this.pathIndex >= path.length) {
                this.pathIndex = 0;
                this.updateTileFromPixels();
                return true;
            }
        }
        // The tile is refreshed after every move, so the next call's stepInDirection clamps
        // against the tile the sprite is now in.
        this.updateTileFromPixels();
        return false;
    }
    
    /**
     * Moves distance pixels along one axis if three probe points on the leading edge of the box
     * are all passable at the new position. The probes are the edge's two corners and its middle.
     * Otherwise the sprite is clamped so that edge sits one pixel inside the current tile. tileRow
     * and tileCol here come from the last update, not from the probed position.
     */
    private void stepInDirection(final short distance, final byte dir) {
        switch (dir) {
            case 0: {
                final boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, this.pixelY - distance - this.halfHeight);
                final boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX, this.pixelY - distance - this.halfHeight);
                final boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY - distance - this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelY -= distance;
                }
                else {
                    // Blocked upward: with tileRow 3, tileHeight 16 and halfHeight 6, pixelY
                    // becomes 48 + 6 + 1 = 55. That puts the top edge at 49, one pixel below the
                    // tile's top boundary.
                    this.pixelY = this.tileRow * TileMap.tileHeight + this.halfHeight + 1;
                }
                break;
            }
            case 2: {
                final boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX - this.halfWidth, this.pixelY + distance + this.halfHeight);
                final boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX, this.pixelY + distance + this.halfHeight);
                final boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX + this.halfWidth, this.pixelY + distance + this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelY += distance;
                }
                else {
                    // Blocked downward: the bottom edge ends one pixel above the next row's
                    // boundary. For example, (3 + 1) * 16 - 6 - 1 = 57, with the edge at 63.
                    this.pixelY = (this.tileRow + 1) * TileMap.tileHeight - this.halfHeight - 1;
                }
                break;
            }
            case 3: {
                final boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX - distance - this.halfWidth, this.pixelY - this.halfHeight);
                final boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX - distance - this.halfWidth, this.pixelY);
                final boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX - distance - this.halfWidth, this.pixelY + this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelX -= distance;
                }
                else {
                    // Blocked to the left: the left edge ends one pixel right of the tile's left
                    // boundary, the mirror of the upward case.
                    this.pixelX = this.tileCol * TileMap.tileWidth + this.halfWidth + 1;
                }
                break;
            }
            case 1: {
                final boolean passA = TileMap.getInstance().isPassableAtPixel(this.pixelX + distance + this.halfWidth, this.pixelY - this.halfHeight);
                final boolean passB = TileMap.getInstance().isPassableAtPixel(this.pixelX + distance + this.halfWidth, this.pixelY);
                final boolean passC = TileMap.getInstance().isPassableAtPixel(this.pixelX + distance + this.halfWidth, this.pixelY + this.halfHeight);
                if (passA && passB && passC) {
                    this.pixelX += distance;
                }
                else {
                    // Blocked to the right: the right edge ends one pixel left of the next
                    // column's boundary.
                    this.pixelX = (this.tileCol + 1) * TileMap.tileWidth - this.halfWidth - 1;
                }
                break;
            }
        }
    }
    
    /**
     * Returns a new {left, top, width, height} for one part of a frame drawn at anchor (x, y). The
     * cell holds the part's x offset, y offset, width and height, and a flip mirrors the box about
     * the anchor. With offset 4, width 10 and x 100, the part spans 104 to 114; flipped on x, it
     * spans 86 to 96.
     */
    public static int[] computeFrameRect(final CartoonSheet cartoonSheet, final int animIndex, final int frameIndex, final int partIndex, final int reserved, final int x, final int y, final boolean flipX, final boolean flipY) {
        final int[] rect = new int[4];
        final short[] cell = cartoonSheet.cellData[animIndex][frameIndex][partIndex];
        if (flipX) {
            if (flipY) {
                rect[0] = -cell[0] - cell[2] + x;
                rect[1] = -cell[1] - cell[3] + y;
                rect[2] = cell[2];
                rect[3] = cell[3];
            }
            else {
                rect[0] = -cell[0] - cell[2] + x;
                rect[1] = cell[1] + y;
                rect[2] = cell[2];
                rect[3] = cell[3];
            }
        }
        else if (flipY) {
            rect[0] = cell[0] + x;
            rect[1] = -cell[1] - cell[3] + y;
            rect[2] = cell[2];
            rect[3] = cell[3];
        }
        else {
            rect[0] = cell[0] + x;
            rect[1] = cell[1] + y;
            rect[2] = cell[2];
            rect[3] = cell[3];
        }
        return rect;
    }
    
    /**
     * Sets defaults: a zero-size collision box at pixel (0, 0) in tile (0, 0), facing 0 in mode 0.
     * Every frame field stays at -1 until selectStateFrames runs. posA, posB and posC get their
     * own AnimationPlayer objects per sprite, unlike the two static aura players.
     */
    public Sprite() {
        this.spriteWidth = 12;
        this.spriteHeight = 12;
        this.frameTimer = 0;
        this.frameRow = -1;
        this.frameCol = -1;
        this.stateCode = 0;
        this.hitPoints = 0;
        this.score = 0;
        this.isPaused = false;
        this.isDead = false;
        this.isFast = false;
        this.tileHistory = new int[10][2];
        this.idleMode = 0;
        this.isVisible = true;
        this.slots = new AnimationPlayer[4];
        this.framePattern = new int[][] { { 1, 2 }, { 3, 10 }, { 5, 20 }, { 7, 30 }, { 9, 30 }, { 11, 28 }, { 12, 25 }, { 14, 20 }, { 16, 12 }, { 16, 4 }, { 16, 2 }, { 16, 1 }, { 16, 0 } };
        this.halfWidth = 0;
        this.halfHeight = 0;
        this.bodyHeight = 0;
        this.tileCol = 0;
        this.tileRow = 0;
        this.pixelX = 0;
        this.pixelY = 0;
        this.platformLift = 0;
        this.bonusPoints = 0;
        this.screenLimitY = 230;
        this.hp = 0;
        this.hitCount = 0;
        this.maxSp = 100;
        this.isPresent = false;
        this.isEnabled = true;
        this.stateId = 0;
        this.frameCounterB = 0;
        this.frameIndex = 0;
        this.frameElapsed = 0;
        this.animStep = 0;
        this.flashTimer = 0;
        this.cycleDone = false;
        this.tickCounter = 0;
        this.repeatCount = 0;
        this.castTicks = 0;
        this.isFrameDone = false;
        this.isFlipped = false;
        this.isLocked = false;
        this.spriteIndex = 0;
        this.flashFrames = 0;
        this.pathCache = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.level = -1;
        this.maxMoveDist = 8;
        this.moveStep = 8;
        this.idleTimer = 0;
        this.pauseTimer = 0;
        this.lastState = 0;
        this.subState = 0;
        this.stepCount = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.pixelRow = -1;
        this.restTimer = 0;
        this.posA = new AnimationPlayer();
        this.posB = new AnimationPlayer();
        this.posC = new AnimationPlayer();
        this.accumulator = 0;
        this.mode = 0;
        this.direction = 0;
        this.frameWalkA = -1;
        this.frameWalkB = -1;
        this.frameWalkC = -1;
        this.frameJumpA = -1;
        this.frameJumpB = -1;
        this.frameHit = -1;
        this.frameSlideA = -1;
        this.frameSlideB = -1;
        this.frameAttack = -1;
        this.frameDeath = -1;
        this.frameStun = -1;
        this.frameIdleA = -1;
        this.frameIdleB = -1;
        this.frameIdleC = -1;
        this.frameIdleD = -1;
        this.frameIdleE = -1;
        this.frameIdleF = -1;
        this.frameIdleG = -1;
        this.frameIdleH = -1;
        this.frameIdleI = -1;
        this.frameIdleJ = -1;
        this.frameIdleK = -1;
        this.frameFallA = -1;
        this.frameFallB = -1;
        this.frameFallC = -1;
        this.frameFallD = -1;
        this.frameSpinA = -1;
        this.frameSpinB = -1;
        this.frameWinA = -1;
        this.frameWinB = -1;
        this.frameWinC = -1;
        this.frameWinD = -1;
        this.frameWinE = -1;
        this.pathIndex = 0;
    }
    
    static {
        // Runs once when the class loads, so every Sprite shares these two players.
        Sprite.skillAuraBack = new AnimationPlayer();
        Sprite.skillAuraFront = new AnimationPlayer();
    }
}
