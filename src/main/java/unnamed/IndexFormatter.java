package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public final class IndexFormatter
{
  /**
   * index zero-padded to the digits of count: count 9 gives "0".."8", 12 gives "00".."11".
   */
  public static String formatIndex(int index, int count)
  {
    return String.format("%0" + String.valueOf(count).length() + "d", index);
  }

  /**
   * The dialog's keyboard set-up: Escape closes it as Cancel does.
   */
  public static void install(final JDialog dialog)
  {
    dialog.getRootPane().registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        dialog.dispose();
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }
}
