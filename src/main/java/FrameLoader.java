/*
 * Loads a table of fixed-size byte frames from a resource and looks them up by 32-bit id. load
 * must run before getFrame, since it fills the parallel arrays frameIds and frameData that
 * getFrame searches.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FrameLoader {
   public static int glyphSize;
   private static byte[][] frameData;
   private static int[] frameIds;

   // falls back to the first frame when the id is unknown
   public static byte[] getFrame(int frameId) {
      int index = 0;

      // Linear search; with duplicate ids the first match is returned.
      for(int i = 0; i < frameIds.length; ++i) {
         if(frameId == frameIds[i]) {
            index = i;
            break;
         }
      }

      return frameData[index];
   }

   public static void load(String frameFile) throws IOException {
      InputStream in = (new Object()).getClass().getResourceAsStream(frameFile);
      DataInputStream stream = new DataInputStream(in);
      // Values are big-endian and unsigned, assembled a byte at a time by readShort.
      glyphSize = readShort(stream);
      // the stored value is overridden with 16
      glyphSize = 16;
      int frameCount = 0;
      frameIds = new int[frameCount = readShort(stream)];
      int byteWidth = 0;
      int frameSize = 0;
      // Bytes per row are rounded up, so with a glyphSize of 16 each frame is 2 * 2 << 3 = 32
      // bytes.
      byteWidth = glyphSize / 8 + (glyphSize % 8 == 0?0:1);
      frameSize = byteWidth * byteWidth << 3;
      frameData = new byte[frameCount][];

      for(int i = 0; i < frameCount; ++i) {
         // Each id is two shorts, high half first.
         int frameId = readShort(stream) << 16 | readShort(stream);
         frameIds[i] = frameId;
         frameData[i] = new byte[frameSize];

         for(int b = 0; b < frameSize; ++b) {
            frameData[i][b] = (byte)readByte(stream);
         }
      }

      stream.close();
      in.close();
   }

   private static int readShort(DataInputStream stream) {
      return readByte(stream) << 8 | readByte(stream);
   }

   private static int readByte(DataInputStream stream) {
      try {
         // Any read failure, including the end of the stream, yields 0, so a truncated file loads
         // as zero-filled frames instead of throwing.
         return stream.readByte() & 255;
      } catch (IOException e) {
         e.printStackTrace();
         return 0;
      }
   }
}
