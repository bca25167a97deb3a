import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Animation sheets with their images in the file (CartoonSheet.loadSheet) and their motion 3 cycle (AnimationPlayer). */
public class CartoonSheetTest {
  static final int RED = 0xFFFF0000;

  @BeforeClass
  public static void device() throws Exception {
    Device.start(null);
  }

  /**
   * A sheet of the given version and anchor mode: one 3x2 red frame per image, part 0 that frame at (0,0), four
   * motions of which motion 3 has the given number of cells (each part 0, shown one tick).
   */
  static CartoonSheet sheet(String version, int mode, int images, int motion3Cells) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(version);
    out.writeByte(0);
    out.writeShort(images);
    out.writeByte(mode);
    out.writeBoolean(false);                 // frame ids as bytes
    for (int i = 0; i < images; i++) {
      out.writeByte(i);
      out.writeByte(i);                      // image, srcX, srcY, width, height
      out.writeShort(0); out.writeShort(0); out.writeShort(3); out.writeShort(2);
      if (mode == 0) { out.writeShort(0); out.writeShort(0); }
    }
    out.writeShort(1);                       // part 0: frame 0 at (0,0)
    out.writeShort(1);
    out.writeByte(0); out.writeShort(0); out.writeShort(0); out.writeShort(0);
    out.writeShort(4);
    for (int motion = 0; motion < 4; motion++) {
      int cells = motion == 3 ? motion3Cells : 1;
      out.writeShort(cells);
      for (int c = 0; c < cells; c++) { out.writeShort(0); out.writeByte(0); out.writeShort(0); }
    }
    out.writeInt(images);
    for (int i = 0; i < images; i++) {
      out.writeInt(3); out.writeInt(2);
      out.writeByte(2);                      // a byte per pixel
      out.writeInt(1); out.writeInt(RED);
      for (int p = 0; p < 6; p++) out.writeByte(0);
    }
    Device.resource("/test/sheet.ani", bytes.toByteArray());
    return CartoonSheet.loadSheet("/test/sheet.ani");
  }

  static int pixel(Image img, int x, int y) {
    int[] px = new int[1];
    img.getRGB(px, 0, 1, x, y, 1, 1);
    return px[0];
  }

  @Test
  public void aDerivedAnchorPutsTheFramesLastPixelOnThePointAndAWrongVersionGivesNoSheet() throws Exception {
    CartoonSheet anchored = sheet("CartoonEditV1.0.0", 3, 2, 1); // mode 3: anchor (width-1, height-1)
    assertNotNull(anchored);
    Image target = Image.createImage(20, 20);
    CartoonSheet.drawPartFlipped(target.getGraphics(), anchored.images, anchored, 0, 10, 10, false, false);
    assertEquals(RED, pixel(target, 10, 10));
    assertEquals(RED, pixel(target, 8, 9));
    assertEquals(0xFFFFFFFF, pixel(target, 11, 10));
    assertEquals(0xFFFFFFFF, pixel(target, 7, 9));

    assertNull(sheet("CartoonEditV0.9", 0, 1, 1));
  }

  @Test
  public void theMotion3CycleStartsOverOnASheetWhoseCycleIsShorter() throws Exception {
    AnimationPlayer ring = new AnimationPlayer();
    ring.animData = sheet("CartoonEditV1.0.0", 0, 2, 3);
    Graphics g = Image.createImage(20, 20).getGraphics();
    ring.paintCycle(g, 3, 10, 10, false, false);
    ring.paintCycle(g, 3, 10, 10, false, false); // now at cell 2 of 3
    ring.animData = sheet("CartoonEditV1.0.0", 0, 2, 1);
    Image target = Image.createImage(20, 20);
    ring.paintCycle(target.getGraphics(), 3, 10, 10, false, false);
    assertEquals(RED, pixel(target, 10, 10));
  }
}
