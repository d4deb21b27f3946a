/*
 * Holds the archive id reported back for one finished upload.
 */
package unnamed;

public final class UploadResult
{
  public final String archiveId;

  public UploadResult(String archiveId)
  {
    this.archiveId = archiveId;
  }
}
