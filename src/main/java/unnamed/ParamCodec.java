/*
 * Escapes and unescapes values of the option text and reads numbers from it with a fallback.
 * encode writes each UTF-8 byte of the string either as itself or as %XX, and decode reverses this
 * by collecting bytes and decoding them as UTF-8. The parse methods return the given default for
 * text that is null, blank, not a number or out of the type's range.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Values of the "key=value,key=value" option text.
 */
public final class ParamCodec
{
  /**
   * Escapes '%', ',', '=' and every byte outside printable ASCII as %XX, so the text survives
   * the option format and the queue file's lines.
   */
  public static String encode(String text)
  {
    StringBuilder encoded = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      // b is a signed byte, so every byte of a non-ASCII character is negative and falls under b <
      // 0x20. Example: "a,é" gives "a%2C%C3%A9".
      if (b < 0x20 || b > 0x7e || b == '%' || b == ',' || b == '=') {
        // b & 0xff turns the signed byte into 0..255 so that %02X prints two hex digits: -61
        // becomes C3.
        encoded.append('%').append(String.format("%02X", b & 0xff));
      } else {
        encoded.append((char) b);
      }
    }
    return encoded.toString();
  }

  public static String decode(String text)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A '%' is decoded only when two characters follow it, which are read as hex, so "%2C" gives
      // ','. A '%' closer to the end is kept as is, and non-hex digits after it throw
      // NumberFormatException.
      if (c == '%' && i + 2 < text.length()) {
        bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        // Any other character is written as one byte, which holds for the ASCII text that encode
        // produces.
        bytes.write(c);
      }
    }
    // Bytes are collected first, so a character spread over several %XX groups is decoded as a
    // whole.
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  public static int parseInt(String text, int defaultValue)
  {
    try {
      // trim allows surrounding spaces. Null text raises NullPointerException and bad or
      // out-of-range digits raise NumberFormatException; both are caught and give defaultValue.
      return Integer.parseInt(text.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public static Long parseLong(String text, long defaultValue)
  {
    try {
      // Returns a boxed Long, so callers take longValue() from it.
      return Long.valueOf(text.trim());
    } catch (RuntimeException e) {
      return Long.valueOf(defaultValue);
    }
  }

  public static short parseShort(String text, short defaultValue)
  {
    try {
      return Short.parseShort(text.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }
}
