/*
 * Sorts a JTable by a clicked header column. The click is mapped to a view column, and clicks near
 * a column edge are ignored. The sorter's order for that column is toggled and any open cell edit
 * is finished. The table's SortableTableModel then sorts by the matching model column, and the
 * header repaints.
 */
package unnamed;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public final class HeaderClickListener extends MouseAdapter
{
  private JTableHeader header;
  private ColumnSorter sorter;

  HeaderClickListener(JTableHeader header, ColumnSorter sorter)
  {
    this.header = header;
    this.sorter = sorter;
  }

  public final void mouseClicked(MouseEvent e)
  {
    JTableHeader h = (JTableHeader)e.getSource();
    JTable table = h.getTable();

    TableColumnModel columnModel = table.getColumnModel();
    int viewColumn = columnModel.getColumnIndexAtX(e.getX());

    if (viewColumn == -1) {
      return;
    }
    // ignore clicks on the column borders
    Rectangle r = table.getTableHeader().getHeaderRect(viewColumn);
    // The first column is only trimmed 3 px on its right. Other columns lose 3 px on each side, so
    // an 80 px wide header accepts x offsets 3 to 76.
    if (viewColumn == 0)
      r.width -= 3;
    else {
      r.grow(-3, 0);
    }
    if (!r.contains(e.getX(), e.getY())) {
      return;
    }
    int sortColumnIndex = this.header.getTable().convertColumnIndexToModel(viewColumn);
    this.sorter.toggleSortOrder(viewColumn);
    // Commits any open edit before rows are reordered; an edit the editor refuses is cancelled.
    if (this.header.getTable().isEditing() && !this.header.getTable().getCellEditor().stopCellEditing()) {
      this.header.getTable().getCellEditor().cancelCellEditing();
    }

    boolean ascending;
    // Sorter order 1 sorts descending; any other value sorts ascending.
    if (1 == this.sorter.getSortOrder(viewColumn))
      ascending = false;
    else {
      ascending = true;
    }

    ((SortableTableModel)this.header.getTable().getModel()).sortByColumn(sortColumnIndex, ascending);
    this.header.repaint();
  }
}
