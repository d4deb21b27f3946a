/*
 * Holds the account and vault name for creating a vault.
 */
package unnamed;

public final class CreateVaultRequest
{
  public String accountId;
  public String vaultName;
}
