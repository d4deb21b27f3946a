/*
 * Supplies a Swing table with one row per listed entry and reorders those rows in place when
 * sorted. createTable wires a header click listener to a column sorter; setRows and sortByColumn
 * each fire a full data-changed event so the table redraws every row.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import resources.bundle.StringUtil;

/**
 * The rows of the remote table: name, size and date of each listed entry. A click on the table's
 * header sorts them.
 */
public final class RemoteTableModel extends AbstractTableModel implements SortableTableModel
{
  private static final String[] COLUMNS = { "Filename", "Size", "Date" };
  /**
   * Starts empty rather than null so getRowCount returns 0 before the first listing.
   */
  private FileListEntry[] rows = new FileListEntry[0];

  public JTable createTable()
  {
    JTable table = new JTable(this);
    table.getTableHeader().addMouseListener(new HeaderClickListener(table.getTableHeader(), new ColumnSorter()));
    return table;
  }

  public void setRows(FileListEntry[] rows)
  {
    // The array is kept as given, so a later sort reorders the caller's array too.
    this.rows = rows;
    fireTableDataChanged();
  }

  public FileListEntry getRow(int row)
  {
    return this.rows[row];
  }

  public int getRowCount()
  {
    return this.rows.length;
  }

  public int getColumnCount()
  {
    return COLUMNS.length;
  }

  public String getColumnName(int column)
  {
    return StringUtil.tran(COLUMNS[column]);
  }

  public Object getValueAt(int row, int column)
  {
    FileListEntry entry = this.rows[row];
    switch (column) {
    case 0:
      return entry.getName();
    case 1:
      return entry.isDirectory() ? "" : Long.valueOf(entry.size);
    default:
      return entry.date;
    }
  }

  /**
   * Folders and vaults first, then by the column; an unknown date sorts as the earliest.
   */
  public void sortByColumn(final int column, final boolean ascending)
  {
    Arrays.sort(this.rows, new Comparator<FileListEntry>() {
      public int compare(FileListEntry a, FileListEntry b)
      {
        // Type is compared first, with larger values ahead and outside the ascending flag, so the
        // direction never moves folders below files: a.type 1 and b.type 0 gives -1.
        if (a.type != b.type) return b.type - a.type;
        int order;
        if (column == 0) order = a.getName().compareToIgnoreCase(b.getName());
        else if (column == 1) order = Long.compare(a.size, b.size);
        else order = Long.compare(a.date == null ? Long.MIN_VALUE : a.date.getTime(), b.date == null ? Long.MIN_VALUE : b.date.getTime());
        return ascending ? order : -order;
      }
    });
    fireTableDataChanged();
  }
}
