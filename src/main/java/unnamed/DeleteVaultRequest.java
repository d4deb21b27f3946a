/*
 * Holds the account and vault name for deleting a vault.
 */
package unnamed;

public final class DeleteVaultRequest
{
  public String accountId;
  public String vaultName;
}
