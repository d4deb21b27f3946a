package unnamed;

/**
 * jobId is the id of the initiated job.
 */
public final class InitiateJobResult
{
  public final String jobId;

  public InitiateJobResult(String jobId)
  {
    this.jobId = jobId;
  }
}
