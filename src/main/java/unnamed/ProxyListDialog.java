/*
 * A modal dialog that lists the proxies AppOptions holds, with Add and Edit buttons. Each button
 * opens a ProxyServerDialog through edit(). Once that dialog reports saved, edit() adds the new
 * proxy or replaces the edited one in AppOptions' list, saves the options and reloads the JList
 * from that list. The JList rows keep the order of AppOptions' proxy list, so a selected row's
 * index is also the proxy's index there. Each row shows the proxy's name through
 * ProxyOptions.toString.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import resources.bundle.StringUtil;

/**
 * The options' proxy list: Add and Edit go through ProxyServerDialog, and each change is saved
 * with the options.
 */
public final class ProxyListDialog extends JDialog
{
  /**
   * Kept so that Add can parent its dialog to the frame.
   */
  private final Frame owner;
  final JList list = new JList();

  public ProxyListDialog(Frame owner)
  {
    super(owner, StringUtil.tran("Proxy Servers"), true);
    this.owner = owner;
    // toArray gives a snapshot in list order, so row i is proxy i.
    this.list.setListData(AppOptions.getInstance().getProxies().toArray());
    getContentPane().add(new JScrollPane(this.list), BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    JButton add = new JButton(StringUtil.tran("Add"));
    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        edit(new ProxyServerDialog(ProxyListDialog.this.owner, true, AppOptions.getInstance().getProxies(), null), -1);
      }
    });
    JButton edit = new JButton(StringUtil.tran("Edit"));
    edit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // -1 when no row is selected, in which case Edit does nothing.
        int index = list.getSelectedIndex();
        if (index >= 0) {
          edit(new ProxyServerDialog(ProxyListDialog.this, true, AppOptions.getInstance().getProxies(),
            (ProxyOptions) AppOptions.getInstance().getProxies().get(index)), index);
        }
      }
    });
    buttons.add(add);
    buttons.add(edit);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Escape disposes the dialog, as Cancel would.
    IndexFormatter.install(this);
    setSize(320, 240);
    setLocationRelativeTo(owner);
  }

  /**
   * Shows the dialog; a saved proxy is added, or replaces the one at index.
   */
  void edit(ProxyServerDialog dialog, int index)
  {
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    // saved is read as soon as setVisible returns; a dialog closed without saving changes nothing.
    if (!dialog.saved) return;
    if (index < 0) AppOptions.getInstance().getProxies().add(dialog.proxy);
    else AppOptions.getInstance().getProxies().set(index, dialog.proxy);
    AppOptions.getInstance().save();
    // The list shows a snapshot array, so it is reloaded after every change.
    this.list.setListData(AppOptions.getInstance().getProxies().toArray());
  }
}
