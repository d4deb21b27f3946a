package unnamed;

/**
 * A job to initiate on a vault.
 */
public final class InitiateJobRequest
{
  public String accountId;
  public String vaultName;
  public JobParameters jobParameters;
}
