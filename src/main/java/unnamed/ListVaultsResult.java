package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListVaultsResult
{
  private final List vaults = new ArrayList();

  /**
   * VaultInfo items, in the order the service lists them.
   */
  public List getVaults()
  {
    return this.vaults;
  }
}
