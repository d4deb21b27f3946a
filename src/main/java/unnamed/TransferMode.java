/*
 * Two transfer modes, each paired with the label shown for it.
 */
package unnamed;

public enum TransferMode
{
  BINARY("Binary"), ASCII("ASCII");

  private final String label;

  TransferMode(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return this.label;
  }
}
