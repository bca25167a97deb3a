import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleField {
    private short[] xs;
    private short[] ys;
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
                    this.xs[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                    this.kinds[i] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 0 : 1);
                }
                return;
            case 1:
                for (int i2 = 0; i2 < this.xs.length; i2++) {
                    this.xs[i2] = (short) Math.abs(this.random.nextInt() % (TileMap.mapRows * TileMap.tileWidth));
                    this.ys[i2] = (short) Math.abs(this.random.nextInt() % (TileMap.mapCols * TileMap.tileWidth));
                    this.kinds[i2] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 2 : 4);
                }
                if (image == null) {
                    image = ImageUtil.loadImage("/ui/wu.gxz");
                    return;
                }
                return;
            case 2:
                for (int i3 = 0; i3 < this.xs.length; i3++) {
                    this.xs[i3] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i3] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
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
                for (int i4 = 0; i4 < this.xs.length; i4++) {
                    this.animators[i4] = new AnimationState(animation);
                    this.xs[i4] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i4] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                    this.kinds[i4] = (short) ImageUtil.randomInRange(8, 15);
                    this.animators[i4].restartAt(ImageUtil.randomInRange(0, 8));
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
                for (int i2 = 0; i2 < this.xs.length; i2++) {
                    short[] sArr = this.xs;
                    int i3 = i2;
                    sArr[i3] = (short) (sArr[i3] + (this.random.nextInt() % 3));
                    short[] sArr2 = this.ys;
                    int i4 = i2;
                    sArr2[i4] = (short) (sArr2[i4] + 1 + Math.abs(this.random.nextInt() % 4));
                    if (this.ys[i2] >= GameCanvas.screenHeight || this.ys[i2] <= 0 || this.xs[i2] >= GameCanvas.screenWidth) {
                        this.xs[i2] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                        this.ys[i2] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                        this.kinds[i2] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 0 : 1);
                    }
                }
                return;
            case 1:
                for (int i5 = 0; i5 < this.xs.length; i5++) {
                    g.drawImage(image, this.xs[i5] - TileMap.cameraX, this.ys[i5] - TileMap.cameraY, 0);
                }
                for (int i6 = 0; i6 < this.xs.length; i6++) {
                    short[] sArr3 = this.xs;
                    int i7 = i6;
                    sArr3[i7] = (short) (sArr3[i7] - this.kinds[i6]);
                    if (this.xs[i6] + image.getWidth() < 0) {
                        this.xs[i6] = (short) (TileMap.mapRows * TileMap.tileWidth);
                        this.ys[i6] = (short) Math.abs(this.random.nextInt() % (TileMap.mapCols * TileMap.tileWidth));
                        this.kinds[i6] = (short) (Math.abs(this.random.nextInt() % 10) > 5 ? 2 : 4);
                    }
                }
                return;
            case 2:
                g.setColor(16777215);
                for (int i8 = 0; i8 < this.xs.length; i8++) {
                    g.drawLine(this.xs[i8], this.ys[i8], this.xs[i8] + 4, this.ys[i8] + 4);
                }
                for (int i9 = 0; i9 < this.xs.length; i9++) {
                    this.xs[i9] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                    this.ys[i9] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenHeight);
                }
                return;
            default:
                return;
            case 4:
                return;
            case 5:
                for (int i10 = 0; i10 < this.animators.length; i10++) {
                    CartoonSheet.drawPartOriented(g, this.animators[i10].sheet.images, this.animators[i10].sheet, this.animators[i10].sheet.layerIds[this.animators[i10].frame][this.animators[i10].tickCount], this.xs[i10], this.ys[i10], 0);
                    if (!GameCanvas.paused) {
                        AnimationState animationState = this.animators[i10];
                        animationState.partIndex = (short) (animationState.partIndex + 1);
                        if (this.animators[i10].partIndex > this.animators[i10].sheet.layerFlags[this.animators[i10].frame][this.animators[i10].tickCount]) {
                            AnimationState animationState2 = this.animators[i10];
                            animationState2.tickCount = (short) (animationState2.tickCount + 1);
                            this.animators[i10].partIndex = 0;
                            if (this.animators[i10].tickCount >= this.animators[i10].sheet.layerIds[this.animators[i10].frame].length) {
                                this.animators[i10].tickCount = 0;
                            }
                        }
                    }
                }
                for (int i11 = 0; i11 < this.xs.length; i11++) {
                    short[] sArr4 = this.ys;
                    int i12 = i11;
                    sArr4[i12] = (short) (sArr4[i12] + this.kinds[i11]);
                    if (this.ys[i11] >= GameCanvas.screenHeight) {
                        this.kinds[i11] = (short) ImageUtil.randomInRange(8, 15);
                        this.xs[i11] = (short) Math.abs(this.random.nextInt() % GameCanvas.screenWidth);
                        this.ys[i11] = -10;
                        this.animators[i11].restartAt(ImageUtil.randomInRange(0, 8));
                    }
                }
                return;
        }
    }
}
