/*
 * Plays frame animations from a CartoonSheet and also runs a small burst-particle effect. Each
 * paint method draws the part for the current frame and usually calls advanceFrame. advanceFrame
 * counts ticks against the frame's duration in layerFlags, wraps at the end of the row and reports
 * the wrap through finished. Several paint methods check BattleScreen's state first, and in the
 * blocking states they either deactivate the player or skip drawing. For particles, the
 * three-argument constructor sets up shared arrays, spawnParticles launches bursts, and
 * updateParticles and paintParticles are then called each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    public int posX = 0;
    public int posY = 230;
    /**
     * Every paint method dereferences this sheet, so it must be set before painting;
     * setAnimationData(20) sets it to null.
     */
    public CartoonSheet animData;
    /**
     * animIndex picks the row of layerIds and layerFlags, frameIndex the column within it, and
     * frameTick counts calls spent on that column.
     */
    public short animIndex;
    public short frameIndex;
    private short frameTick;
    /**
     * Set to true only by the advanceFrame call that wraps past the last frame; the next advance
     * sets it back unless that call wraps too.
     */
    public boolean finished;
    /**
     * The gated paint methods set this to false in battle states 1, 2 and 13 and then draw nothing
     * until setAnimation sets it again.
     */
    public boolean active = true;
    /**
     * Holds {x, y, width, height} in screen coordinates. Each ungated paintWithHitBox call resets
     * it to null and only rebuilds it when the frame has cells.
     */
    public int[] hitBox;
    private int effectType;
    private int[] sizes;
    /**
     * Indexed [burst][particle][field]: 0 is the live flag, 1 and 2 the position, 3 and 4 the
     * velocity, 5 the accumulated fall speed, 8 the age and 9 the start delay. The last particle's
     * flag stands for the whole burst.
     */
    private int[][][] particles;
    private int[] palette;
    /**
     * Square size for each age, growing and then shrinking. Its length of 12 also sets the number
     * of fields per particle and the age, 11, at which a particle expires.
     */
    private int[] sizeSteps = {1, 2, 3, 4, 4, 3, 2, 1, 1, 1, 1, 1};
    /**
     * Counters for paintCycle alone, so row 3 can play beside the main animation.
     */
    private short cycleIndex = 0;
    private short cycleTick = 0;

    public AnimationPlayer() {
    }

    /**
     * Builds an 8-colour ramp and allocates 100 bursts of 10 particles, each particle holding 12
     * ints.
     */
    public AnimationPlayer(byte hitLevel, int startColor, int endColor) {
        this.palette = interpolateColors(startColor, endColor, 8);
        this.effectType = 1;
        int n = 0;
        int m = 0;
        int k = 0;
        switch (this.effectType) {
            case 1:
                this.sizes = this.sizeSteps;
                k = this.sizes.length;
                n = 10;
                m = 100;
                break;
            default:
                break;
        }
        this.particles = new int[m][n][k];
    }

    public final void setAnimation(short animIndex) {
        this.animIndex = animIndex;
        this.frameIndex = (short) 0;
        this.frameTick = (short) 0;
        this.finished = false;
        this.active = true;
    }

    private int currentFrame() {
        return this.animData.layerIds[this.animIndex][this.frameIndex];
    }

    /**
     * A frame with duration d is shown for d + 1 calls. For d = 2 the tick goes 1, 2, then 3 > 2,
     * which moves to the next frame. After the last frame it resets to frame 0 and returns true.
     */
    private boolean advanceFrame() {
        this.frameTick = (short) (this.frameTick + 1);
        if (this.frameTick > this.animData.layerFlags[this.animIndex][this.frameIndex]) {
            this.frameIndex = (short) (this.frameIndex + 1);
            this.frameTick = (short) 0;
            if (this.frameIndex >= this.animData.layerIds[this.animIndex].length) {
                this.frameIndex = (short) 0;
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * In battle states 1, 2 and 13 this draws nothing and deactivates the player. Otherwise it
     * mirrors the sprite when the active player's actor stands left of its target or when swap is
     * set. It advances when advance is true or the game is not paused. The hit box then comes from
     * the first cell of the frame reached after advancing.
     */
    public final void paintWithHitBox(Graphics g, boolean advance, int x, int y, boolean flip, boolean hitPause, boolean swap) {
        if (BattleScreen.getInstance().getState() != 2) {
            if (BattleScreen.getInstance().getState() != 13) {
                if (BattleScreen.getInstance().getState() != 1) {
                    this.hitBox = null;
                    if (BattleScreen.activeIndex != -1 && GameCanvas.players[BattleScreen.activeIndex].isActorToLeft(GameCanvas.players[BattleScreen.activeIndex].targetActorIdx)) {
                        flip = true;
                    }
                    if (swap) {
                        flip = true;
                    }
                    if (!this.active) {
                        return;
                    }
                    CartoonSheet.drawPartFlipped(g, this.animData.images, this.animData, currentFrame(), x, y, flip, false);
                    if (advance || !GameCanvas.paused) {
                        this.finished = advanceFrame();
                    }
                    if (CartoonSheet.getCellCount(this.animData, this.animIndex, this.frameIndex, 0) > 0) {
                        this.hitBox = new int[4];
                        // Box of the first cell of the current frame, mirrored horizontally when flipped
                        short[] cell = this.animData.cellData[this.animIndex][this.frameIndex][0];
                        int[] box = new int[4];
                        // The mirrored left edge is x minus the cell's right edge. A cell at
                        // offset 5 with width 10, drawn at x = 100, starts at 105 unflipped and 85
                        // flipped.
                        if (flip) {
                            box[0] = -cell[0] - cell[2] + x;
                        } else {
                            box[0] = cell[0] + x;
                        }
                        box[1] = cell[1] + y;
                        box[2] = cell[2];
                        box[3] = cell[3];
                        this.hitBox = box;
                        return;
                    }
                    return;
                }
            }
        }
        this.active = false;
    }

    /**
     * Skips the battle-state, active and pause checks. A RuntimeException from drawing or indexing
     * is printed and swallowed, and in that case the frame does not advance.
     */
    public final void paintOnce(Graphics g, int x, int y, boolean flip, boolean hitPause, boolean swap) {
        try {
            CartoonSheet.drawPartFlipped(g, this.animData.images, this.animData, this.animData.layerIds[this.animIndex][this.frameIndex], x, y, flip, hitPause);
            this.finished = advanceFrame();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids 3, 8, 10 and any id outside 0 to 20 leave animData unchanged.
     */
    public final void setAnimationData(int charId) {
        switch (charId) {
            case 0:
                this.animData = GameCanvas.effectSheet0;
                return;
            case 1:
                this.animData = GameCanvas.effectSheet1;
                return;
            case 2:
                this.animData = GameCanvas.effectSheet2;
                return;
            case 3:
            case 8:
            case 10:
            default:
                return;
            case 4:
                this.animData = GameCanvas.effectSheet4;
                return;
            case 5:
                this.animData = GameCanvas.effectSheet5;
                return;
            case 6:
                this.animData = GameCanvas.effectSheet6;
                return;
            case 7:
                this.animData = GameCanvas.effectSheet7;
                return;
            case 9:
                this.animData = GameCanvas.effectSheet9;
                return;
            case 11:
                this.animData = GameCanvas.effectSheet11;
                return;
            case 12:
                this.animData = GameCanvas.effectSheet12;
                return;
            case 13:
                this.animData = GameCanvas.effectSheet13;
                return;
            case 14:
                this.animData = GameCanvas.effectSheet14;
                return;
            case 15:
                this.animData = GameCanvas.effectSheet15;
                return;
            case 16:
                this.animData = GameCanvas.effectSheet16;
                return;
            case 17:
                this.animData = GameCanvas.effectSheet17;
                return;
            case 18:
                this.animData = GameCanvas.effectSheet18;
                return;
            case 19:
                this.animData = GameCanvas.effectSheet19;
                return;
            case 20:
                this.animData = null;
                return;
        }
    }

    public final void paintLoop(Graphics g, int x, int y, boolean flip) {
        CartoonSheet.drawPartFlipped(g, this.animData.images, this.animData, currentFrame(), x, y, flip, false);
        this.finished = advanceFrame();
    }

    /**
     * A particle whose delay is still >= 0 only counts it down, so a delay of d holds the particle
     * for d + 1 updates. Once moving, a particle's fall speed grows by one each update, so vy = -3
     * gives y steps of -3, -2, -1, 0, 1. At age 11 the particle is marked dead and the inner loop
     * stops. When the last particle's flag is cleared, the burst is skipped from then on and can
     * be reused.
     */
    public final void updateParticles() {
        switch (this.effectType) {
            case 1:
                for (int i = this.particles.length - 1; i >= 0; i--) {
                    if (this.particles[i][this.particles[i].length - 1][0] != 0) {
                        for (int j = this.particles[i].length - 1; j >= 0; j--) {
                            if (this.particles[i][j][9] >= 0) {
                                this.particles[i][j][9]--;
                            } else {
                                this.particles[i][j][1] += this.particles[i][j][3];
                                this.particles[i][j][2] += this.particles[i][j][4] + this.particles[i][j][5];
                                this.particles[i][j][5]++;
                                this.particles[i][j][8]++;
                                if (this.particles[i][j][8] >= this.particles[i][j].length - 1) {
                                    this.particles[i][j][0] = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws only particles whose delay has run out, each as a square centred on its position.
     * Colour follows age through the palette and then alternates between its last two entries, so
     * ages 8, 9 and 10 use entries 7, 6 and 7. At age 2 the square is 3 pixels wide and offset by
     * 1.
     */
    public final void paintParticles(Graphics g, boolean visible) {
        if (visible) {
            switch (this.effectType) {
                case 1:
                    for (int i = this.particles.length - 1; i >= 0; i--) {
                        if (this.particles[i][this.particles[i].length - 1][0] != 0) {
                            for (int j = this.particles[i].length - 1; j >= 0; j--) {
                                if (this.particles[i][j][9] < 0) {
                                    g.setColor(this.particles[i][j][8] < this.palette.length ? this.palette[this.particles[i][j][8]] : this.particles[i][j][8] % 2 == 0 ? this.palette[this.palette.length - 1] : this.palette[this.palette.length - 2]);
                                    g.fillRect(this.particles[i][j][1] - (this.sizes[this.particles[i][j][8]] / 2), this.particles[i][j][2] - (this.sizes[this.particles[i][j][8]] / 2), this.sizes[this.particles[i][j][8]], this.sizes[this.particles[i][j][8]]);
                                }
                            }
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Takes the first burst, searching from the end, whose last flag is not 1 and launches all its
     * particles from (x, y). If every burst is live, nothing spawns.
     */
    public final void spawnParticles(int x, int y, int direction, int speed) {
        for (int i = this.particles.length - 1; i >= 0; i--) {
            if (this.particles[i][this.particles[i].length - 1][0] != 1) {
                for (int j = this.particles[i].length - 1; j >= 0; j--) {
                    this.particles[i][j][0] = 1;
                    int dir = ImageUtil.randomInRange(0, 360);
                    int spd = ImageUtil.randomInRange(speed - 1, speed + 1);
                    this.particles[i][j][1] = x;
                    this.particles[i][j][2] = y;
                    // The >> 8 divides speed times ImageUtil's trig value by 256. Sine is negated
                    // so that a positive sine moves the particle up the screen.
                    this.particles[i][j][3] = (spd * ImageUtil.cosine(dir)) >> 8;
                    this.particles[i][j][4] = (0 - spd * ImageUtil.sine(dir)) >> 8;
                    this.particles[i][j][5] = 0;
                    this.particles[i][j][8] = 0;
                    this.particles[i][j][9] = ImageUtil.random(2);
                }
                return;
            }
        }
    }

    /**
     * Splits each colour into 8-bit red, green and blue and adds (end - start) / 8 per step,
     * truncated, for entries 1 to 6; entry 7 is then forced to end. For red going from 0 to 255
     * the step is 31, giving 0, 31, 62, 93, 124, 155, 186, 255.
     */
    private static int[] interpolateColors(int start, int end, int count) {
        int sr = start >> 16;
        int sg = (start & 65535) >> 8;
        int sb = start & 255;
        int er = end >> 16;
        int eg = (end & 65535) >> 8;
        int eb = end & 255;
        int[][] components = new int[8][3];
        int[] colors = new int[8];
        components[0][0] = sr;
        components[0][1] = sg;
        components[0][2] = sb;
        colors[0] = start;
        int stepR = (er - sr) / components.length;
        int stepG = (eg - sg) / components.length;
        int stepB = (eb - sb) / components.length;
        for (int i = 1; i < colors.length; i++) {
            components[i][0] = components[i - 1][0] + stepR;
            components[i][1] = components[i - 1][1] + stepG;
            components[i][2] = components[i - 1][2] + stepB;
            colors[i] = (components[i][0] << 16) + (components[i][1] << 8) + components[i][2];
        }
        components[7][0] = er;
        components[7][1] = eg;
        components[7][2] = eb;
        colors[7] = end;
        return colors;
    }

    /**
     * Plays row 3 on its own counters with advanceFrame's duration rule, never mirrored and with
     * no state, active or pause checks. The index is wrapped again before drawing in case the row
     * is shorter than the stored index.
     */
    public final void paintCycle(Graphics g, int scaleX, int x, int y, boolean flip, boolean hitPause) {
        if (this.cycleIndex >= this.animData.layerIds[3].length) {
            this.cycleIndex = (short) 0;
        }
        CartoonSheet.drawPartFlipped(g, this.animData.images, this.animData, this.animData.layerIds[3][this.cycleIndex], x, y, false, false);
        this.cycleTick = (short) (this.cycleTick + 1);
        if (this.cycleTick > this.animData.layerFlags[3][this.cycleIndex]) {
            this.cycleIndex = (short) (this.cycleIndex + 1);
            this.cycleTick = (short) 0;
            if (this.cycleIndex >= this.animData.layerIds[3].length) {
                this.cycleIndex = (short) 0;
            }
        }
    }

    /**
     * Gated like paintWithHitBox, but never mirrors, builds no hit box and advances only when
     * advance is true, whether or not the game is paused.
     */
    public final void paintStatic(Graphics g, boolean advance, int x, int y) {
        if (BattleScreen.getInstance().getState() != 2) {
            if (BattleScreen.getInstance().getState() != 13) {
                if (BattleScreen.getInstance().getState() != 1) {
                    if (!this.active) {
                        return;
                    }
                    CartoonSheet.drawPartFlipped(g, this.animData.images, this.animData, currentFrame(), x, y, false, false);
                    if (advance) {
                        this.finished = advanceFrame();
                        return;
                    }
                    return;
                }
            }
        }
        this.active = false;
    }

    /**
     * Skips drawing in battle states 1, 2, 13 and 14 without deactivating. Otherwise it mirrors
     * the sprite when the active player's act state is 3.
     */
    public final void paintFrame(Graphics g, boolean advance, int x, int y, boolean flip, boolean loop) {
        if (BattleScreen.getInstance().getState() != 2) {
            if (BattleScreen.getInstance().getState() != 13) {
                if (BattleScreen.getInstance().getState() != 14) {
                    if (BattleScreen.getInstance().getState() != 1) {
                        if (!this.active) {
                            return;
                        }
                        if (BattleScreen.activeIndex != -1 && GameCanvas.players[BattleScreen.activeIndex].getActState() == 3) {
                            flip = true;
                        }
                        CartoonSheet.drawPartFlipped(g, this.animData.images, this.animData, currentFrame(), x, y, flip, false);
                        if (advance) {
                            this.finished = advanceFrame();
                        }
                        return;
                    }
                }
            }
        }
    }
}
