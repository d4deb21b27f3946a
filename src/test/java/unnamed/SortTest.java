/*
 * Checks that clicking a column header of the table from RemoteTableModel sorts its rows, and that
 * a second click on the same column reverses them. Three file entries and one entry made with
 * (short) 2 are sorted by column 1 and then by column 0, and the order is read back through the
 * model.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

public class SortTest
{
  private static void click(JTableHeader header, int column)
  {
    // Sizing the table and header gives the header cells real bounds; the click goes to the centre
    // of one cell.
    Rectangle cell = header.getHeaderRect(column);
    header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0L, 0, (int) cell.getCenterX(),
      (int) cell.getCenterY(), 1, false));
  }

  @Test
  public void aHeaderClickSortsTheRemoteTableAndTheNextClickReversesIt()
  {
    RemoteTableModel model = new RemoteTableModel();
    JTable table = model.createTable();
    table.setSize(300, 100);
    table.getTableHeader().setSize(300, 20);
    model.setRows(new FileListEntry[] { Fixture.entry("/v/b", 30L), Fixture.entry("/v/a", 20L),
      FileListEntry.create(5, (short) 2, null, "/v/z", 0L, null), Fixture.entry("/v/c", 10L) });
    click(table.getTableHeader(), 1);
    // The (short) 2 entry z stays first in both directions. The files, at 10, 20 and 30 bytes, go
    // c a b and reverse to b a c, and column 0 gives a b c by name.
    assertEquals("z c a b", names(model));
    click(table.getTableHeader(), 1);
    assertEquals("z b a c", names(model));
    click(table.getTableHeader(), 0);
    assertEquals("z a b c", names(model));
  }

  private static String names(RemoteTableModel model)
  {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < model.getRowCount(); i++) {
      names.append(i == 0 ? "" : " ").append(model.getValueAt(i, 0));
    }
    return names.toString();
  }
}
