package unnamed;

import java.io.InputStream;

/**
 * An archive upload; key is the archive description.
 */
public final class UploadRequest
{
  public String accountId;
  public String key;
  public String vaultName;
  public String checksum;
  public InputStream body;
  public Long contentLength;
}
