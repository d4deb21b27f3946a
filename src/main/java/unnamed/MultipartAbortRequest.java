/*
 * The id and vault of a multipart upload that abortMultipartUpload cancels.
 */
package unnamed;

public final class MultipartAbortRequest
{
  public final String uploadId;
  public final String vaultName;

  public MultipartAbortRequest(String uploadId, String vaultName)
  {
    this.uploadId = uploadId;
    this.vaultName = vaultName;
  }
}
