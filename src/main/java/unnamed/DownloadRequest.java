package unnamed;

/**
 * The output of a job; range is an HTTP range such as "bytes=1000-", or null for all of it.
 */
public final class DownloadRequest
{
  public String vaultName;
  public String jobId;
  public String range;
}
