/*
 * The account whose vaults listVaults lists; null means the credentials' account.
 */
package unnamed;

public final class ListVaultsRequest
{
  public String accountId;
}
