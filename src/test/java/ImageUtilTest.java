/*
 * Checks two ImageUtil helpers on a device started once for the class: randomInRange must return
 * both ends of its inclusive range, and drawRegion with MIRROR must reverse the copied pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageUtilTest {
  @BeforeClass
  public static void device() throws Exception {
    Device.start(null);
  }

  @Test
  public void randomInRangeReachesBothBoundsAndNeverPassesThem() {
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    // With six possible values, a bound is missed in all 2000 draws with chance (5/6)^2000, so a
    // failure here means a wrong range.
    for (int i = 0; i < 2000; i++) {
      int v = ImageUtil.randomInRange(-2, 3);
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    assertEquals(-2, min);
    assertEquals(3, max);
  }

  @Test
  public void regionDrawAppliesItsTransformToThePixels() {
    int r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF, w = 0xFFFFFFFF;
    Image source = Image.createRGBImage(new int[] {r, g, b, w, w, w}, 3, 2, true);
    Image target = Image.createImage(3, 1);
    // Only the 3x1 top row r, g, b is copied, and MIRROR writes it to the target as b, g, r.
    ImageUtil.drawRegion(target.getGraphics(), source, 0, 0, 3, 1, 0, 0, ImageUtil.MIRROR);
    int[] px = new int[3];
    target.getRGB(px, 0, 3, 0, 0, 3, 1);
    assertArrayEquals(new int[] {b, g, r}, px);
  }
}
