package unnamed;

/**
 * status is the job's status code: InProgress, Succeeded or Failed.
 */
public final class JobStatusResult
{
  public final String status;

  public JobStatusResult(String status)
  {
    this.status = status;
  }
}
