package unnamed;

/**
 * key is the archive description; partSize is the part size in bytes, as text.
 */
public final class MultipartStartRequest
{
  public String accountId;
  public String key;
  public String vaultName;
  public String partSize;
}
