/*
 * Checks retrievals end to end. The BeforeClass method uploads and indexes an archive, then queues
 * an archive retrieval, two vault inventories and a job whose id the server doesn't know, and each
 * test waits for its own result. AwsStandIn finishes every job at once and publishes its notice
 * through SNS to the subscribed SQS queue. One test skips the queue and downloads a job's output
 * directly to check resuming a partial file.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

/**
 * Retrievals go through JobScheduler, which passes every 30 s: all of them are queued at once.
 */
public class RetrievalTest
{
  /**
   * A fixed, whole-second modification time that the retrieved file must get back.
   */
  static final Date ARCHIVE_DATE = new Date(1600000000000L);
  static QueueController queue;
  static File archive;
  static String archiveId;
  static GlacierJobItem retrieval;
  static GlacierJobItem lostJob;

  @BeforeClass
  public static void queueTheRetrievals() throws Exception
  {
    GlacierFileSystem fs = Fixture.connect();
    fs.createDirectory("/retrieve", null);
    archive = Fixture.randomFile("archive.bin", 3 * 1048576 + 5);
    // The archive is 3 MiB plus 5 bytes, so its tree hash spans four 1 MiB chunks.
    archiveId = Fixture.uploadRecorded(fs, archive, "retrieve", "archive.bin", ARCHIVE_DATE);

    queue = new QueueController(TaskManager.getInstance().getTaskLog(null));
    FileListEntry entry = FileListEntry.create(5, (short) 1, Fixture.SITE, "/retrieve/archive.bin", archive.length(), ARCHIVE_DATE);
    retrieval = queue.addRetrieval(entry, new File(Fixture.HOME, "retrieved.bin"));
    // The same vault entry is queued twice; only the target extension, csv or json, tells the two
    // inventories apart, as the later test checks.
    FileListEntry vault = FileListEntry.create(5, (short) 2, Fixture.SITE, "retrieve", 0L, null);
    queue.addRetrieval(vault, new File(Fixture.HOME, "inventory.csv"));
    queue.addRetrieval(vault, new File(Fixture.HOME, "inventory.json"));
    // A job never started on the server, so asking about it gets a 404 from AwsStandIn.
    lostJob = new GlacierJobItem(entry, FileItem.forFile(new File(Fixture.HOME, "lost.bin")));
    lostJob.jobId = "unknown-job";
    lostJob.status = 2;
    lostJob.initiatedDate = new Date();
    JobScheduler.getInstance().addItem(lostJob);
    JobScheduler.getInstance().resumeScheduler();
  }

  private static void waitForFile(final String name) throws Exception
  {
    // Done once no queue item targets the name any more. The items are copied to an array because
    // finished items are removed while this polls, and 100 s leaves room for several scheduler
    // passes.
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call()
      {
        for (QueueController.Item item : queue.items.toArray(new QueueController.Item[0])) {
          if (item.getTarget().getPath().endsWith(name)) return false;
        }
        return true;
      }
    }, 100);
  }

  @Test
  public void anArchiveComesBackWithItsDateAndItsNoticeLeavesTheQueue() throws Exception
  {
    waitForFile("retrieved.bin");
    File retrieved = new File(Fixture.HOME, "retrieved.bin");
    assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(retrieved.toPath()));
    // Compared in whole seconds, since file systems may keep modification times more coarsely.
    assertEquals(ARCHIVE_DATE.getTime() / 1000L, retrieved.lastModified() / 1000L);

    // The private subscriptions map is read by reflection and its first subscription used.
    // AwsStandIn keeps received messages until DeleteMessage, so no remaining message may name the
    // retrieval's job id once the client has handled it.
    Field subscriptions = JobScheduler.class.getDeclaredField("subscriptions");
    subscriptions.setAccessible(true);
    QueueSubscription subscription = ((Map<String, QueueSubscription>) subscriptions.get(JobScheduler.getInstance())).values().iterator().next();
    ReceiveMessageRequest receive = new ReceiveMessageRequest(subscription.queueUrl).withMaxNumberOfMessages(10);
    for (Message message : subscription.sqsClient.receiveMessage(receive).getMessages()) {
      assertFalse(message.getBody().contains(retrieval.jobId));
    }
  }

  @Test
  public void aPartialDownloadResumes() throws Exception
  {
    GlacierFileSystem fs = Fixture.connect();
    JobParameters request = new JobParameters();
    request.type = "archive-retrieval";
    request.archiveId = archiveId;
    DownloadOptions options = new DownloadOptions();
    // AwsStandIn completes the job at once, so its output can be downloaded right away.
    options.jobId = fs.initiateJob("retrieve", request);
    byte[] bytes = Files.readAllBytes(archive.toPath());
    File partial = new File(Fixture.HOME, "partial.bin");
    // The partial file holds the first 1048583 bytes, leaving 2097150 of the 3145733 for the
    // resumed download to fetch.
    Files.write(partial.toPath(), Arrays.copyOf(bytes, 1048576 + 7));
    fs.enableResume();
    fs.downloadArchive(partial.getPath(), "/retrieve/archive.bin", options);
    assertArrayEquals(bytes, Files.readAllBytes(partial.toPath()));
    // All zeros and 100 bytes longer than the archive: resuming must not keep this content, and
    // the file must end up as exactly the archive's bytes.
    Files.write(partial.toPath(), new byte[bytes.length + 100]);
    fs.downloadArchive(partial.getPath(), "/retrieve/archive.bin", options);
    assertArrayEquals("a stale larger file is written over", bytes, Files.readAllBytes(partial.toPath()));
  }

  @Test
  public void aVaultInventoryIsSavedAsCsvOrJson() throws Exception
  {
    waitForFile("inventory.csv");
    waitForFile("inventory.json");
    String csv = Files.readString(new File(Fixture.HOME, "inventory.csv").toPath());
    // The CSV must start with its header row and the JSON with an object, each naming the archive
    // id.
    assertTrue(csv.startsWith("ArchiveId,") && csv.contains(archiveId));
    String json = Files.readString(new File(Fixture.HOME, "inventory.json").toPath());
    assertTrue(json.startsWith("{") && json.contains(archiveId));
  }

  @Test
  public void aJobTheServiceDoesNotKnowFailsAndIsStartedAgain() throws Exception
  {
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call()
      {
        // The scheduler must replace unknown-job with the id of a newly started job and leave
        // status 5; the job is then removed so it is not polled again.
        return lostJob.jobId != null && !lostJob.jobId.equals("unknown-job") && lostJob.status != 5;
      }
    }, 100);
    JobScheduler.getInstance().removeItem(lostJob);
  }
}
