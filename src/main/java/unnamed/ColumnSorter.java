package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The sort order of each view column: -1 unsorted, 0 ascending, 1 descending.
 */
public final class ColumnSorter
{
  private final Map<Integer, Integer> orders = new HashMap<Integer, Integer>();

  /**
   * An unsorted or descending column becomes ascending, an ascending one descending.
   */
  public void toggleSortOrder(int column)
  {
    this.orders.put(column, getSortOrder(column) == 0 ? 1 : 0);
  }

  public int getSortOrder(int column)
  {
    Integer order = this.orders.get(column);
    return order == null ? -1 : order;
  }
}
