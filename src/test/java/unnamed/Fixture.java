/*
 * Builds, once per JVM in a static initializer, what the tests share: temporary home and working
 * directories, the AwsStandIn server process, the option and site files, and the started
 * application, with SITE holding the site that reaches the server. The initializer's steps depend
 * on their order: properties first, then the server, then the files it writes, and only then
 * startApplication. The helpers connect to SITE, make entries and reproducible files, upload and
 * index archives, poll for conditions and click buttons in Swing windows.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import crossftp.ui.MainFrameWindow;

/**
 * One temporary home and working directory, and one stand-in server, for every test of the run:
 * the site "demo" reaches it through the proxy "stand-in".
 */
public final class Fixture
{
  public static final File HOME;
  public static final SessionOptions SITE;

  static {
    try {
      // Resolved before user.dir is reassigned below, relative to the directory the run started
      // in.
      File standIn = new File("stubs/AwsStandIn.java").getAbsoluteFile();
      HOME = Files.createTempDirectory("home").toFile();
      // Both properties are set before AppDirectories is first asked for the config directory
      // below.
      System.setProperty("user.home", HOME.getPath());
      System.setProperty("user.dir", Files.createTempDirectory("work").toString());
      int port;
      // Binding port 0 lets the system pick a free port; the socket is closed so the server
      // process can bind that number.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      // Runs the stub with the current JDK's single-file source launcher. stderr is merged into
      // stdout so compile errors reach the reader below, and the shutdown hook ends the process
      // when the JVM exits.
      final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", standIn.getPath(),
        String.valueOf(port)).redirectErrorStream(true).start();
      Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // Blocks until the server prints its listening line. If the process dies first, readLine
      // returns null and contains throws, which fails class initialization.
      for (String line = out.readLine(); !line.contains("listening"); line = out.readLine()) {
      }
      File config = AppDirectories.getConfigDir();
      Files.writeString(new File(config, "options.properties").toPath(), "language=en\ncountry=US\n"
        + "proxy.1.name=stand-in\nproxy.1.type=2\nproxy.1.host=localhost\nproxy.1.port=" + port + "\n");
      Files.writeString(new File(config, "sites.properties").toPath(), "demo.name=Stand-in\n"
        + "demo.host=glacier.us-east-1.amazonaws.com\ndemo.user=tester\ndemo.accessKey=AKID\n"
        + "demo.secretKey=secret\ndemo.protocol=12\ndemo.proxy=stand-in\ndemo.verifyChecksum=true\n");
      MainFrameWindow.showSplash = false;
      AppDirectories.startApplication();
      SITE = SiteManager.getInstance().findSite("demo");
    } catch (Exception e) {
      // Any failure above becomes ExceptionInInitializerError, and every later use of Fixture in
      // the same JVM then fails with NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }

  public static GlacierFileSystem connect()
  {
    return FileEventLogger.open(FileListEntry.create(5, (short) 2, SITE, "/", 0L, null),
      TaskManager.getInstance().getTaskLog(null)).connect();
  }

  public static FileListEntry entry(String path, long size)
  {
    return FileListEntry.create(5, (short) 1, SITE, path, size, null);
  }

  /**
   * Uploads file as /vault/key and records the archive in ArchiveIndex, as the queue does.
   */
  public static String uploadRecorded(GlacierFileSystem fs, File file, String vault, String key, Date date) throws Exception
  {
    ArchiveInfo info = new ArchiveInfo();
    info.setKey(key);
    // When the upload fails and returns null, as FileSystemTest expects for a missing vault, this
    // line throws NullPointerException.
    info.archiveId = fs.uploadArchive(FileItem.forFile(file), "/" + vault + "/" + key, false, null).id;
    info.size = file.length();
    info.lastModified = date;
    ArchiveIndex.getInstance().putArchive(SITE.getEndpoint(), vault, key, info);
    return info.archiveId;
  }

  public static File randomFile(String name, int size) throws Exception
  {
    byte[] bytes = new byte[size];
    // Seeding with the size makes the content depend on size alone, so a 1000-byte file has the
    // same bytes in every run and under any name.
    new Random(size).nextBytes(bytes);
    File file = new File(HOME, name);
    Files.write(file.toPath(), bytes);
    return file;
  }

  public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception
  {
    // Polls every 20 ms until the condition holds. One that holds at once returns without
    // sleeping, and passing the deadline throws AssertionError, failing the calling test.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20L);
    }
  }

  /**
   * Clicks the button labelled text in the next window that shows one, such as a modal message.
   */
  public static void answer(final String text) throws Exception
  {
    // The one-slot array lets the anonymous classes store the button they find.
    final AbstractButton[] found = new AbstractButton[1];
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception
      {
        // Window and component trees are read on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run()
          {
            for (Window window : Window.getWindows()) {
              // Only the first matching button of the first showing window is kept.
              if (window.isShowing() && found[0] == null) found[0] = button(window, text);
            }
          }
        });
        return found[0] != null;
      }
    }, 10);
    // Clicked on the event dispatch thread; invokeAndWait returns once the click's listeners have
    // run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run()
      {
        found[0].doClick();
      }
    });
  }

  /**
   * Searches nested containers depth-first in component order and compares labels exactly,
   * returning the first match or null.
   */
  public static AbstractButton button(Container container, String text)
  {
    for (Component child : container.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
      if (child instanceof Container) {
        AbstractButton button = button((Container) child, text);
        if (button != null) return button;
      }
    }
    return null;
  }
}
