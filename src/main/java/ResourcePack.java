import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack
{
  // pack layout: short entry count, then per entry its UTF name, an int length and that many bytes
  public static byte[][] readEntries(String packPath, String[] names) throws IOException
  {
    InputStream in = "".getClass().getResourceAsStream(packPath);
    if (in == null)
      throw new IOException(packPath);
    DataInputStream dataIn = new DataInputStream(in);
    byte[][] entries = new byte[names.length][];
    int count = dataIn.readShort();
    for (int i = 0; i < count; i++)
    {
      String name = dataIn.readUTF();
      byte[] data = new byte[dataIn.readInt()];
      dataIn.readFully(data);
      // Every entry is read to move the stream on. A name asked for but absent stays null, and a
      // name listed twice in the pack keeps its last entry.
      for (int k = 0; k < names.length; k++)
        if (names[k].equals(name))
          entries[k] = data;
    }
    dataIn.close();
    return entries;
  }
}
