package unnamed;

/**
 * A multipart upload in progress; key is the object key it will be stored under.
 */
public final class MultipartUploadHandle
{
  public final String uploadId;
  public final String vaultName;
  public final String key;

  public MultipartUploadHandle(String uploadId, String vaultName, String key)
  {
    this.uploadId = uploadId;
    this.vaultName = vaultName;
    this.key = key;
  }
}
