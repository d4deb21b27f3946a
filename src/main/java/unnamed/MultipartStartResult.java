/*
 * The upload id Glacier gives a new multipart upload; later parts and the completion refer to it.
 */
package unnamed;

public final class MultipartStartResult
{
  public final String uploadId;

  public MultipartStartResult(String uploadId)
  {
    this.uploadId = uploadId;
  }
}
