/*
 * Exercises GlacierFileSystem against the AwsStandIn server set up by Fixture. Vaults and folders
 * are created, listed, entered and removed, and an archive is deleted through the id recorded in
 * ArchiveIndex. Most failures show up as a change in the shared TaskLog's errors counter rather
 * than as exceptions, so tests read that counter before the calls they check. Vaults made here
 * stay on the server for the rest of the run unless a test removes them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class FileSystemTest
{
  private final GlacierFileSystem fs = Fixture.connect();
  private final TaskLog log = TaskManager.getInstance().getTaskLog(null);

  /**
   * Joins entry names in listing order with a slash after directories and a space after each, then
   * trims, so files a and b and folder c give "a b c/".
   */
  private static String names(FileListEntry[] entries)
  {
    StringBuilder names = new StringBuilder();
    for (FileListEntry entry : entries) {
      names.append(entry.getName()).append(entry.isDirectory() ? "/ " : " ");
    }
    return names.toString().trim();
  }

  @Test
  public void vaultsAndFoldersAreMadeBrowsedAndRemoved() throws Exception
  {
    // Twelve extra vaults push the root listing past AwsStandIn's default page of ten vaults, so
    // page11 is found only if the listing follows the returned marker or asks for a larger limit.
    for (int i = 0; i < 12; i++) {
      this.fs.createDirectory("/page" + i, null);
    }
    this.fs.createDirectory("/browse", null);
    this.fs.refresh();
    assertTrue(Arrays.asList(this.fs.listNames("/", true)).contains("page11"));
    assertTrue(names(this.fs.listFiles("/")).contains("browse/"));
    this.fs.changeDirectory("browse");
    this.fs.createDirectory("/browse/photos", null);
    assertEquals("photos/", names(this.fs.listFiles(this.fs.getCurrentPath())));
    this.fs.changeDirectory("photos");
    assertEquals("/browse/photos/", this.fs.getCurrentPath());
    this.fs.changeDirectory("..");
    assertEquals("/browse/", this.fs.getCurrentPath());
    this.fs.changeDirectory("..");
    assertEquals("/", this.fs.getCurrentPath());

    // An unchanged count after both removals means neither of them logged a failure.
    int errors = this.log.errors;
    this.fs.removeDirectory("/browse/photos");
    ArchiveIndex.getInstance().removeArchive(Fixture.SITE.getEndpoint(), "browse", "photos/");
    this.fs.removeDirectory("browse");
    assertEquals(errors, this.log.errors);
    this.fs.refresh();
    assertFalse(names(this.fs.listFiles("/")).contains("browse/"));
  }

  @Test
  public void anArchiveIsDeletedByTheIdTheIndexHolds() throws Exception
  {
    this.fs.createDirectory("/deleting", null);
    Fixture.uploadRecorded(this.fs, Fixture.randomFile("deleted.bin", 1000), "deleting", "deleted.bin", new Date());
    assertEquals("deleted.bin", names(this.fs.listFiles("/deleting/")));

    int errors = this.log.errors;
    this.fs.deleteFile("/deleting/deleted.bin");
    assertEquals(errors, this.log.errors);
    // The first delete must pass silently. The second still finds an id for the key, and
    // AwsStandIn answers 404 for the archive it no longer holds, which must add exactly one logged
    // error instead of throwing.
    this.fs.deleteFile("/deleting/deleted.bin");
    assertEquals("the stand-in no longer has it", errors + 1, this.log.errors);
    try {
      // A key never recorded in ArchiveIndex has no id to send, and the test expects an exception
      // whose message mentions archiveId.
      this.fs.deleteFile("/deleting/unknown.bin");
      fail();
    } catch (FileSystemException e) {
      assertTrue(e.getMessage().contains("archiveId"));
    }
  }

  @Test
  public void aMissingVaultAndARefusedChecksumAreReported() throws Exception
  {
    int errors = this.log.errors;
    File file = Fixture.randomFile("orphan.bin", 100);
    // The vault named missing is never created. Uploading into it must yield null and listing it
    // an empty array, yet changing into a folder below it still moves the current path; together
    // these calls must log at least three errors.
    assertNull(this.fs.uploadArchive(FileItem.forFile(file), "/missing/orphan.bin", false, null));
    assertEquals(0, this.fs.listFiles("/missing/").length);
    this.fs.changeDirectory("/missing/folder");
    assertEquals("/missing/folder/", this.fs.getCurrentPath());
    assertTrue(this.log.errors >= errors + 3);

    this.fs.createDirectory("/refusing", null);
    // One MiB plus ten bytes in 1 MiB parts gives part 0 of 1048576 bytes and part 1 of 10 bytes.
    file = Fixture.randomFile("refused.bin", 1048576 + 10);
    MultipartUploadHandle handle = this.fs.startMultipartUpload(FileItem.forFile(file), "/refusing/refused.bin", null, 1048576L);
    assertNotNull(this.fs.uploadPart(handle, FileItem.forFile(file), 0, 1048576L));
    assertNotNull(this.fs.uploadPart(handle, FileItem.forFile(file), 1, 1048576L));
    // The tree hash of a single zero byte differs from this file's, so completion is refused and
    // must return null.
    String wrong = ChecksumUtils.treeHash(new ByteArrayInputStream(new byte[1]), null);
    assertNull(this.fs.completeMultipartUpload(handle, file.length(), wrong));
  }
}
