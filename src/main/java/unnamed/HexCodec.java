package unnamed;

import com.amazonaws.util.BinaryUtils;

/**
 * Bytes as lowercase hex text and back.
 */
public final class HexCodec
{
  public static String encode(byte[] bytes)
  {
    return BinaryUtils.toHex(bytes);
  }

  public static byte[] decode(String hex)
  {
    return BinaryUtils.fromHex(hex);
  }
}
