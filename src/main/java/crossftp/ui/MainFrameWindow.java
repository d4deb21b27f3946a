/*
 * Builds the main Swing window and runs a Glacier session from it. A toolbar picks a site and acts
 * on the listing, a table shows the current remote directory, and below it the transfer queue sits
 * beside a read-only view of the task log. Connecting releases any earlier connection, opens a
 * GlacierFileSystem for the chosen site and lists it. Each later action works through the shared
 * fs and site fields and usually ends by relisting. Uploads and downloads are not run here but
 * handed to the queue, which loads its saved entries and starts when the window is built.
 */
package crossftp.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import resources.bundle.StringUtil;
import unnamed.AbstractFileSystem;
import unnamed.AppDirectories;
import unnamed.ArchiveIndex;
import unnamed.ExtensionFileFilter;
import unnamed.Extensions;
import unnamed.FileEventLogger;
import unnamed.FileListEntry;
import unnamed.GlacierFileSystem;
import unnamed.JobScheduler;
import unnamed.ProxyListDialog;
import unnamed.QueueController;
import unnamed.RemoteTableModel;
import unnamed.SessionOptions;
import unnamed.SiteManager;
import unnamed.SplashWindow;
import unnamed.TaskLog;
import unnamed.TaskManager;

/**
 * The main window: a site's vaults, folders and archives, the transfer queue and the task log.
 */
public final class MainFrameWindow extends JFrame
{
  /**
   * When true, the splash window is disposed once the main window is shown; clearing it skips that
   * step.
   */
  public static boolean showSplash = true;

  /**
   * Shared by the queue, the connected file system and the log pane below.
   */
  final TaskLog taskLog = TaskManager.getInstance().getTaskLog(null);
  final JComboBox sites = new JComboBox(SiteManager.getInstance().getSites().toArray());
  final RemoteTableModel remoteModel = new RemoteTableModel();
  final JTable remoteTable = this.remoteModel.createTable();
  final JLabel pathLabel = new JLabel(" ");
  final QueueController queue = new QueueController(this.taskLog);
  /**
   * Holds the current site's connection; connect() releases it before opening the next.
   */
  private FileEventLogger connection = null;
  /**
   * Null until the first connect(); several actions return early while it is.
   */
  GlacierFileSystem fs = null;
  SessionOptions site = null;

  public static void main(String[] args) throws Exception
  {
    // Runs before the window is built, since the window's field initializers already read the site
    // list and the task manager.
    AppDirectories.startApplication();
    JobScheduler.getInstance().resumeScheduler();
    // invokeAndWait builds and shows the window on the event dispatch thread and returns only
    // after that is done.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run()
      {
        new MainFrameWindow().setVisible(true);
        if (showSplash) SplashWindow.getInstance().dispose();
      }
    });
  }

  public MainFrameWindow()
  {
    super(StringUtil.tran("Glacier Client"));
    JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
    tools.add(this.sites);
    addButton(tools, "Connect", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        connect();
      }
    });
    addButton(tools, "Up", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // ".." goes to the parent folder; open() does nothing while unconnected.
        open("..");
      }
    });
    addButton(tools, "Refresh", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        if (fs == null) return;
        fs.refresh();
        listDirectory();
      }
    });
    addButton(tools, "New Folder...", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        newFolder();
      }
    });
    addButton(tools, "Delete", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        delete();
      }
    });
    addButton(tools, "Upload...", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        upload();
      }
    });
    addButton(tools, "Download...", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        download();
      }
    });
    addButton(tools, "Proxy Servers...", new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        new ProxyListDialog(MainFrameWindow.this).setVisible(true);
      }
    });
    this.remoteTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
        FileListEntry entry = selected();
        // Only a double-click on a directory row opens it; other clicks just change the selection.
        if (e.getClickCount() == 2 && entry != null && entry.isDirectory()) open(entry.getPath());
      }
    });
    JPanel remote = new JPanel(new BorderLayout());
    remote.add(this.pathLabel, BorderLayout.NORTH);
    remote.add(new JScrollPane(this.remoteTable), BorderLayout.CENTER);
    // The text area shares the task log's document, so each logged line shows up here without
    // copying.
    JTextArea log = new JTextArea(this.taskLog.document);
    log.setEditable(false);
    JSplitPane lower = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.queue, new JScrollPane(log));
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, remote, lower);
    // The listing gets 60% of any extra height when the window is resized.
    split.setResizeWeight(0.6);
    getContentPane().add(tools, BorderLayout.NORTH);
    getContentPane().add(split, BorderLayout.CENTER);
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e)
      {
        // windowClosing runs before EXIT_ON_CLOSE ends the process, so the task manager gets its
        // chance to shut down.
        TaskManager.getInstance().shutdown();
      }
    });
    setSize(1040, 640);
    setLocationRelativeTo(null);
    // Saved entries are loaded before the queue starts, so it can resume them at once.
    this.queue.load();
    this.queue.startQueue();
  }

  private static void addButton(JPanel panel, String text, ActionListener listener)
  {
    JButton button = new JButton(StringUtil.tran(text));
    button.addActionListener(listener);
    panel.add(button);
  }

  FileListEntry selected()
  {
    int row = this.remoteTable.getSelectedRow();
    // getSelectedRow gives -1 with no selection, which becomes null here.
    return row < 0 ? null : this.remoteModel.getRow(row);
  }

  /**
   * Connects to the chosen site and lists its vaults.
   */
  void connect()
  {
    // Releasing first shuts down the old client even when no site is chosen below.
    if (this.connection != null) this.connection.release();
    this.site = (SessionOptions) this.sites.getSelectedItem();
    if (this.site == null) return;
    // FileEventLogger.open reads only the entry's site; the root path and the other arguments are
    // not used by it.
    this.connection = FileEventLogger.open(FileListEntry.create(5, (short) 2, this.site, "/", 0L, null), this.taskLog);
    // Builds a GlacierFileSystem with this site and this window's task log and initializes its
    // client.
    this.fs = this.connection.connect();
    listDirectory();
  }

  /**
   * Lists the current directory; each entry belongs to the connected site.
   */
  void listDirectory()
  {
    // Expects fs to be set.
    FileListEntry[] entries = this.fs.listFiles(this.fs.getCurrentPath());
    for (FileListEntry entry : entries) {
      // Stamping the site on each entry lets an entry later handed to the queue carry the site it
      // came from.
      entry.site = this.site;
    }
    this.remoteModel.setRows(entries);
    this.pathLabel.setText(this.fs.getCurrentPath());
  }

  void open(String path)
  {
    if (this.fs == null) return;
    this.fs.changeDirectory(path);
    listDirectory();
  }

  /**
   * At the root the new folder is a vault.
   */
  void newFolder()
  {
    // Without a connection the name stays null and no dialog shows; a cancelled dialog also gives
    // null.
    String name = this.fs == null ? null : JOptionPane.showInputDialog(this, StringUtil.tran("Folder name:"));
    if (name == null || name.trim().length() == 0) return;
    // The name is appended to the current path with no separator, so the path is expected to end
    // in "/": "/v/" and " photos " give "/v/photos"; at "/" this makes a vault.
    this.fs.createDirectory(this.fs.getCurrentPath() + name.trim(), null);
    // Refreshing before listing lets the new folder appear.
    this.fs.refresh();
    listDirectory();
  }

  /**
   * Deletes an archive, a folder or an empty vault; a deleted archive leaves the index.
   */
  void delete()
  {
    FileListEntry entry = selected();
    if (entry == null) return;
    // A directory gets a trailing "/" so its key is the folder placeholder's: "v/a" becomes
    // "/v/a/" with key "a/". A vault "v" becomes "v/", whose key is null, so no index entry is
    // touched.
    String path = entry.isDirectory() ? entry.getPath() + "/" : entry.getPath();
    // Failures may be reported to the task log rather than thrown, so comparing the error count
    // before and after tells whether the removal worked; only then is the index entry dropped.
    int errors = this.taskLog.errors;
    try {
      if (entry.isDirectory()) this.fs.removeDirectory(entry.getPath());
      else this.fs.deleteFile(entry.getPath());
      String key = AbstractFileSystem.objectKeyOf(path.startsWith("/") ? path : "/" + path);
      if (key != null && this.taskLog.errors == errors) {
        ArchiveIndex.getInstance().removeArchive(this.site.getEndpoint(), AbstractFileSystem.vaultNameOf(path), key);
      }
    } catch (Exception e) {
      // Also catches an archive index that cannot be read or written.
      this.taskLog.logError(e.getMessage());
    }
    // Relists whether or not the removal succeeded.
    listDirectory();
  }

  /**
   * Queues a local file's upload into the current folder.
   */
  void upload()
  {
    if (this.fs == null) return;
    JFileChooser chooser = new JFileChooser();
    for (ExtensionFileFilter filter : Extensions.filters) {
      chooser.addChoosableFileFilter(filter);
    }
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    File file = chooser.getSelectedFile();
    // The remote path is the current folder plus the local name, "/v/docs/" and "a.pdf" giving
    // "/v/docs/a.pdf", with the local size and modification time.
    this.queue.addUpload(file, FileListEntry.create(5, (short) 1, this.site,
      this.fs.getCurrentPath() + file.getName(), file.length(), new Date(file.lastModified())));
  }

  /**
   * Queues an archive's retrieval, or a vault's inventory (CSV when the file name ends in .csv).
   */
  void download()
  {
    FileListEntry entry = selected();
    // Only archives and vaults pass: a folder row has an object key and is skipped, while a
    // vault's path has none.
    if (entry == null || (entry.isDirectory() && AbstractFileSystem.objectKeyOf(entry.getPath()) != null)) return;
    JFileChooser chooser = new JFileChooser();
    // A vault's inventory defaults to its name plus ".json"; an archive keeps its own name.
    chooser.setSelectedFile(new File(entry.isDirectory() ? entry.getName() + ".json" : entry.getName()));
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
    // The queue performs the retrieval; this method only picks the target file.
    this.queue.addRetrieval(entry, chooser.getSelectedFile());
  }
}
