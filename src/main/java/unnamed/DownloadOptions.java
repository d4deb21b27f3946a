package unnamed;

/**
 * jobId is the retrieval job whose output is downloaded.
 */
public final class DownloadOptions
{
  public String jobId;
}
