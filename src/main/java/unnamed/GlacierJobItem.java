package unnamed;

import java.util.Date;

/**
 * A retrieval in the transfer queue: source is the remote entry, target the local file. status is
 * 0 to re-check, 1 new, 2 in progress, 3 output ready, 4 failed, 5 queued.
 */
public final class GlacierJobItem extends QueueController.Item
{
  public volatile int status = 1;
  public String jobId = null;
  public Date initiatedDate = null;
  public Date lastCheckedDate = null;
  public boolean inventoryRequested = false;

  public GlacierJobItem(FileListEntry source, FileItem target)
  {
    super(source, target);
  }

  public void setStatus(int status)
  {
    this.status = status;
  }
}
