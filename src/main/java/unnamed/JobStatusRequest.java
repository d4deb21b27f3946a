/*
 * Names the vault and job whose status getJobStatus asks Glacier for.
 */
package unnamed;

public final class JobStatusRequest
{
  public String accountId;
  public String vaultName;
  public String jobId;
}
