/*
 * Animates a field of ambient particles whose behaviour depends on mode. Mode 0 is white dots
 * drifting down, mode 1 images drifting left across the map, mode 2 short white diagonal strokes
 * scattered again every frame, and mode 5 animated sprites falling down the screen. Mode 4 and any
 * other mode do nothing. init seeds parallel arrays of x, y and a per-mode kind value, and each
 * paint call first draws and then moves every particle, so painting also drives the motion. The
 * image and the sheet are static and are loaded by the first instance that needs them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleField {
    private short[] xs;
    private short[] ys;
    /**
     * The meaning depends on mode: dot shape in mode 0, leftward speed in mode 1 and fall speed in
     * mode 5.
     */
    private short[] kinds;
    private int mode;
    private static Image image = null;
    private static CartoonSheet animation = null;
    private Random random = new Random();
    private AnimationState[] animators = null;

    public ParticleField(int mode, int count) {
        init(count, mode);
    }

    private void init(int count, int mode) {
        this.mode = mode;
        this.xs = new short[count];
        this.ys = new short[count];
        this.kinds = new short[count];
        switch (this.mode) {
            case 0:
                for (int i = 0; i < this.xs.length; i++) {
                    // Math.abs of nextInt() % w always lies in 0 to w - 1, so w = 240 gives
                    // 0..239.
                    this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                    // abs(n % 10) is 0..9. Values 6 to 9 give kind 0, a 2x2 square, and the rest
                    // give kind 1, a single pixel.
                    this.kinds[i] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 0 : 1);
                }
                return;
            case 1:
                for (int i = 0; i < this.xs.length; i++) {
                    // These positions span the map rather than the screen, and paint subtracts the
                    // camera offset from them.
                    this.xs[i] = (short) Math.abs(this.random.nextInt() % (TileMap.mapRows * TileMap.tileWidth));
                    this.ys[i] = (short) Math.abs(this.random.nextInt() % (TileMap.mapCols * TileMap.tileWidth));
                    this.kinds[i] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 2 : 4);
                }
                if (image == null) {
                    image = ImageUtil.loadImage("/ui/wu.gxz");
                    return;
                }
                return;
            case 2:
                for (int i = 0; i < this.xs.length; i++) {
                    this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                }
                return;
            default:
                return;
            case 4:
                return;
            case 5:
                if (animation == null) {
                    animation = CartoonSheet.loadSheet("/ani/gunshi.ani");
                }
                this.animators = new AnimationState[count];
                for (int i = 0; i < this.xs.length; i++) {
                    this.animators[i] = new AnimationState(animation);
                    this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                    // Fall speed in pixels per paint call.
                    this.kinds[i] = (short) ImageUtil.randomInRange(8, 15);
                    this.animators[i].restartAt(ImageUtil.randomInRange(0, 8));
                }
                return;
        }
    }

    public final void paint(Graphics g) {
        switch (this.mode) {
            case 0:
                g.setColor(16777215);
                for (int i = 0; i < this.xs.length; i++) {
                    if (this.kinds[i] == 0) {
                        g.fillRect(this.xs[i], this.ys[i], 2, 2);
                    } else {
                        g.drawLine(this.xs[i], this.ys[i], this.xs[i], this.ys[i]);
                    }
                }
                for (int i = 0; i < this.xs.length; i++) {
                    // Each call shifts a dot by -2..2 horizontally and moves it down 1..4 pixels.
                    // A dot leaving through the bottom, top or right edge is placed again at a
                    // random spot on screen.
                    this.xs[i] += this.random.nextInt() % 3;
                    this.ys[i] += 1 + Math.abs(this.random.nextInt() % 4);
                    if (this.ys[i] >= GameCanvas.screenHeight || this.ys[i] <= 0 || this.xs[i] >= GameCanvas.screenWidth) {
                        this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                        this.ys[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                        this.kinds[i] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 0 : 1);
                    }
                }
                return;
            case 1:
                for (int i = 0; i < this.xs.length; i++) {
                    g.drawImage(image, this.xs[i] - TileMap.cameraX, this.ys[i] - TileMap.cameraY, 0);
                }
                for (int i = 0; i < this.xs.length; i++) {
                    // Moves left by its speed of 2 or 4. Only once the whole image is past the
                    // left edge does the particle restart at the right extent with a new row and
                    // speed.
                    this.xs[i] -= this.kinds[i];
                    if (this.xs[i] + image.getWidth() < 0) {
                        this.xs[i] = (short) (TileMap.mapRows * TileMap.tileWidth);
                        this.ys[i] = (short) Math.abs(this.random.nextInt() % (TileMap.mapCols * TileMap.tileWidth));
                        this.kinds[i] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 2 : 4);
                    }
                }
                return;
            case 2:
                g.setColor(16777215);
                for (int i = 0; i < this.xs.length; i++) {
                    g.drawLine(this.xs[i], this.ys[i], this.xs[i] + 4, this.ys[i] + 4);
                }
                // Every stroke moves to a new random spot after each draw, so the strokes flicker
                // rather than travel.
                for (int i = 0; i < this.xs.length; i++) {
                    this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                }
                return;
            default:
                return;
            case 4:
                return;
            case 5:
                // Each AnimationState serves as a small player: frame picks the row, tickCount the
                // column and partIndex counts ticks, using the d + 1 rule of AnimationPlayer.
                // Pausing stops the animation but not the fall below.
                for (int i = 0; i < this.animators.length; i++) {
                    CartoonSheet.drawPartOriented(g, this.animators[i].sheet.images, this.animators[i].sheet, this.animators[i].sheet.layerIds[this.animators[i].frame][this.animators[i].tickCount], this.xs[i], this.ys[i], 0);
                    if (!GameCanvas.paused) {
                        this.animators[i].partIndex = (short) (this.animators[i].partIndex + 1);
                        if (this.animators[i].partIndex > this.animators[i].sheet.layerFlags[this.animators[i].frame][this.animators[i].tickCount]) {
                            this.animators[i].tickCount = (short) (this.animators[i].tickCount + 1);
                            this.animators[i].partIndex = 0;
                            if (this.animators[i].tickCount >= this.animators[i].sheet.layerIds[this.animators[i].frame].length) {
                                this.animators[i].tickCount = 0;
                            }
                        }
                    }
                }
                for (int i = 0; i < this.xs.length; i++) {
                    this.ys[i] += this.kinds[i];
                    // A sprite reaching the bottom restarts at y = -10, just above the screen,
                    // with a new column, speed and animation start.
                    if (this.ys[i] >= GameCanvas.screenHeight) {
                        this.kinds[i] = (short) ImageUtil.randomInRange(8, 15);
                        this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                        this.ys[i] = -10;
                        this.animators[i].restartAt(ImageUtil.randomInRange(0, 8));
                    }
                }
                return;
        }
    }
}
