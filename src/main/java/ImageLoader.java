/*
 * Decodes a palette-based image format into MIDP images whose palette entries are ARGB ints.
 * decodeImage reads from a byte array and is used by loadImages on entries from ResourcePack.
 * loadImage reads a classpath resource. Both parse the same header and run the same nine-mode
 * pixel decoder, so a format change has to be made in both. A failed header read returns null, and
 * an unknown mode yields an image whose pixels are all 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  /**
   * Returns value times 2 to the power count by shifting once per step, so shiftLeft(1, 3) = 8. A
   * count of zero or less returns value unchanged.
   */
  private static final int shiftLeft(int value, int count)
  {
    while (true)
    {
      if (count <= 0)
        return value;
      count--;
      value <<= 1;
    }
  }

  /**
   * Gives the bits needed to hold an index below value by counting shifts of value - 1 down to
   * zero. For example, 16 gives 4 bits, 5 gives 3 bits and 2 gives 1 bit; 1 is forced to 1 bit.
   */
  private static final int bitsNeeded(int value)
  {
    int bits = 0;
    for (int rest = value - 1; rest != 0; rest >>= 1)
      bits++;
    if (value == 1)
      bits = 1;
    return bits;
  }

  private static Image decodeImage(byte[] bytes)
  {
    ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
    DataInputStream dataIn = new DataInputStream(byteIn);
    int width;
    int height;
    int paletteSize;
    int[] palette;
    byte mode;
    byte[] data;
    try
    {
      // header: one skipped int, width, height, palette, encoding mode, pixel data
      dataIn.readInt();
      width = dataIn.readInt();
      height = dataIn.readInt();
      paletteSize = dataIn.readInt();
      palette = new int[paletteSize];
      for (int k = 0; k < paletteSize; k++)
        palette[k] = dataIn.readInt();
      mode = dataIn.readByte();
      data = new byte[dataIn.readInt()];
      dataIn.read(data, 0, data.length);
      dataIn.close();
      byteIn.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    // Every mode fills exactly width times height ARGB pixels in row order.
    int count = width * height;
    int[] pixels = new int[count];
    // Only modes 6 and 9 use these. A byte's low indexBits bits are the palette index and its high
    // bits are the run length. With 4 colours, indexBits is 2 and indexMask is 3.
    int indexBits = bitsNeeded(paletteSize);
    int indexMask = shiftLeft(1, indexBits) - 1;
    int pos = 0;
    int out = 0;
    // modes 1-5 hold packed palette indices, 6-9 run-length encoded data
    switch (mode)
    {
    // One unsigned byte per pixel, used directly as the palette index.
    case 1:
      for (int k = 0; k < count; k++)
        pixels[k] = palette[(data[k] & 0xFF)];
      break;
    // 1-bit indices, eight per byte, lowest bit first. The out checks stop mid-byte when the pixel
    // count is not a multiple of eight.
    case 2:
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 1 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 2 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 3 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 4 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 5 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 6 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 7 & 0x1)];
        pos++;
      }
      break;
    // 2-bit indices, four per byte, lowest bits first.
    case 3:
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0x3)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 2 & 0x3)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 4 & 0x3)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 6 & 0x3)];
        pos++;
      }
      break;
    case 4:
      // 3-bit indices, eight of them spread over three bytes
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0x7)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 3 & 0x7)];
        if (out >= count)
          break;
        // The third pixel takes its low two bits from bits 6–7 of the first byte and its high bit
        // from bit 0 of the second byte. For example, 0b10 with bit 1 gives index 6.
        int target = out++;
        int low = data[pos] >> 6 & 0x3;
        pos++;
        pixels[target] = palette[(low | ((data[pos] << 2) & 0x4))];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 1 & 0x7)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 4 & 0x7)];
        if (out >= count)
          break;
        int target2 = out++;
        int low2 = data[pos] >> 7 & 0x1;
        pos++;
        // The sixth pixel takes bit 7 of the second byte as its low bit and bits 0–1 of the third
        // byte as its upper two bits.
        pixels[target2] = palette[(low2 | ((data[pos] << 1) & 0x6))];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 2 & 0x7)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 5 & 0x7)];
        pos++;
      }
      break;
    // 4-bit indices, low nibble first, so an odd pixel count leaves the last high nibble unused.
    case 5:
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0xF)];
        if (out < count)
          pixels[(out++)] = palette[(data[pos] >> 4 & 0xF)];
        pos++;
      }
      break;
    // Writes run + 1 pixels, because the loop runs while run-- > -1. With 4 colours, byte 0x0E
    // gives index 2 and run 3, so 4 pixels are written.
    case 6:
      while (out < count)
      {
        int value = data[(pos++)] & 0xFF;
        int color = palette[(value & indexMask)];
        int run = value >> indexBits;
        while (run-- > -1)
          pixels[(out++)] = color;
      }
      break;
    // A byte below paletteSize is a single literal pixel. Otherwise it repeats the palette entry
    // of the next byte value + 1 times. With 16 colours, bytes 20 then 3 give 21 pixels of
    // palette[3].
    case 7:
      while (out < count)
      {
        int value = data[(pos++)] & 0xFF;
        if (value < paletteSize)
        {
          pixels[(out++)] = palette[value];
          continue;
        }
        while (value-- > -1)
          pixels[(out++)] = palette[(data[pos] & 0xFF)];
        pos++;
      }
      break;
    // The data is (run, index) byte pairs, each filling run + 1 pixels.
    case 8:
      while (out < count)
      {
        int run = data[(pos++)] & 0xFF;
        int color = palette[(data[(pos++)] & 0xFF)];
        while (run-- > -1)
          pixels[(out++)] = color;
      }
      break;
    // Stops when the input bytes run out, not when the pixel count is reached. A clear top bit
    // decodes the low 7 bits as in mode 6. A set top bit repeats the next byte's entry low7 + 1
    // times, so 0x85 then 2 gives 6 pixels of palette[2].
    case 9:
      while (pos < data.length)
      {
        int value = data[(pos++)] & 0xFF;
        int flag = value >> 7;
        int rest = value & 0x7F;
        if (flag == 0)
        {
          int color = palette[(rest & indexMask)];
          int run = rest >> indexBits;
          while (run-- > -1)
            pixels[(out++)] = color;
          continue;
        }
        while (rest-- > -1)
          pixels[(out++)] = palette[(data[pos] & 0xFF)];
        pos++;
      }
      break;
    default:
      break;
    }
    // Passing true makes the alpha byte of each palette entry take effect, so entries with zero
    // alpha draw as transparent.
    return Image.createRGBImage(pixels, width, height, true);
  }

  public static final Image loadImage(String path)
  {
    DataInputStream dataIn = new DataInputStream("".getClass().getResourceAsStream(path));
    int width;
    int height;
    int paletteSize;
    int[] palette;
    byte mode;
    byte[] data;
    try
    {
      // header: one skipped int, width, height, palette, encoding mode, pixel data
      dataIn.readInt();
      width = dataIn.readInt();
      height = dataIn.readInt();
      paletteSize = dataIn.readInt();
      palette = new int[paletteSize];
      for (int k = 0; k < paletteSize; k++)
        palette[k] = dataIn.readInt();
      mode = dataIn.readByte();
      data = new byte[dataIn.readInt()];
      // readFully throws EOFException when the resource holds fewer bytes than declared, and the
      // catch then returns null.
      dataIn.readFully(data);
      dataIn.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    int count = width * height;
    int[] pixels = new int[count];
    // Same index split as in decodeImage. With 16 colours, 4 bits hold the index and the remaining
    // high bits hold the run.
    int indexBits = bitsNeeded(paletteSize);
    int indexMask = shiftLeft(1, indexBits) - 1;
    int pos = 0;
    int out = 0;
    // modes 1-5 hold packed palette indices, 6-9 run-length encoded data
    switch (mode)
    {
    case 1:
      for (int k = 0; k < count; k++)
        pixels[k] = palette[(data[k] & 0xFF)];
      break;
    case 2:
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 1 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 2 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 3 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 4 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 5 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 6 & 0x1)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 7 & 0x1)];
        pos++;
      }
      break;
    case 3:
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0x3)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 2 & 0x3)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 4 & 0x3)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 6 & 0x3)];
        pos++;
      }
      break;
    case 4:
      // 3-bit indices, eight of them spread over three bytes
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0x7)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 3 & 0x7)];
        if (out >= count)
          break;
        int target = out++;
        int low = data[pos] >> 6 & 0x3;
        pos++;
        // Bits 6–7 of one byte plus bit 0 of the next give the third 3-bit index.
        pixels[target] = palette[(low | ((data[pos] << 2) & 0x4))];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 1 & 0x7)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 4 & 0x7)];
        if (out >= count)
          break;
        int target2 = out++;
        int low2 = data[pos] >> 7 & 0x1;
        pos++;
        // Bit 7 of the second byte plus bits 0–1 of the third give the sixth index.
        pixels[target2] = palette[(low2 | ((data[pos] << 1) & 0x6))];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 2 & 0x7)];
        if (out >= count)
          break;
        pixels[(out++)] = palette[(data[pos] >> 5 & 0x7)];
        pos++;
      }
      break;
    case 5:
      while (out < count)
      {
        pixels[(out++)] = palette[(data[pos] & 0xF)];
        if (out < count)
          pixels[(out++)] = palette[(data[pos] >> 4 & 0xF)];
        pos++;
      }
      break;
    case 6:
      while (out < count)
      {
        int value = data[(pos++)] & 0xFF;
        int color = palette[(value & indexMask)];
        int run = value >> indexBits;
        // Each run byte writes run + 1 copies, so a run field of 0 still writes one pixel.
        while (run-- > -1)
          pixels[(out++)] = color;
      }
      break;
    case 7:
      while (out < count)
      {
        int value = data[(pos++)] & 0xFF;
        if (value < paletteSize)
        {
          pixels[(out++)] = palette[value];
          continue;
        }
        while (value-- > -1)
          pixels[(out++)] = palette[(data[pos] & 0xFF)];
        pos++;
      }
      break;
    case 8:
      while (out < count)
      {
        int run = data[(pos++)] & 0xFF;
        int color = palette[(data[(pos++)] & 0xFF)];
        while (run-- > -1)
          pixels[(out++)] = color;
      }
      break;
    case 9:
      // Ends on input length rather than pixel count, the same as mode 9 in decodeImage.
      while (pos < data.length)
      {
        int value = data[(pos++)] & 0xFF;
        int flag = value >> 7;
        int rest = value & 0x7F;
        if (flag == 0)
        {
          int color = palette[(rest & indexMask)];
          int run = rest >> indexBits;
          while (run-- > -1)
            pixels[(out++)] = color;
          continue;
        }
        while (rest-- > -1)
          pixels[(out++)] = palette[(data[pos] & 0xFF)];
        pos++;
      }
      break;
    default:
      break;
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  /**
   * images[k] is decoded from the pack entry named names[k]. Each raw entry is set to null once
   * decoded, so it can be collected while later entries decode. An entry whose header fails to
   * parse leaves a null slot. Any exception thrown outside decodeImage's own catch returns null
   * for the whole array.
   */
  public static final Image[] loadImages(String packPath, String[] names)
  {
    byte[][] entries = null;
    Image[] images = null;
    try
    {
      entries = ResourcePack.readEntries(packPath, names);
      images = new Image[names.length];
      for (int k = 0; k < names.length; k++)
      {
        images[k] = decodeImage(entries[k]);
        entries[k] = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return images;
  }
}
