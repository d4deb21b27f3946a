package unnamed;

/**
 * The parameters of a retrieval job: type "archive-retrieval" with archiveId, or
 * "inventory-retrieval" with format; snsTopic is notified when the job completes.
 */
public final class JobParameters
{
  public String type;
  public String format;
  public String archiveId;
  public String snsTopic;
}
