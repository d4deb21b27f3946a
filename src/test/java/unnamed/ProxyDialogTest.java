package unnamed;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProxyDialogTest
{
  private final List proxies = AppOptions.getInstance().getProxies();

  /**
   * Fills a new dialog's fields. The user name is only spaces, which the last test expects to be
   * kept raw but read back as no user.
   */
  private ProxyServerDialog dialog(String name, int type, String host)
  {
    ProxyServerDialog dialog = new ProxyServerDialog((Frame) null, true, this.proxies, null);
    dialog.nameField.setText(name);
    dialog.typeCombo.setSelectedIndex(type);
    dialog.hostField.setText(host);
    dialog.portField.setText("3128");
    dialog.userField.setText("  ");
    return dialog;
  }

  private static void refused(ProxyServerDialog dialog, JComponent marked)
  {
    // Clicked directly on the test thread, which returns only if these checks open no modal
    // window.
    Fixture.button(dialog.getContentPane(), "OK").doClick();
    assertFalse(dialog.saved);
    assertEquals(UIConstants.ERROR_BACKGROUND, marked.getBackground());
  }

  @Test
  public void anEmptyHostNameOrTypeIsRefusedAndMarked()
  {
    ProxyServerDialog dialog = dialog("p", 1, "");
    refused(dialog, dialog.hostField);
    dialog = dialog("", 1, "h");
    refused(dialog, dialog.nameField);
    dialog = dialog("p", 0, "h");
    refused(dialog, dialog.typeCombo);
  }

  @Test
  public void aDuplicateNameIsRefused() throws Exception
  {
    final ProxyServerDialog dialog = dialog("stand-in", 1, "h");
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        Fixture.button(dialog.getContentPane(), "OK").doClick();
      }
    });
    Fixture.answer("OK");
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call()
      {
        return UIConstants.ERROR_BACKGROUND.equals(dialog.nameField.getBackground());
      }
    }, 10);
    assertFalse(dialog.saved);
    ProxyServerDialog edit = new ProxyServerDialog((Frame) null, true, this.proxies, AppOptions.getInstance().findProxy("stand-in"));
    Fixture.button(edit.getContentPane(), "OK").doClick();
    assertTrue("an edit keeping its name is no duplicate", edit.saved);
  }

  @Test
  public void anAddedProxyIsSavedWithTheOptionsAndNamedBySites() throws Exception
  {
    final ProxyListDialog list = new ProxyListDialog(null);
    final ProxyServerDialog dialog = dialog("added", 1, "proxy.example");
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        // Posted because edit shows the dialog modally; Fixture.answer then presses its OK.
        list.edit(dialog, -1);
      }
    });
    Fixture.answer("OK");
    final File options = new File(AppDirectories.getConfigDir(), "options.properties");
    Fixture.waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception
      {
        return Files.readString(options.toPath()).contains("proxy.2.name=added");
      }
    }, 10);
    ProxyOptions added = AppOptions.getInstance().findProxy("added");
    // A user of two spaces reads back as no user while getRawUser keeps it; combo index 1 is
    // stored as type 2.
    assertNull(added.getUser());
    assertEquals("  ", added.getRawUser());
    assertEquals(2, added.getType());
    assertEquals(3128, added.getPort());
    this.proxies.remove(added);
    AppOptions.getInstance().save();
    assertEquals("localhost", GlacierFileSystem.createClientConfiguration(Fixture.SITE).getProxyHost());
  }
}
