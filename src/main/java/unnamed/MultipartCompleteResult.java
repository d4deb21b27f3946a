/*
 * A completed multipart upload as a file system reports it: the service's archive id and location,
 * along with the upload id, key and tree hash that produced them.
 */
package unnamed;

public final class MultipartCompleteResult
{
  public final String location;
  public final String uploadId;
  public final String key;
  public final String treeHash;
  public final String archiveId;

  public MultipartCompleteResult(String location, String uploadId, String key, String treeHash, String archiveId)
  {
    this.location = location;
    this.uploadId = uploadId;
    this.key = key;
    this.treeHash = treeHash;
    this.archiveId = archiveId;
  }
}
