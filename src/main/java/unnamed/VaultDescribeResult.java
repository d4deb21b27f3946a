package unnamed;

/**
 * name is the id of the initiated job.
 */
public final class VaultDescribeResult
{
  public final String name;

  public VaultDescribeResult(String name)
  {
    this.name = name;
  }
}
