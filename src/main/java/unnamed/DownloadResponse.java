package unnamed;

import java.io.InputStream;

/**
 * checksum is the tree hash of the bytes that content yields.
 */
public final class DownloadResponse
{
  public final InputStream content;
  public final String checksum;

  public DownloadResponse(InputStream content, String checksum)
  {
    this.content = content;
    this.checksum = checksum;
  }
}
