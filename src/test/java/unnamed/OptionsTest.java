/*
 * Pins the text form of option objects. serialize writes comma-separated key=value fields, and
 * OptionBase.parse reads them back, picking the class by the ot field, as the casts require. The
 * tests cover key-value pairs, multipart part sizes and checksums, and the defaults that
 * unreadable values fall back to.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

import org.junit.Test;

public class OptionsTest
{
  /**
   * Values holding the separators comma, equals and percent must survive serialize and parse
   * unchanged. The key index is padded to the digit count of the number of pairs, so 9 pairs use
   * mk0=, 12 use mk00= and 100 use mk000=.
   */
  private static void roundTrip(int pairs)
  {
    KeyValueOptions options = new KeyValueOptions();
    for (int i = 0; i < pairs; i++) {
      options.entries.put("key " + i, "a,b=c%" + i);
    }
    String text = options.serialize();
    assertTrue(text.contains(pairs > 99 ? "mk000=" : pairs > 9 ? "mk00=" : "mk0="));
    assertEquals(options.entries, ((KeyValueOptions) OptionBase.parse(text, null)).entries);
  }

  @Test
  public void keyValueOptionsKeepTheirPairsWithTheIndexWidthOfTheirCount()
  {
    roundTrip(9);
    roundTrip(12);
    roundTrip(100);
  }

  @Test
  public void keyValueOptionsStopAtTheFirstPairWithoutAValue()
  {
    // Pair 1 has a key but no value, so loading stops there and the complete pair 2 is ignored,
    // leaving one entry.
    HashMap map = new HashMap();
    map.put("mk0", "a");
    map.put("mv0", "1");
    map.put("mk1", "b");
    map.put("mk2", "c");
    map.put("mv2", "3");
    KeyValueOptions options = new KeyValueOptions();
    options.load(map);
    assertEquals(1, options.entries.size());
  }

  @Test
  public void multipartUploadRoundsItsPartSizeAndCountsMebibyteChunks()
  {
    MultipartUpload upload = new MultipartUpload();
    // 5500000 bytes is about 5.25 MiB and must round down to whole MiB, 5242880; a negative size
    // becomes the 1 MiB floor.
    upload.setPartSize(5500000L);
    assertEquals(5242880L, upload.partSize);
    upload.setPartSize(-3L);
    assertEquals(1048576L, upload.partSize);
    assertEquals(0, upload.getPartCount());
    // 2621440 bytes is 2.5 MiB, so 1 MiB parts give three, the last half full; with no length the
    // count is 0.
    upload.length = 2621440L;
    assertEquals(3, upload.getPartCount());
    // Slots 0 and 2 are filled and slot 1 left empty, which serializes as ab;;cd at the end, and
    // parsing that text must reproduce it exactly.
    upload.setChecksum("ab", 0);
    upload.setChecksum("cd", 2);
    String text = upload.serialize();
    assertTrue(text.endsWith("muc=ab;;cd"));
    assertEquals(text, OptionBase.parse(text, null).serialize());
  }

  @Test
  public void emptyChecksumSlotsAreRecomputedFromTheSourceForTheTreeHash() throws Exception
  {
    File file = File.createTempFile("hashed", ".bin");
    file.deleteOnExit();
    byte[] bytes = new byte[3 * 1048576 + 5];
    new Random(7L).nextBytes(bytes);
    Files.write(file.toPath(), bytes);
    // 2 MiB parts over 3 MiB plus 5 bytes give two parts. With no checksums parsed and slot 0
    // cleared, computeTreeHash must read every part from the file and still equal the tree hash of
    // the whole content.
    MultipartUpload upload = (MultipartUpload) OptionBase.parse("ot=13,mups=2097152,mul=" + bytes.length, FileItem.forFile(file));
    upload.setChecksum(null, 0);
    assertEquals(ChecksumUtils.treeHash(new ByteArrayInputStream(bytes)), upload.computeTreeHash());
  }

  @Test
  public void badOrMissingValuesFallBack()
  {
    // An unparseable mfmt must become roughly the current time, and a missing one null. mupi=x
    // becomes -1 and is written back as -1, and an unreadable mups gives the 1 MiB floor.
    ModifiedDate date = (ModifiedDate) OptionBase.parse("ot=11,mfmt=soon", null);
    assertTrue(Math.abs(date.modifiedDate.getTime() - System.currentTimeMillis()) < 5000L);
    assertNull(((ModifiedDate) OptionBase.parse("ot=11", null)).modifiedDate);
    assertEquals("ot=11", new ModifiedDate().serialize());
    UploadPartIndex index = (UploadPartIndex) OptionBase.parse("ot=12,mupi=x", null);
    assertEquals(-1, index.partIndex);
    assertEquals("ot=12,mupi=-1", index.serialize());
    assertEquals(1048576L, ((MultipartUpload) OptionBase.parse("ot=13,mups=big", null)).partSize);
  }
}
