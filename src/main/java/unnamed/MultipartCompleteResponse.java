/*
 * The archive id and location that Glacier returns once a multipart upload completes.
 */
package unnamed;

public final class MultipartCompleteResponse
{
  public final String archiveId;
  public final String location;

  public MultipartCompleteResponse(String archiveId, String location)
  {
    this.archiveId = archiveId;
    this.location = location;
  }
}
