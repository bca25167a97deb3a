/*
 * Builds a small font file in memory, hands it to the emulated device as a resource and checks
 * FrameLoader.getFrame: a character stored in the file gets its own 32-byte glyph, and a character
 * missing from the file gets the glyph of the first entry.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class FrameLoaderTest {
  private static byte[] glyph(int seed) {
    byte[] g = new byte[32];
    // Byte i is seed + i, so glyph(1) and glyph(100) differ at every byte; 100 + 31 = 131 wraps to
    // -125 in the cast.
    for (int i = 0; i < 32; i++) g[i] = (byte) (seed + i);
    return g;
  }

  @Test
  public void knownCharacterGetsItsGlyphAndUnknownGetsGlyphZero() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(12);
    out.writeShort(2);
    out.writeShort(0); out.writeShort('口'); out.write(glyph(1));
    out.writeShort(0); out.writeShort('A'); out.write(glyph(100));
    Device.resource("/test/font.dat", bytes.toByteArray());

    FrameLoader.load("/test/font.dat");

    assertArrayEquals(glyph(100), FrameLoader.getFrame('A'));
    // 'Z' is not in the file, so it falls back to the first entry's glyph, glyph(1).
    assertArrayEquals(glyph(1), FrameLoader.getFrame('Z'));
  }
}
