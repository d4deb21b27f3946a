/*
 * Runs real uploads through QueueController into the queue vault on the AwsStandIn server. Each
 * test waits with Fixture.waitFor for the queue to empty, then checks the size the vault listing
 * reports. JUnit makes a new instance, and so a new controller, for each test, and the After
 * method aborts, clears and saves it so the next test starts with an empty queue. Other tests
 * cover aborting and resuming a multipart upload, writing the queue to queue.txt and reading it
 * back, and clearing after a confirmation.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueueTest
{
  private final QueueController queue = new QueueController(TaskManager.getInstance().getTaskLog(null));
  private final GlacierFileSystem fs = Fixture.connect();

  @BeforeClass
  public static void createVault()
  {
    // The vault must exist before any upload targets it, so it is made once for the class.
    Fixture.connect().createDirectory("/queue", null);
  }

  @After
  public void emptyTheQueue()
  {
    this.queue.abortQueue();
    synchronized (this.queue.items) {
      this.queue.items.clear();
    }
    // Saving the emptied queue leaves queue.txt empty for whatever loads it next.
    this.queue.save();
  }

  private Callable<Boolean> empty()
  {
    return new Callable<Boolean>() {
      public Boolean call()
      {
        return queue.items.isEmpty();
      }
    };
  }

  private long listedSize(String name)
  {
    for (FileListEntry entry : this.fs.listFiles("/queue/")) {
      if (entry.getName().equals(name)) return entry.size;
    }
    // -1 means the name is not in the vault listing.
    return -1L;
  }

  @Test
  public void aSmallFileIsUploadedInOneRequestAndListed() throws Exception
  {
    this.queue.addUpload(Fixture.randomFile("small.bin", 5000), Fixture.entry("/queue/small.bin", 5000L));
    // Waits up to 30 s for the item to leave the queue; the listing must then report all 5000
    // bytes.
    Fixture.waitFor(empty(), 30);
    assertEquals(5000L, listedSize("small.bin"));
  }

  /**
   * Queues an upload in 1 MiB parts and aborts the queue once a part is up.
   */
  private QueueController.Item abortAfterTheFirstPart(File local, String path) throws Exception
  {
    // items.get(0) is this upload only because the After method left the queue empty.
    this.queue.partSize = 1048576L;
    this.queue.addUpload(local, Fixture.entry(path, local.length()));
    final QueueController.Item item = this.queue.items.get(0);
    // Waits until the item reports a part index of at least 1, then aborts and waits for its
    // message to read Aborted.
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call()
      {
        return item.partIndex != null && item.partIndex.partIndex >= 1;
      }
    }, 30);
    this.queue.abortQueue();
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call()
      {
        return item.message.equals("Aborted");
      }
    }, 30);
    return item;
  }

  @Test
  public void anAbortedMultipartUploadResumesAtItsNextPart() throws Exception
  {
    // 12 MiB plus 100 bytes makes 13 parts, indexes 0 to 12, so the index kept after aborting must
    // lie in 1 to 12. Restarting must send the rest and list the full size.
    int size = 12 * 1048576 + 100;
    QueueController.Item item = abortAfterTheFirstPart(Fixture.randomFile("parts.bin", size), "/queue/parts.bin");
    int resumedAt = item.partIndex.partIndex;
    assertTrue(resumedAt >= 1 && resumedAt < 13);
    this.queue.startQueue();
    Fixture.waitFor(empty(), 60);
    assertEquals(size, listedSize("parts.bin"));
  }

  @Test
  public void theQueueIsReadBackAfterARestart() throws Exception
  {
    File local = Fixture.randomFile("restart.bin", 3 * 1048576);
    QueueController.Item upload = new QueueController.Item(FileItem.forFile(local), Fixture.entry("/queue/restart.bin", local.length()));
    upload.multipart = new MultipartUpload();
    upload.multipart.setPartSize(1048576L);
    upload.multipart.length = local.length();
    upload.multipart.uploadId = "upload-1";
    upload.multipart.setChecksum("ab", 0);
    upload.partIndex = new UploadPartIndex();
    upload.partIndex.partIndex = 1;
    // The target name holds a comma, a space, an equals sign and a percent sign, so the saved line
    // must escape them to read back the same.
    GlacierJobItem job = new GlacierJobItem(Fixture.entry("/queue/restart.bin", local.length()), FileItem.forFile(new File(Fixture.HOME, "back, =%.bin")));
    job.jobId = "job-1";
    job.status = 2;
    job.initiatedDate = new Date(1000L);
    job.modified = new ModifiedDate();
    job.modified.modifiedDate = new Date(2000L);
    this.queue.items.add(upload);
    this.queue.items.add(job);
    this.queue.save();
    File file = new File(AppDirectories.getConfigDir(), "queue.txt");
    String saved = Files.readString(file.toPath());
    // A pair numbered 09 means the saved text holds at least ten key-value pairs; by the width
    // rule OptionsTest pins, that is fewer than 100.
    assertTrue(saved.contains("mk09="));

    QueueController restarted = new QueueController(TaskManager.getInstance().getTaskLog(null));
    restarted.load();
    // The reloaded job is taken out of JobScheduler so job-1 is not polled later in the run.
    JobScheduler.getInstance().removeItem((GlacierJobItem) restarted.items.get(1));
    // Each reloaded item, serialized again, must reproduce its saved line exactly, each line
    // ending in a newline.
    assertEquals(saved, QueueController.lineOf(restarted.items.get(0)) + "\n" + QueueController.lineOf(restarted.items.get(1)) + "\n");
    assertEquals(local.getPath(), restarted.items.get(0).multipart.getSource().getPath());
    restarted.items.clear();
    restarted.save();
  }

  @Test
  public void clearQueueAbortsTheUnfinishedUploadAfterConfirmation() throws Exception
  {
    File local = Fixture.randomFile("cleared.bin", 12 * 1048576);
    QueueController.Item item = abortAfterTheFirstPart(local, "/queue/cleared.bin");
    // Answering No keeps the item. Yes removes it and, as the check below requires, aborts its
    // multipart upload on the server.
    clear("No");
    assertEquals(1, this.queue.items.size());
    clear("Yes");
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call()
      {
        return queue.items.isEmpty();
      }
    }, 30);
    MultipartUploadHandle handle = this.fs.newUploadHandle(item.multipart.uploadId, item.getTarget());
    // Part 11 lies within the 12 MiB upload, so null here follows from the upload id no longer
    // existing on the server, which AwsStandIn answers with 404.
    assertNull(this.fs.uploadPart(handle, FileItem.forFile(local), 11, 1048576L));
    // The cleared queue is saved as an empty file.
    assertEquals("", Files.readString(new File(AppDirectories.getConfigDir(), "queue.txt").toPath()));
  }

  private void clear(String answer) throws Exception
  {
    // The action is posted because its confirmation is modal. After answering, an empty
    // invokeAndWait waits until the event dispatch thread has run everything queued before it,
    // including the rest of the action.
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        new ClearQueueAction(queue).actionPerformed(null);
      }
    });
    Fixture.answer(answer);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run()
      {
      }
    });
  }
}
