package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes [offset, offset + length) of a stream, held in memory, so it can be reset to its
 * start even after close. The source stream is closed once the range is read.
 */
public final class RangeInputStream extends ByteArrayInputStream
{
  public RangeInputStream(InputStream in, long offset, long length) throws IOException
  {
    super(readRange(in, offset, length));
  }

  private static byte[] readRange(InputStream in, long offset, long length) throws IOException
  {
    try {
      in.skipNBytes(offset);
      return in.readNBytes((int) length);
    } finally {
      in.close();
    }
  }
}
