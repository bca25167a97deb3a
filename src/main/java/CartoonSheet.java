import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation sheet: frames (image regions or whole images), parts built from frames, and layer/cell
 * lists. It is loaded by load() plus loadImages(), or by loadSheet() with embedded images. Only
 * load() keeps frameIds, so loadImages() needs a sheet from load().
 */
public final class CartoonSheet
{
  // ─── Fields ──────────────────────────────────────────────────────────────────

  /** Anchor mode of the sheet; decides how each frame's anchor point (slots 5 and 6) is stored or derived. */
  private byte mode;
  /** true when every frame has an image of its own; selects the drawing path in drawPartFlipped(). */
  private boolean newFormat;
  /**
   * Number of frames; frameParams holds frameCount * 7 shorts.
   */
  private int frameCount;
  private int partCount;

  /**
   * Per-frame data, 7 shorts per frame in this layout:
   *   [0] imageIdx  [1] srcX    [2] srcY
   *   [3] frameW    [4] frameH
   *   [5] anchorX   [6] anchorY
   */
  private short[] frameParams;

  /**
   * frameIds[i] = raw frame id in file order, used to build the image file names
   * ({prefix}-{id}_1.mpng). Only set by load().
   */
  private short[] frameIds;

  /**
   * Inverse of the raw frame ids: frameOrder[frameId] = frame index.
   * Used to translate frame-id references of the parts into positions in frameParams.
   */
  private short[] frameOrder;

  /** Part data; partData[partId] = flat short[] of (transform, frameId, x, y) quads. */
  private short[][] partData;

  /** cellData[layer][cell][k] = flat short[] of 4-short entries. */
  public  short[][][][] cellData;

  /** layerIds[layer][cell] = id stored for each cell. */
  public  short[][]     layerIds;
  /** layerFlags[layer][cell] = flag byte per cell. */
  public  short[][]     layerFlags;
  /** Images embedded in the file; set by loadSheet(). */
  public  Image[]       images;

  // ─── Private parsing helper ──────────────────────────────────────────────────

  /**
   * Reads the header, frame params, parts and layer/cell data.
   * Returns a CartoonSheet without images, or null if the version string
   * does not match "CartoonEditV1.0.0". The caller owns the stream.
   */
  private static final CartoonSheet parseSheet(DataInputStream in) throws IOException
  {
    CartoonSheet sheet = new CartoonSheet();
    if(!in.readUTF().equals("CartoonEditV1.0.0"))
      return null;
    in.readByte(); // unused header byte
    // Read unsigned here, so counts up to 65535 are accepted; load() reads the same field as a
    // signed short.
    sheet.frameCount = in.readShort() & 0xFFFF;
    sheet.mode = in.readByte();
    int i = 0, j, k;
    int u = 0, x, y, entryCount, shortCount, pos;
    sheet.frameOrder  = new short[sheet.frameCount];   // raw frame ids until inverted below
    sheet.frameParams = new short[sheet.frameCount * 7];
    x = 0;
    boolean shortIds;
    shortIds = in.readBoolean(); // true: frame ids stored as shorts, false: as bytes
    for(i = 0; i < sheet.frameCount; i++)
    {
      if(shortIds)
      {
        sheet.frameOrder[x++] = in.readShort();
      }else{
        sheet.frameOrder[x ++] = (short)(in.readByte() & 255);
      }
      // The image index is an unsigned byte (0-255); the four fields after it are signed shorts.
      sheet.frameParams[u ++ /* imageIdx */] = (short)(in.readByte() & 255);
      sheet.frameParams[u ++ /* srcX    */] = in.readShort();
      sheet.frameParams[u ++ /* srcY    */] = in.readShort();
      sheet.frameParams[u ++ /* */] = in.readShort(); // frame width
      sheet.frameParams[u ++ /* */] = in.readShort(); // frame height
      // Only modes 0 and 5 store the anchor point in the file
      switch(sheet.mode)
      {
        case 0:
        case 5:
          sheet.frameParams[u ++] = in.readShort();
          sheet.frameParams[u ++] = in.readShort();
          break;
        // Mode 1 keeps the anchor at (0, 0) from the fresh array; u still skips both anchor slots.
        case 1:
          u ++;
          u ++;
          break;
        // Slot 5 = slot 3 - 1: a frame 16 wide gets anchor x 15, and anchor y stays 0.
        case 2:
          sheet.frameParams[u] = (short)(sheet.frameParams[u - 2] - 1);
          u ++;
          u ++;
          break;
        // Both anchor values come from the size: a 16x24 frame gets anchor (15, 23).
        case 3:
          sheet.frameParams[u] = (short)(sheet.frameParams[u - 2] - 1);
          u ++;
          sheet.frameParams[u] = (short)(sheet.frameParams[u - 2] - 1);
          u ++;
          break;
        // Anchor x stays 0 and slot 6 = height - 1.
        case 4:
          u ++;
          sheet.frameParams[u] = (short)(sheet.frameParams[u - 2] - 1);
          u ++;
          break;
      }
    }
    sheet.partCount = in.readShort();
    u = j = k = entryCount = shortCount = pos = 0;
    sheet.partData = new short[sheet.partCount][];
    for(i = 0; i < sheet.partCount; i++)
    {
      // Record count of this part. A record takes 7 bytes in the file (a transform byte and three
      // shorts) and 4 shorts in memory.
      x = in.readShort();
      y = x << 2;         // 4 shorts per record
      u = 0;
      sheet.partData[i] = new short[y];
      while(u < y)
      {
        // Transform code as decoded in drawPartFlipped(), stored unsigned.
        sheet.partData[i][u ++] = (short)(in.readByte() & 255); // transform
        // This is a raw frame id, not an index; drawPartFlipped() maps it through frameOrder.
        sheet.partData[i][u ++] = in.readShort(); // frameID
        sheet.partData[i][u ++] = in.readShort(); // Position x
        sheet.partData[i][u ++] = in.readShort(); // Position y
      }
    }
    // Layer count. Each cell of a layer holds an id, a flag byte and a number of lists of 4-short
    // entries.
    x = in.readShort();
    u = j = k = entryCount = shortCount = pos = 0;
    sheet.layerIds   = new short[x][];
    sheet.layerFlags = new short[x][];
    sheet.cellData   = new short[x][][][];
    for(i = 0; i < x; i++)
    {
      y = in.readShort();
      sheet.layerIds[i]   = new short[y];
      sheet.layerFlags[i] = new short[y];
      sheet.cellData[i]   = new short[y][][];
      for(j = 0; j < y; j++)
      {
        sheet.layerIds[i][j] = in.readShort();
        // The flag is stored unsigned, 0-255.
        sheet.layerFlags[i][j] = (short)(in.readByte() & 255);
        k = in.readShort();
        sheet.cellData[i][j] = new short[k][];
        for(u = 0; u < k; u++)
        {
          entryCount = in.readShort();
          shortCount = entryCount << 2;         // 4 shorts per entry
          pos = 0;
          sheet.cellData[i][j][u] = new short[shortCount];
          while(pos < shortCount)
          {
            sheet.cellData[i][j][u][pos ++] = in.readShort();
            sheet.cellData[i][j][u][pos ++] = in.readShort();
            sheet.cellData[i][j][u][pos ++] = in.readShort();
            sheet.cellData[i][j][u][pos ++] = in.readShort();
          }
        }
      }
    }
    // Invert the raw frame ids: afterward frameOrder[frameId] = frame index
    sheet.frameOrder = invertIndex(sheet.frameOrder);
    // frameIds stays null on this path, so loadImages() cannot name images for this sheet;
    // loadSheet() reads them from the stream instead.
    return sheet;
  }

  // ─── Public loaders ──────────────────────────────────────────────────────────

  /**
   * Loads a sheet resource without images; the images are loaded afterwards
   * through loadImages(). Returns null on a version mismatch or any error.
   */
  public static CartoonSheet load(String path)
  {
    CartoonSheet s = new CartoonSheet();
    DataInputStream in = null;
    try
    {
      // Looks the resource up through the String class. A missing resource makes readUTF() throw,
      // and the catch turns that into a null result.
      if(!(in = new DataInputStream(path.getClass().getResourceAsStream(path))).readUTF()
          .equals("CartoonEditV1.0.0"))
      {
        return null;
      }
      in.readByte(); // unused header byte
      // Signed here: a count above 32767 turns negative, the array allocation throws and load()
      // returns null.
      short frameCount = in.readShort();
      s.mode = in.readByte();
      int i = 0, j, k;
      int u = 0, x, y, entryCount, shortCount, pos;
      s.frameCount  = frameCount;
      s.frameOrder  = new short[s.frameCount];       // raw frame ids until inverted below
      s.frameParams = new short[s.frameCount * 7];

      // The id-width flag is tested once. The two loops below differ only in how the frame id is
      // read.
      if(in.readBoolean())
      {
        // frame ids stored as shorts
        for(i = 0; i < s.frameCount; i++)
        {
          s.frameOrder[i]         = in.readShort();
          s.frameParams[u + 0 ]   = (short)(in.readByte() & 255); // imageIdx
          s.frameParams[u + 1 ]   = in.readShort();
          s.frameParams[u + 2 ]   = in.readShort();
          s.frameParams[u + 3 ]   = in.readShort();
          s.frameParams[u + 4 ]   = in.readShort();
          switch(s.mode)
          {
            case 0:  // anchor stored in the file
            case 5:
              s.frameParams[u + 5] = in.readShort();
              s.frameParams[u + 6] = in.readShort();
              break;
            case 1:
              // Mode 1 keeps anchor (0, 0).
              break;
            case 2: // anchor x = frame width - 1
              s.frameParams[u + 5] = (short)(s.frameParams[u + 3] - 1);
              break;
            case 3: // anchor = (frame width - 1, frame height - 1)
              s.frameParams[u + 5] = (short)(s.frameParams[u + 3] - 1);
            // Case 3 falls through into this case on purpose, so it also sets anchor y.
            case 4: // anchor y = frame height - 1
              s.frameParams[u + 6] = (short)(s.frameParams[u + 4] - 1);
              break;
          }
          u += 7;
        }
      }else{
        // frame ids stored as bytes
        for(i = 0; i < s.frameCount; i++)
        {
          s.frameOrder[i]         = (short)(in.readByte() & 255);
          s.frameParams[u + 0 ]   = (short)(in.readByte() & 255); // imageIdx
          s.frameParams[u + 1 ]   = in.readShort();
          s.frameParams[u + 2 ]   = in.readShort();
          s.frameParams[u + 3 ]   = in.readShort();
          s.frameParams[u + 4 ]   = in.readShort();
          switch(s.mode)
          {
            case 0: // anchor stored in the file
            case 5:
              s.frameParams[u + 5] = in.readShort();
              s.frameParams[u + 6] = in.readShort();
              break;
            case 1:
              break;
            case 2: // anchor x = frame width - 1
              s.frameParams[u + 5] = (short)(s.frameParams[u + 3] - 1);
              break;
            case 3: // anchor = (frame width - 1, frame height - 1)
              s.frameParams[u + 5] = (short)(s.frameParams[u + 3] - 1);
            case 4: // anchor y = frame height - 1
              s.frameParams[u + 6] = (short)(s.frameParams[u + 4] - 1);
              break;
          }
          u += 7;
        }
      }
      // Counters are reset before the part section; each section reads its own counts.
      u = j = k = entryCount = shortCount = pos = 0;
      x = in.readShort();
      s.partCount = x;
      s.partData  = new short[x][];
      for(i = 0; i < x; i++)
      {
        y = in.readShort();
        u = y << 2;         // 4 shorts per record
        j = 0;
        s.partData[i] = new short[u];
        while(j < u)
        {
          s.partData[i][j + 0] = (short)(in.readByte() & 255); // transform
          s.partData[i][j + 1] = in.readShort(); // frameId
          s.partData[i][j + 2] = in.readShort(); // position x
          s.partData[i][j + 3] = in.readShort(); // position y
          j += 4;
        }
      }
      u = j = k = entryCount = shortCount = pos = 0;
      // Layer count; this loop uses u as the layer index and i as the list index.
      y = in.readShort();
      s.layerIds   = new short[y][];
      s.layerFlags = new short[y][];
      s.cellData   = new short[y][][][];
      for(u = 0; u < y; u++)
      {
        x = in.readShort();
        s.layerIds[u]   = new short[x];
        s.layerFlags[u] = new short[x];
        s.cellData[u]   = new short[x][][];
        for(j = 0; j < x; j++)
        {
          s.layerIds[u][j] = in.readShort();
          s.layerFlags[u][j] = (short)(in.readByte() & 255);
          k = in.readShort();
          s.cellData[u][j] = new short[k][];
          for(i = 0; i < k; i++)
          {
            entryCount = in.readShort();
            shortCount = entryCount << 2;
            pos = 0;
            s.cellData[u][j][i] = new short[shortCount];
            while(pos < shortCount)
            {
              s.cellData[u][j][i][pos ++] = in.readShort();
              s.cellData[u][j][i][pos ++] = in.readShort();
              s.cellData[u][j][i][pos ++] = in.readShort();
              s.cellData[u][j][i][pos ++] = in.readShort();
            }
          }
        }
      }
      s.frameIds = s.frameOrder;                          // keep the raw ids for the image names
      s.frameOrder = invertIndex(s.frameOrder);           // frameOrder[frameId] = frame index
      System.gc();
      return s;
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      // in is assigned before the first read, so close() always has a stream; errors from close
      // are dropped.
      try{ in.close(); }catch(Exception e){}
    }
    return null;
  }

  /**
   * Loads one image per frame, named filemark + "-" + frameId + "_1.mpng",
   * stores their sizes in frameParams and sets newFormat.
   */
  public static Image[] loadImages(CartoonSheet sheet, String path, String filemark)
  {
    // Precondition: the sheet came from load(), since frameIds is set only there.
    String[] spriteNames = new String[sheet.frameCount];
    for(int i = 0; i < sheet.frameCount; i++)
    {
      // With filemark "hero" and raw id 12 the name is "hero-12_1.mpng".
      spriteNames[i] = new StringBuffer().append(filemark).append("-").append(sheet.frameIds[i]).append("_1.mpng").toString();
    }
    // The result is indexed by frame index. This matches frameParams and the images[frameIndex]
    // lookup in drawPartFlipped().
    Image[] loadedImages = ImageLoader.loadImages(path, spriteNames);
    for(int idx = 0; idx < sheet.frameCount; idx++)
    {
      int u = idx * 7;
      // The real image size replaces the width and height read from the file. Anchor slots 5 and 6
      // stay as loaded, so the derived anchors of modes 2-4 still come from the file sizes.
      sheet.frameParams[u + 3] = (short)loadedImages[idx].getWidth();
      sheet.frameParams[u + 4] = (short)loadedImages[idx].getHeight();
    }
    // Drawing now uses one whole image per frame; imageIdx, srcX and srcY are then ignored.
    sheet.newFormat = true;
    return loadedImages;
  }

  // ─── Draw helpers ─────────────────────────────────────────────────────────

  /**
   * Draws one part at (posx, posy); flipx and flipy mirror the whole part.
   * A partIndex of -1 draws nothing.
   */
  public static void drawPartFlipped(
      Graphics g,
      Image[] images,
      CartoonSheet sheet,
      int partIndex,
      int posx,
      int posy,
      boolean flipx,
      boolean flipy)
  {
    if(partIndex == -1)
    {
      return;
    }
    // Any index outside partData other than -1 throws here.
    short[] part = sheet.partData[partIndex];
    int transform = 0;
    int drawTransform = 0;
    int frameIndex;
    int paramIndex;
    for(int j = 0; j < part.length; j += 4)
    {
      transform = part[j];
      int k = part[j + 1];
      // Maps the raw id to its frame index. An id that the file never listed maps to 0 through
      // invertIndex().
      frameIndex = sheet.frameOrder[k];
      paramIndex = frameIndex * 7;
      short srcW = sheet.frameParams[paramIndex + 3];
      short srcH = sheet.frameParams[paramIndex + 4];
      int frameX = sheet.frameParams[paramIndex + 5];
      int frameY = sheet.frameParams[paramIndex + 6];

      // Mirroring the whole part toggles the transform bits of each piece
      if(flipx)
      {
        transform ^= 1;
      }
      if(flipy)
      {
        transform ^= 2;
      }
      // Recomputes the anchor inside the transformed image so it stays on the same pixel. Example:
      // width 10 with anchor x 2, mirrored, gives 10 - 2 - 1 = 7.
      switch(transform)
      {
        case 0:
          drawTransform = 0;
          break;
        case 1:
          frameX = srcW - frameX - 1;
          drawTransform = ImageUtil.MIRROR;
          break;
        case 2:
          frameY = srcH - frameY - 1;
          drawTransform = ImageUtil.FLIP_VERTICAL;
          break;
        case 3:
          frameX = srcW - frameX - 1;
          frameY = srcH - frameY - 1;
          drawTransform = ImageUtil.ROT180;
          break;
        case 4:
          // Quarter turns swap the axes. k is reused as a temporary because the frame id is no
          // longer needed.
          k = frameX;
          frameX = srcH - frameY - 1;
          frameY = k;
          drawTransform = ImageUtil.ROT90;
          break;
        case 5:
          k = frameX;
          frameX = frameY;
          frameY = k;
          drawTransform = ImageUtil.TRANS_TRANSPOSE;
          break;
        case 6:
          k = frameX;
          frameX = srcH - frameY - 1;
          frameY = srcW - k - 1;
          drawTransform = ImageUtil.MIRROR_ROT90;
          break;
        case 7:
          k = frameX;
          frameX = frameY;
          frameY = srcW - k - 1;
          drawTransform = ImageUtil.ROT270;
          break;
      }
      // Flipping the part also mirrors each piece's offset. Example: posx 100, offset 8 and anchor
      // x 3 give 105 unflipped and 89 flipped.
      int drawX = flipx ? posx - part[j + 2] - frameX : posx + part[j + 2] - frameX;
      int drawY = flipy ? posy - part[j + 3] - frameY : posy + part[j + 3] - frameY;

      // Either every frame has its own image, or frames are regions of shared images
      if(sheet.newFormat)
      {
        // 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so (drawX, drawY) is the top-left corner.
        ImageUtil.drawWithMode(g, images[frameIndex], drawX, drawY, 20, drawTransform);
      }else{
        ImageUtil.drawRegion(g, images[sheet.frameParams[paramIndex]],
            sheet.frameParams[paramIndex + 1], sheet.frameParams[paramIndex + 2], // srcX, srcY into image
            srcW, srcH,                                                     // frameW, frameH
            drawX, drawY, drawTransform);
      }
    }
  }

  /** Convenience overload: orient 0-3, bit 0 mirrors horizontally and bit 1 vertically. */
  public static void drawPartOriented(Graphics g, Image[] img, CartoonSheet sheet, int partIndex, int posx, int posy, int orient)
  {
    // Orient values outside 0-3 draw nothing.
    switch(orient)
    {
      case 0:
        drawPartFlipped(g, img, sheet, partIndex, posx, posy, false, false);
        break;
      case 1:
        drawPartFlipped(g, img, sheet, partIndex, posx, posy, true, false);
        break;
      case 2:
        drawPartFlipped(g, img, sheet, partIndex, posx, posy, false, true);
        break;
      case 3:
        drawPartFlipped(g, img, sheet, partIndex, posx, posy, true, true);
        break;
    }
  }

  // ─── Utility ─────────────────────────────────────────────────────────────────

  /** Returns the number of 4-short entries in cellData[layerIndex][cellIndex][listIndex]. */
  public static int getCellCount(CartoonSheet sheet, int layerIndex, int cellIndex, int listIndex)
  {
    // Each entry is 4 shorts: a list of 12 shorts holds 3 entries.
    return sheet.cellData[layerIndex][cellIndex][listIndex].length >> 2;
  }

  /** Builds dst with dst[src[k]] = k. */
  private static short[] invertIndex(short[] src)
  {
    // Ids must be non-negative. The largest id sets the length, and a negative id would index
    // outside dst.
    short max = 0;
    for(int i = src.length - 1; i >= 0; i--)
    {
      if(src[i] > max)
      {
        max = src[i];
      }
    }
    // Example: src {3, 0, 5} gives a dst of length 6 with dst[3] = 0, dst[0] = 1 and dst[5] = 2.
    // Unused slots stay 0, and a repeated id keeps its last position. An empty src gives a 1-slot
    // dst.
    short[] dst = new short[max + 1];
    for(short k = 0; k < src.length; k++)
    {
      dst[src[k]] = k;
    }
    return dst;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  // Sheet with embedded images: the data read by parseSheet(), then an image
  // count and one image record per image.
  // ═══════════════════════════════════════════════════════════════════════════

  public static final CartoonSheet loadSheet(String resourcePath)
  {
    // The stream is opened before the try; finally closes it on every path.
    DataInputStream in = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
    try
    {
      // A version mismatch returns null here, and finally still closes the stream.
      CartoonSheet sheet = parseSheet(in);
      if(sheet == null)
        return null;
      // The image count is a 4-byte int, unlike the short counts before it.
      int imageCount = in.readInt();
      sheet.images = new Image[imageCount];
      for(int i = 0; i < sheet.images.length; i++)
        sheet.images[i] = readImage(in);
      // Needs at least frameCount images, image i belonging to frame i. Only IOException is
      // caught, so index or null errors reach the caller.
      computeFrameSizes(sheet, sheet.images);
      sheet.newFormat = true;
      return sheet;
    }catch(IOException ex){ ex.printStackTrace(); }
    finally{
      try{ in.close(); }catch(Exception e){}
    }
    return null;
  }

  /**
   * Reads one image record: w, h, colorType, palette, pixels. colorType gives the
   * size of the palette indices: 0 = 4 bits, 1 = 6 bits, 2 = 8 bits, 3 = 12 bits, 4 = 16 bits.
   */
  private static final Image readImage(DataInputStream in) throws IOException
  {
    int w = in.readInt();
    int h = in.readInt();
    byte colorType = in.readByte();
    // Example: a 5x3 image has 15 pixels.
    int total = w * h;
    int paletteLength;
    // Palette entries are 32-bit ARGB values; createRGBImage() below honours their alpha.
    int[] palette = new int[paletteLength = in.readInt()];
    for(int i = 0; i < paletteLength; i++)
      palette[i] = in.readInt();
    int[] pixels = new int[total];
    int writeIndex = 0;
    int pixelStream = 0;
    switch(colorType)
    {
      // Two 4-bit indices per byte, high nibble first. With an odd pixel count the last low nibble
      // is skipped: 15 pixels read 8 bytes.
      case 0:
        for(; writeIndex < total; )
        {
          int index = in.readByte() & 255;
          pixels[writeIndex++] = palette[index >> 4 & 15];
          if(writeIndex >= total) break;
          pixels[writeIndex++] = palette[index & 15];
        }
        break;
      case 1:
        int tri_bpp_index = 0;
        for(; writeIndex < total; )
        {
          switch(tri_bpp_index)
          {
            // Three bytes give four 6-bit indices, highest first. tri_bpp_index carries the
            // position across loop passes: 15 pixels read 4 groups (12 bytes) and the last index
            // goes unused.
            case 0:  // read 24 bits → 4 × 6-bit palette indices
              pixelStream = (in.readByte() & 255) << 16 | (in.readByte() & 255) << 8 | in.readByte() & 255;
              pixels[writeIndex++] = palette[pixelStream >> 18 & 63];
              tri_bpp_index = 1;
              break;
            case 1:
              pixels[writeIndex++] = palette[pixelStream >> 12 & 63];
              tri_bpp_index = 2;
              break;
            case 2:
              pixels[writeIndex++] = palette[pixelStream >> 6 & 63];
              tri_bpp_index = 3;
              break;
            case 3:
              pixels[writeIndex++] = palette[pixelStream & 63];
              tri_bpp_index = 0;
              break;
          }
        }
        break;
      case 2:
        for(; writeIndex < total; )
        {
          // One byte per pixel, so at most 256 palette entries are reachable.
          int value = in.readByte() & 255;
          pixels[writeIndex++] = palette[value];
        }
        break;
      case 3:
        for(; writeIndex < total; )
        {
          // Three bytes give two 12-bit indices, high one first; an odd pixel count drops the
          // second one of the last group.
          int packed = (in.readByte() & 255) << 16 | (in.readByte() & 255) << 8 | in.readByte() & 255;
          pixels[writeIndex++] = palette[packed >> 12 & 4095];
          if(writeIndex >= total) break;
          pixels[writeIndex++] = palette[packed & 4095];
        }
        break;
      case 4:
        for(; writeIndex < total; )
        {
          // One unsigned big-endian 16-bit index per pixel.
          int index = in.readShort() & 65535;
          pixels[writeIndex++] = palette[index];
        }
        break;
      default:
        // An unknown colorType returns null after the palette has already been consumed.
        return null;
    }
    return Image.createRGBImage(pixels, w, h, true);
  }

  /**
   * Fills the width and height of every frame from the embedded images and rederives the anchors
   * of modes 2-4. Modes 0, 1 and 5 keep what parseSheet() stored. Requires images.length >=
   * frameCount.
   */
  private static void computeFrameSizes(CartoonSheet sheet, Image[] images)
  {
    int u = 0;
    for(int i = 0; i < sheet.frameCount; i++)
    {
      // Skips imageIdx, srcX and srcY.
      u += 3;
      sheet.frameParams[u++] = (short)images[i].getWidth();
      sheet.frameParams[u++] = (short)images[i].getHeight();
      switch(sheet.mode)
      {
        case 2:
          // Mode 2: anchor (width - 1, 0); a 32x24 image gives (31, 0).
          sheet.frameParams[u++] = (short)(images[i].getWidth() - 1);
          sheet.frameParams[u++] = 0;
          break;
        case 3:
          // Mode 3: a 32x24 image gives anchor (31, 23).
          sheet.frameParams[u++] = (short)(images[i].getWidth() - 1);
          sheet.frameParams[u++] = (short)(images[i].getHeight() - 1);
          break;
        case 4:
          sheet.frameParams[u++] = 0;
          sheet.frameParams[u++] = (short)(images[i].getHeight() - 1);
          break;
        default:
          // The anchor slots are kept, and u still advances past them.
          u += 2;
      }
    }
  }

}
