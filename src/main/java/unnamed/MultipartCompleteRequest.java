package unnamed;

/**
 * archiveSize is the byte count as text; checksum is the tree hash of the whole archive.
 */
public final class MultipartCompleteRequest
{
  public String accountId;
  public String archiveSize;
  public String uploadId;
  public String checksum;
  public String vaultName;
}
