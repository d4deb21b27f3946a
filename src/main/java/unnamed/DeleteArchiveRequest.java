/*
 * Holds the account, vault and archive id for deleting an archive.
 */
package unnamed;

public final class DeleteArchiveRequest
{
  public String accountId;
  public String vaultName;
  public String archiveId;
}
