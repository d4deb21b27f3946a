/*
 * Runs one background thread that starts Glacier retrieval jobs for queued file items and tracks
 * them until they finish. Callers hand items in with addItem and removeItem, which only queue them
 * under the object's lock. Each pass of run, about 30 seconds apart, applies removals, initiates
 * jobs, reads status notifications from SQS queues, polls job status directly, resets old jobs and
 * resubmits failed ones. Started jobs live in activeJobs, keyed by job id. The thread starts
 * paused, so nothing happens until resumeScheduler is called.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.glacier.model.ResourceNotFoundException;
import com.amazonaws.services.glacier.model.StatusCode;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobScheduler extends Thread
{
  static final Log LOG = LogFactory.getLog(JobScheduler.class);

  private static JobScheduler instance = null;
  /**
   * Started jobs keyed by job id; status polls, stale resets and SQS notifications find items only
   * here.
   */
  private Map<String, GlacierJobItem> activeJobs;
  /**
   * Items waiting for a job to be initiated, including ones handed back after an error, a pause or
   * a failed job.
   */
  private List<GlacierJobItem> pendingItems;
  private List<GlacierJobItem> deletedItems;
  /**
   * Notification queues keyed by user name @ host, created on first use by processPendingItems.
   */
  private Map<String, QueueSubscription> subscriptions;
  /**
   * When true, new job requests carry a subscription's topic ARN so that status changes arrive
   * through SQS.
   */
  private boolean useNotifications = true;
  /**
   * Nothing is processed until resumeScheduler() clears this flag. Every step of run() checks it again, so
   * a pause takes effect between steps.
   */
  private boolean paused = true;

  /**
   * Minimum milliseconds between direct status polls of one item; with 0 every poll goes through.
   * The finally block in run redraws it.
   */
  private long checkInterval = 0L;
  private long lastIntervalUpdate = 0L;

  public JobScheduler()
  {
    this.activeJobs = new HashMap<String, GlacierJobItem>();
    this.pendingItems = new ArrayList<GlacierJobItem>();
    this.deletedItems = new ArrayList<GlacierJobItem>();
    this.subscriptions = new HashMap<String, QueueSubscription>();
  }

  /**
   * Creates and starts the thread on the first call; later calls return that same instance.
   */
  public static JobScheduler getInstance() {
    if (instance == null) {
      instance = new JobScheduler();
      instance.start();
    }
    return instance;
  }

  /**
   * Returns a new list of active jobs whose status matches one of statuses and whose initiatedDate
   * is strictly before initiatedBefore; Date(Long.MAX_VALUE) lets any date pass. Callers then walk
   * the list without holding the lock.
   */
  private synchronized List<GlacierJobItem> findItems(int[] statuses, Date initiatedBefore) {
    List<GlacierJobItem> items = new ArrayList<GlacierJobItem>();
    synchronized (this) {
      for (GlacierJobItem item : this.activeJobs.values()) {
        for (int i = 0; i < statuses.length; i++) {
          if ((item.status == statuses[i]) && (item.initiatedDate.before(initiatedBefore))) {
            items.add(item);
          }
        }
      }
    }
    return items;
  }

  /**
   * Queues an item for initiation. An item already at status 5 is ignored, and one arriving at
   * status 1 is moved to 5, so a second addItem for it is skipped. Other statuses are queued
   * unchanged.
   */
  public final synchronized void addItem(GlacierJobItem item)
  {
    if (item.status == 5) {
      return;
    }
    this.pendingItems.add(item);
    if (item.status == 1) {
      item.status = 5;
    }
  }

  /**
   * Only records the request; processDeletedItems drops the item from activeJobs or pendingItems
   * later.
   */
  public final synchronized void removeItem(GlacierJobItem item) {
    this.deletedItems.add(item);
  }

  public final void pause() {
    this.paused = true;
  }

  /**
   * Also sets checkInterval to 0, so the next status polls are not throttled and run's finally
   * block draws a new interval.
   */
  public final void resumeScheduler() {
    this.paused = false;
    this.checkInterval = 0L;
    synchronized (this) {
      notify();
    }
  }

  private void processPendingItems() {
    List<GlacierJobItem> newItems = new ArrayList<GlacierJobItem>();
    // Under the lock, items at status 4 (the value a Failed report sets) or without a job id go to
    // newItems, and a failed item's old job id leaves activeJobs. Any other item with a job id
    // goes straight into activeJobs without a new request.
    synchronized (this) {
      for (int i = 0; i < this.pendingItems.size(); i++) {
        GlacierJobItem item = this.pendingItems.get(i);
        if ((item.status == 4) || (item.jobId == null)) {
          newItems.add(item);
          if ((item.status == 4) && (item.jobId != null)) {
            this.activeJobs.remove(item.jobId);
          }
        } else {
          this.activeJobs.put(item.jobId, item);
        }
      }
      this.pendingItems.clear();
    }

    // Network calls run outside the lock so that addItem and removeItem callers are not held up; i
    // is declared here so that the catch below knows where the pass stopped.
    int i = 0;
    try {
      for (; i < newItems.size(); i++)
        if (this.paused) {
          synchronized (this) {
            this.pendingItems.addAll(newItems);
            return;
          }
        }
        else
        {
          GlacierJobItem item = newItems.get(i);
          FileEventLogger logger = FileEventLogger.open((FileListEntry)item.getSource(), null);
          if (logger != null)
          {
            logger.attach(TaskManager.getInstance().getTaskLog(null));
            try
            {
              // A logger without a client is connected fresh and its cancel flag cleared; one
              // whose client dropped is reconnected.
              if (logger.getClient() == null) {
                logger.connect();
                logger.setCancelled(false);
              } else if (!logger.isConnected())
                logger.reconnect();
              GlacierFileSystem fs = logger.getClient();

              if ((fs == null) || (fs.getClient() == null) || (!logger.isConnected())) {
                LOG.error("FTP client is not connected!");
                // continue still runs the finally block, so the logger is detached and released
                // for every item that got one.
                continue;
              }

              FileListEntry fileItem = (FileListEntry)item.getSource();
              if (fileItem.getSite() == null) {
                LOG.error("Source file's site is null");
                continue;
              }

              String sessionKey = fileItem.getSite().getHost();
              String storageObjectKey = fileItem.getPath();
              String vaultKey = GlacierFileSystem.vaultNameOf(storageObjectKey);
              if (vaultKey == null) {
                LOG.error("Vault name is null");
              }
              else
              {
                JobParameters request = null;

                // A null object key means the path names a vault. Only then can an inventory be
                // requested: in CSV when the target path ends in .csv, in JSON otherwise.
                String externalKey = GlacierFileSystem.objectKeyOf(storageObjectKey);
                if (externalKey == null) {
                  if (item.inventoryRequested) {
                    String entryName = item.getTarget().getPath();
                    if (entryName.endsWith(".csv")) {
                      request = new JobParameters();
                      request.format = "CSV";
                      request.type = "inventory-retrieval";
                    }
                    else {
                      request = new JobParameters();
                      request.format = "JSON";
                      request.type = "inventory-retrieval";
                    }
                  }
                }
                else
                {
                  // An archive retrieval needs the archive id from ArchiveIndex. Without an entry
                  // or an id, the item is set to 4 with a message and no job is sent.
                  ArchiveInfo ai = ArchiveIndex.getInstance().findArchive(sessionKey, vaultKey, externalKey);
                  if (ai == null) {
                    item.setMessage("StorageObject key not found in cache");
                    item.setStatus(4);
                    continue;
                  }
                  String archiveID = ai.archiveId;
                  if (archiveID == null) {
                    item.setMessage("archiveId is null");
                    item.setStatus(4);
                    continue;
                  }
                  request = new JobParameters();
                  request.archiveId = archiveID;
                  request.type = "archive-retrieval";
                }
                if (this.useNotifications)
                {
                  SessionOptions options = fileItem.getSite();
                  // One subscription per user@host, built only when an SQS endpoint can be derived
                  // from the host. Its topic ARN on the request makes the job publish status
                  // changes there.
                  QueueSubscription subscription = this.subscriptions.get(options
                    .getUserName() + "@" + options.getHost());
                  if ((subscription == null) && (GlacierFileSystem.applyEndpointPrefix(options.getHost(), "sqs.") != null))
                  {
                    AWSCredentialsProvider senderCredentials = GlacierFileSystem.createCredentialsProvider(options);
                    ClientConfiguration senderConfiguration = GlacierFileSystem.createClientConfiguration(options);
                    subscription = new QueueSubscription(this, senderCredentials, senderConfiguration, options);

                    this.subscriptions.put(options.getUserName() + "@" + options.getHost(), subscription);
                  }

                  if (subscription != null)
                    request.snsTopic = subscription.topicArn;
                }
                if (logger.getTaskLog() != null) {
                  logger.getTaskLog().logAction("InitiateJob for " + storageObjectKey);
                }
                item.jobId = fs.initiateJob(vaultKey, request);

                // lastCheckedDate equals the start time, so refreshItemStatus waits one
                // checkInterval before its first direct poll of the new job.
                item.initiatedDate = new Date(System.currentTimeMillis());
                item.status = 2;
                item.lastCheckedDate = item.initiatedDate;
                if (logger.getTaskLog() != null) {
                  logger.getTaskLog().logResult("Succeeded");
                }
                synchronized (this) {
                  this.activeJobs.put(item.jobId, item);
                }
              }
            }
            catch (Exception e) {
              // An error on one item is logged and the item is queued again for the next pass; the
              // remaining items carry on.
              if (logger.getTaskLog() != null) {
                logger.getTaskLog().logError(e.getMessage());
              }
              synchronized (this) {
                this.pendingItems.add(item);
              }
            } finally {
              logger.detach(TaskManager.getInstance().getTaskLog(null));
              logger.release();
            }
          }
        }
    } catch (SessionException e) {
      // Ends the whole pass; the failing item and those after it wait in pendingItems for the next.
      TaskManager.getInstance().getTaskLog(null).logError(e.getMessage());
      synchronized (this) {
        this.pendingItems.addAll(newItems.subList(i, newItems.size()));
      }
    }
  }

  /**
   * Items with a job id are removed from activeJobs, others from pendingItems. run calls this
   * before processPendingItems, so an item removed while still pending is not initiated.
   */
  private synchronized void processDeletedItems() {
    for (int i = 0; i < this.deletedItems.size(); i++) {
      GlacierJobItem item = this.deletedItems.get(i);
      boolean success = false;

      if (item.jobId != null) {
        if (this.activeJobs.remove(item.jobId) != null) {
          success = true;
        }

      }
      else success = this.pendingItems.remove(item);

      if (!success) {
        LOG.warn("Failed to delete item " + item.getSource().getPath());
      }
    }
    this.deletedItems.clear();
  }

  /**
   * Each pass runs its steps in order, and each step is skipped once paused is set. Any exception
   * ends the pass and is printed, and the thread sleeps 30 seconds before the next one. The loop
   * ends when TaskManager stops running.
   */
  public void run() {
    while (TaskManager.getInstance().isRunning()) {
      try {
        if (!this.paused) {
          processDeletedItems();
        }

        if (!this.paused) {
          processPendingItems();
        }

        for (QueueSubscription subscription : this.subscriptions.values()) {
          if (this.paused) {
            break;
          }

          // Each queue is read once per pass; its messages come from jobs whose request carried
          // this subscription's topic ARN.
          AmazonSQSClient sqsClient = subscription.sqsClient;
          ReceiveMessageRequest receiveRequest = new ReceiveMessageRequest(subscription.queueUrl);
          ReceiveMessageResult receivedMessages = sqsClient.receiveMessage(receiveRequest);

          for (Message message : receivedMessages.getMessages()) {
            String messageText = message.getBody();
            // A body that is not raw JSON is first decoded with HexCodec.
            if (!messageText.startsWith("{"))
              messageText = new String(HexCodec.decode(messageText));
            try
            {
              String jobId = null;
              String statusMessage = null;
              JSONObject statusMessageJSON = new JSONObject(messageText);
              // The queue message wraps the notification: its Message field is itself a JSON
              // string, which is unescaped and parsed again for JobId and StatusMessage.
              String body = statusMessageJSON.getString("Message");
              body = body.replace("\\\"", "\"");
              JSONObject bodyJSON = new JSONObject(body);
              jobId = bodyJSON.getString("JobId");
              statusMessage = bodyJSON.getString("StatusMessage");

              if (jobId != null) {
                // A message for an unknown job id is logged and left in the queue, since the
                // delete below is not reached.
                GlacierJobItem item = subscription.owner.activeJobs.get(jobId);
                if (item == null) {
                  LOG.warn("Item not found, jobId = " + jobId);
                  continue;
                }
                try {
                  item.lastCheckedDate = new Date();

                  if (StatusCode.Succeeded.toString().equals(statusMessage)) {
                    item.status = 3;
                  }

                  if (StatusCode.Failed.toString().equals(statusMessage)) {
                    item.status = 4;
                  }

                  if (StatusCode.InProgress.toString().equals(statusMessage))
                    item.status = 2;
                } finally {
                  subscription.deleteMessage(message);
                }
              }
            } catch (JSONException e) {
              // A message that cannot be parsed ends the whole pass through run's catch below.
              throw new AmazonClientException("Unable to parse status message: " + messageText, e);
            }
          }
        }

        // Order matters: in-progress polls run before the 32-hour reset, and status-0 items,
        // including those just reset, are polled right after.
        if (!this.paused) {
          refreshInProgressItems();
        }

        if (!this.paused) {
          resetStaleItems();
        }

        if (!this.paused) {
          refreshNewItems();
        }

        if (!this.paused) {
          // Failed jobs lose their job id, are set to 5 and queued, so the processPendingItems
          // call below initiates a new job for each in this same pass.
          List<GlacierJobItem> items = findItems(new int[] { 4 }, 
            new Date(Long.MAX_VALUE));

          synchronized (this)
          {
            for (int i = 0; i < items.size(); i++) {
              GlacierJobItem item = items.get(i);
              if (item.jobId != null) {
                this.activeJobs.remove(item.jobId);
                item.jobId = null;
              }
              item.status = 5;
            }
            this.pendingItems.addAll(items);
          }
        }

        if (!this.paused) {
          processPendingItems();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      finally
      {
        // pick a new random polling interval of up to one hour once the current one has elapsed
        long curTimeMs = System.currentTimeMillis();
        if (curTimeMs - this.lastIntervalUpdate >= this.checkInterval) {
          // Math.random gives [0, 1), so the interval lies in [0, 3,600,000) ms. For example, a
          // draw of 0.25 gives 900,000 ms, and items polled less than 15 minutes ago are skipped
          // until the next redraw.
          this.checkInterval = ((long)(Math.random() * 3600.0D * 1000.0D));
          this.lastIntervalUpdate = curTimeMs;
        }
      }
      try {
        // An interrupt only cuts the sleep short; the loop continues while TaskManager runs.
        Thread.sleep(30000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Polls items at status 0, as set by resetStaleItems, and stops between items if paused. A
   * SessionException ends the rest of this step.
   */
  private void refreshNewItems()
  {
    try
    {
      List<GlacierJobItem> items = findItems(new int[] { 0 }, 
        new Date(Long.MAX_VALUE));

      for (int i = 0; i < items.size(); i++) {
        if (this.paused) {
          return;
        }
        GlacierJobItem item = items.get(i);
        refreshItemStatus(item);
      }
    } catch (SessionException e) {
      TaskManager.getInstance().getTaskLog(null).logError(e.getMessage());
    }
  }

  /**
   * Works like refreshNewItems, for items at status 2.
   */
  private void refreshInProgressItems()
  {
    try
    {
      List<GlacierJobItem> items = findItems(new int[] { 2 }, 
        new Date(Long.MAX_VALUE));
      for (int i = 0; i < items.size(); i++) {
        if (this.paused) {
          return;
        }
        GlacierJobItem item = items.get(i);
        refreshItemStatus(item);
      }
    } catch (SessionException e) {
      TaskManager.getInstance().getTaskLog(null).logError(e.getMessage());
    }
  }

  private void resetStaleItems() {
    // 115,200,000 ms is 32 hours, so a job at status 3 or 2 initiated 33 hours ago is reset to 0
    // and polled again by refreshNewItems.
    Date expirationDate = new Date(
      System.currentTimeMillis() - 
      115200000L);
    List<GlacierJobItem> items = findItems(new int[] { 3, 
      2 }, expirationDate);
    for (int i = 0; i < items.size(); i++) {
      GlacierJobItem item = items.get(i);
      item.status = 0;
    }
  }

  private void refreshItemStatus(GlacierJobItem item) {
    // Skips items checked within the current checkInterval; a null lastCheckedDate is always
    // polled.
    if ((item.lastCheckedDate != null) && 
      (System.currentTimeMillis() - item.lastCheckedDate.getTime() < this.checkInterval)) {
      return;
    }

    FileEventLogger logger = FileEventLogger.open((FileListEntry)item.getSource(), null);
    if (logger != null)
    {
      logger.attach(TaskManager.getInstance().getTaskLog(null));
      try {
        if (logger.getClient() == null) {
          logger.connect();
          logger.setCancelled(false);
        } else if (!logger.isConnected())
          logger.reconnect();
        GlacierFileSystem fs = logger.getClient();

        if ((fs == null) || (fs.getClient() == null) || (!logger.isConnected())) {
          LOG.error("FTP client is not connected!");
          return;
        }
        FileListEntry fileItem = (FileListEntry)item.getSource();
        String storageObjectKey = fileItem.getPath();
        String vaultKey = GlacierFileSystem.vaultNameOf(storageObjectKey);
        String jobId = item.jobId;

        JobStatusRequest request = new JobStatusRequest();
        request.vaultName = vaultKey;
        request.jobId = jobId;
        request.accountId = null;
        // Unrecognized status strings leave item.status as it was, though lastCheckedDate is still
        // updated.
        String status = fs.getJobStatus(request);

        item.lastCheckedDate = new Date();

        if (StatusCode.Succeeded.toString().equals(status))
          item.status = 3;
        else if (StatusCode.Failed.toString().equals(status))
          item.status = 4;
        else if (StatusCode.InProgress.toString().equals(status))
          item.status = 2;
      } catch (ResourceNotFoundException e) {
        // ResourceNotFoundException is caught before its broader AmazonServiceException parent.
        // Both set status 4, so run resubmits the item later in the same pass; only the not-found
        // case stores a message.
        item.status = 4;
        item.setMessage(e.getMessage());
        if (logger.getTaskLog() != null)
          logger.getTaskLog().logError(e.getMessage());
        return;
      }
      catch (AmazonServiceException e) {
        item.status = 4;
        if (logger.getTaskLog() != null)
          logger.getTaskLog().logError(e.getMessage());
        return;
      }
      catch (Exception e)
      {
        // Other errors leave the status and lastCheckedDate unchanged, so the item is polled again
        // on the next pass.
        if (logger.getTaskLog() != null) {
          logger.getTaskLog().logError(e.getMessage());
        }
        return;
      } finally {
        logger.detach(TaskManager.getInstance().getTaskLog(null));
        logger.release();
      }
    }
  }
}
