/*
 * Gives a text field a popup menu whose Cut, Copy and Paste actions act on that field. The menu is
 * shown at the mouse position when the platform's popup gesture occurs.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import resources.bundle.StringUtil;

/**
 * The right-click menu of a text field: Cut, Copy and Paste.
 */
public final class TextFieldMouseListener extends MouseAdapter
{
  private final JPopupMenu menu = new JPopupMenu();

  public TextFieldMouseListener(final JTextField field)
  {
    this.menu.add(new AbstractAction(StringUtil.tran("Cut")) {
      public void actionPerformed(ActionEvent e)
      {
        field.cut();
      }
    });
    this.menu.add(new AbstractAction(StringUtil.tran("Copy")) {
      public void actionPerformed(ActionEvent e)
      {
        field.copy();
      }
    });
    this.menu.add(new AbstractAction(StringUtil.tran("Paste")) {
      public void actionPerformed(ActionEvent e)
      {
        field.paste();
      }
    });
  }

  /**
   * Both press and release are checked because platforms differ on which of the two reports the
   * popup trigger.
   */
  public void mousePressed(MouseEvent e)
  {
    showMenu(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    showMenu(e);
  }

  private void showMenu(MouseEvent e)
  {
    // Ordinary clicks pass through without showing the menu.
    if (e.isPopupTrigger()) {
      this.menu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
}
