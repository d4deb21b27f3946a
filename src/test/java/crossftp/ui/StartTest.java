/*
 * Starts the real main window and drives it through its event thread to check start-up settings,
 * connecting, and deleting an archive. Each test launches the program, finds its window, acts on
 * it, asserts, then disposes of it.
 */
package crossftp.ui;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import unnamed.AppDirectories;
import unnamed.ArchiveIndex;
import unnamed.Fixture;
import unnamed.GlacierFileSystem;

public class StartTest
{
  private static MainFrameWindow start() throws Exception
  {
    assertNotNull(Fixture.SITE);
    MainFrameWindow.main(new String[0]);
    // Searches every open frame for a showing MainFrameWindow; if none is found, the test fails
    // with "no window".
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof MainFrameWindow && frame.isShowing()) return (MainFrameWindow) frame;
    }
    throw new AssertionError("no window");
  }

  private static void onEdt(Runnable runnable) throws Exception
  {
    // invokeAndWait blocks until the event thread has run the work, so the assertions after it see
    // its results.
    SwingUtilities.invokeAndWait(runnable);
  }

  @Test
  public void theProgramStartsWithItsOptionsSitesAndCustomizations() throws Exception
  {
    assertNotNull(Fixture.SITE);
    // Written before start so that the customization relabelling Up as Parent is read at launch.
    Files.writeString(new File(AppDirectories.getConfigDir(), "customizations.properties").toPath(), "Up=Parent\n");
    final MainFrameWindow window = start();
    assertNotNull(Fixture.button(window.getContentPane(), "Parent"));
    assertEquals(Locale.US, Locale.getDefault());
    assertEquals(UIManager.getCrossPlatformLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
    assertEquals("Stand-in", window.sites.getItemAt(0).toString());
    onEdt(new Runnable() {
      public void run()
      {
        window.connect();
      }
    });
    assertEquals("/", window.pathLabel.getText());
    window.dispose();
  }

  @Test
  public void theWindowDeletesASelectedArchiveAndItsIndexEntry() throws Exception
  {
    final MainFrameWindow window = start();
    GlacierFileSystem fs = Fixture.connect();
    fs.createDirectory("/window", null);
    Fixture.uploadRecorded(fs, Fixture.randomFile("shown.bin", 10), "window", "shown.bin", new Date());
    onEdt(new Runnable() {
      public void run()
      {
        window.connect();
        window.open("window");
        window.remoteTable.setRowSelectionInterval(0, 0);
        // Connecting, opening, selecting and deleting run in one event-thread task so the row
        // chosen is the one just listed.
        window.delete();
      }
    });
    assertEquals("/window/", window.pathLabel.getText());
    assertEquals(0, window.remoteModel.getRowCount());
    assertNull(ArchiveIndex.getInstance().findArchive(Fixture.SITE.getEndpoint(), "window", "shown.bin"));
    window.dispose();
  }
}
