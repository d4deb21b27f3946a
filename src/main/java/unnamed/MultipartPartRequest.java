package unnamed;

import java.io.InputStream;

/**
 * One part; range is "bytes first-last/*".
 */
public final class MultipartPartRequest
{
  public String accountId;
  public String checksum;
  public InputStream body;
  public String range;
  public String vaultName;
  public String uploadId;
}
