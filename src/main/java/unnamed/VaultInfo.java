package unnamed;

/**
 * A listed vault; creationDate is the service's text.
 */
public final class VaultInfo
{
  public final String name;
  public final Long size;
  public final String creationDate;

  public VaultInfo(String name, Long size, String creationDate)
  {
    this.name = name;
    this.size = size;
    this.creationDate = creationDate;
  }
}
