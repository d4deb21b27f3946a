package unnamed;

/**
 * A job to initiate on a vault.
 */
public final class VaultDescribeRequestBuilder
{
  public String accountId;
  public String vaultName;
  public VaultDescribeRequest request;
}
