package unnamed;

/**
 * A table model whose rows can be sorted by one of its columns.
 */
public interface SortableTableModel
{
  void sortByColumn(int column, boolean ascending);
}
