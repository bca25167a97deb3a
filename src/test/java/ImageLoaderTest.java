import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageLoaderTest {
  /**
   * Fully opaque colours, so the pixels read back can be compared as they are.
   */
  static final int A = 0xFF112233, B = 0xFF445566, C = 0xFF778899, D = 0xFFAABBCC;

  @BeforeClass
  public static void device() throws Exception {
    Device.start(null);
  }

  static byte[] image(int w, int h, int[] palette, int mode, int... data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Layout: an int 0, width, height, palette size, the palette's ARGB ints, the mode byte, the
    // data length, then the data bytes.
    out.writeInt(0);
    out.writeInt(w);
    out.writeInt(h);
    out.writeInt(palette.length);
    for (int c : palette) out.writeInt(c);
    out.writeByte(mode);
    out.writeInt(data.length);
    for (int b : data) out.writeByte(b);
    return bytes.toByteArray();
  }

  static int[] pixels(Image img) {
    int[] px = new int[img.getWidth() * img.getHeight()];
    img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    return px;
  }

  static int[] load(byte[] file) throws IOException {
    Device.resource("/test/img.mpng", file);
    return pixels(ImageLoader.loadImage("/test/img.mpng"));
  }

  @Test
  public void paletteModesDecodeToTheRightPixels() throws Exception {
    // Pixels run on across rows: in mode 2, 0x09 gives B,A,A,B,A,A,A,A read from the low bit, so
    // the 5-wide second row starts mid-byte. In mode 3, 0x93 gives the indices 3,0,1,2. In modes 6
    // and 8 a stored run n means n+1 pixels: (2<<2)|2 is 3 × C. In mode 9, 0x82 means 2+1 pixels
    // of the next index 3.
    int[] two = {A, B}, four = {A, B, C, D};
    // The eight-entry palette repeats the four colours, so the 3-bit indices 4 to 7 read back as A
    // to D.
    int[] eight = {A, B, C, D, A, B, C, D};
    // 1: a byte per pixel
    assertArrayEquals(new int[] {B, A, C, D}, load(image(2, 2, four, 1, 1, 0, 2, 3)));
    // 2: 1 bit per pixel, lowest bit first
    assertArrayEquals(new int[] {B, A, A, B, A, A, A, A, B, A}, load(image(5, 2, two, 2, 0x09, 0x01)));
    // 3: 2 bits per pixel, lowest bits first
    assertArrayEquals(new int[] {D, A, B, C, B}, load(image(5, 1, four, 3, 0x93, 0x01)));
    // 4: 3 bits per pixel over three bytes (indices 1,2,3,4,5,6,7,0)
    assertArrayEquals(new int[] {B, C, D, A, B, C, D, A}, load(image(8, 1, eight, 4, 0xD1, 0x58, 0x1F)));
    // 5: 4 bits per pixel, low nibble first
    assertArrayEquals(new int[] {C, B, D}, load(image(3, 1, four, 5, 0x12, 0x03)));
    // 6: run in the high bits, colour in the low bits (2 index bits): 3 x C, then 1 x B
    assertArrayEquals(new int[] {C, C, C, B}, load(image(4, 1, four, 6, (2 << 2) | 2, 1)));
    // 7: index below the palette size is one pixel, else (v+1) pixels of the next index
    assertArrayEquals(new int[] {D, B, B, B, B, B}, load(image(6, 1, four, 7, 3, 4, 1)));
    // 8: (run, index) pairs
    assertArrayEquals(new int[] {C, C, A}, load(image(3, 1, four, 8, 1, 2, 0, 0)));
    // 9: bit 7 clear = short run in the byte, set = (rest+1) pixels of the next index
    assertArrayEquals(new int[] {B, B, D, D, D}, load(image(5, 1, four, 9, (1 << 2) | 1, 0x82, 3)));
  }

  @Test
  public void packEntriesAreReadByNameInTheAskedOrder() throws Exception {
    byte[] first = image(1, 1, new int[] {A}, 1, 0);
    byte[] second = image(1, 1, new int[] {D}, 1, 0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // A pack holds a short entry count, then for each entry a UTF name, an int length and the
    // image bytes.
    out.writeShort(2);
    out.writeUTF("a_1.mpng"); out.writeInt(first.length); out.write(first);
    out.writeUTF("b_1.mpng"); out.writeInt(second.length); out.write(second);
    Device.resource("/test/p.pkg", bytes.toByteArray());

    // The asked order is the reverse of the file's, so the result must follow the names, not the
    // file order.
    Image[] images = ImageLoader.loadImages("/test/p.pkg", new String[] {"b_1.mpng", "a_1.mpng"});

    assertArrayEquals(new int[] {D}, pixels(images[0]));
    assertArrayEquals(new int[] {A}, pixels(images[1]));
  }
}
