/*
 * Holds the pending uploads and Glacier retrievals, shows them in a table and runs them on one
 * worker thread. Items come in through addUpload, addRetrieval or load. enqueue also hands each
 * retrieval to JobScheduler, whose thread sets its status to 3 when the output is ready. work()
 * takes the first runnable item, connects through FileEventLogger, uploads or downloads, and
 * removes the item when it finishes. The items list is shared by the worker, the Swing thread and
 * save(), so every access locks it. A multipart upload saves its upload id and next part index
 * after each step, so a queue read back by load resumes it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import resources.bundle.StringUtil;

/**
 * The transfer queue: its table, Start Queue, Abort Transfer and Clear Queue. A worker thread
 * takes the items in order: an upload at once, a retrieval once JobScheduler has its output
 * ready. The queue is written to "queue.txt" in the config directory whenever it changes, one
 * line an item, its options' serialize() texts joined by tabs, and read back at start.
 */
public class QueueController extends JPanel
{
  /**
   * A queued transfer: an upload (source local, target remote) or a GlacierJobItem.
   */
  public static class Item
  {
    private final FileItem source;
    private final FileItem target;
    /**
     * Written by the worker and read by the table on the Swing thread, hence volatile; while it is
     * empty, a job's status name shows instead.
     */
    volatile String message = "";
    /**
     * Bytes done, the resume offset included, as set by progressOf's listener.
     */
    volatile long done = 0L;
    ModifiedDate modified = null;
    /**
     * Set for an upload larger than partSize, or read back with one; once set, upload() always
     * takes the multipart path.
     */
    MultipartUpload multipart = null;
    /**
     * The next part to upload, raised and saved after each part.
     */
    UploadPartIndex partIndex = null;

    public Item(FileItem source, FileItem target)
    {
      this.source = source;
      this.target = target;
    }

    public FileItem getSource()
    {
      return this.source;
    }

    public FileItem getTarget()
    {
      return this.target;
    }

    public void setMessage(String message)
    {
      this.message = message;
    }

    /**
     * The remote end is the source of a retrieval and the target of an upload; local() is the
     * other end.
     */
    FileListEntry remote()
    {
      return (FileListEntry) (this instanceof GlacierJobItem ? this.source : this.target);
    }

    FileItem local()
    {
      return this instanceof GlacierJobItem ? this.target : this.source;
    }
  }

  private static final String[] COLUMNS = { "File", "Remote", "Status", "Bytes" };
  /**
   * Indexed by GlacierJobItem.status, 0 to 5.
   */
  private static final String[] STATES = { "Checking", "New", "In progress", "Ready", "Failed", "Queued" };

  /**
   * A file up to this size goes in one request, a larger one in parts of this size.
   */
  long partSize = 8L * 1048576L;
  /**
   * Guarded by its own monitor, since the worker, the table and the timer all read or change it.
   */
  final List<Item> items = new ArrayList<Item>();
  private final TaskLog taskLog;
  private final AbstractTableModel model;
  private volatile boolean running = false;
  /**
   * The file system of the transfer in progress, so abortQueue can cancel it from another thread;
   * null between items.
   */
  private volatile Cancellable current = null;
  private Thread worker = null;
  /**
   * The text last written to the queue file, which save compares against.
   */
  private String saved = null;

  public QueueController(TaskLog taskLog)
  {
    super(new BorderLayout());
    this.taskLog = taskLog;
    this.model = new AbstractTableModel() {
      public int getRowCount()
      {
        synchronized (items) {
          return items.size();
        }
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
        Item item;
        synchronized (items) {
          // The worker may remove rows between getRowCount and this call, so a row past the end
          // gives null.
          if (row >= items.size()) return null;
          item = items.get(row);
        }
        switch (column) {
        case 0:
          return item.getSource().getPath();
        case 1:
          return item.getTarget().getPath();
        case 2:
          // An upload always shows its message; a job with an empty message shows its status name,
          // e.g. status 3 gives "Ready".
          if (item.message.length() > 0 || !(item instanceof GlacierJobItem)) return item.message;
          return StringUtil.tran(STATES[((GlacierJobItem) item).status]);
        default:
          return Long.valueOf(item.done);
        }
      }
    };
    add(new JScrollPane(new JTable(this.model)), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton start = new JButton(StringUtil.tran("Start Queue"));
    start.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        startQueue();
      }
    });
    buttons.add(start);
    buttons.add(new JButton(new AbortTransferAction(this)));
    buttons.add(new JButton(new ClearQueueAction(this)));
    add(buttons, BorderLayout.NORTH);
    // job states change on JobScheduler's thread: the table and the file follow them each second
    new Timer(1000, new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        model.fireTableDataChanged();
        save();
      }
    }).start();
  }

  public void addUpload(File local, FileListEntry remote)
  {
    add(new Item(FileItem.forFile(local), remote));
  }

  /**
   * An archive's retrieval into a new local file, or a vault's inventory; the archive's date
   * goes with it as a ModifiedDate.
   */
  public GlacierJobItem addRetrieval(FileListEntry remote, File local)
  {
    // Any old file is deleted because download() resumes from the local file's length and would
    // take it for a partial download.
    local.delete();
    GlacierJobItem job = new GlacierJobItem(remote, FileItem.forFile(local));
    // A directory entry, a vault, is retrieved as an inventory.
    job.inventoryRequested = remote.isDirectory();
    if (!remote.isDirectory() && remote.date != null) {
      job.modified = new ModifiedDate();
      job.modified.modifiedDate = remote.date;
    }
    add(job);
    return job;
  }

  private void add(Item item)
  {
    // Saved before the worker starts; startQueue does nothing when a worker is already running.
    enqueue(item);
    save();
    startQueue();
  }

  /**
   * Puts the item at the end of the queue; a retrieval goes to JobScheduler too.
   */
  private void enqueue(Item item)
  {
    synchronized (this.items) {
      this.items.add(item);
    }
    if (item instanceof GlacierJobItem) {
      JobScheduler.getInstance().addItem((GlacierJobItem) item);
    }
  }

  private void remove(Item item)
  {
    synchronized (this.items) {
      this.items.remove(item);
    }
    save();
  }

  public synchronized void startQueue()
  {
    // A running worker will take the new item itself. An aborted one may still be finishing its
    // transfer, so it is joined first, which keeps one transfer at a time.
    if (this.worker != null && this.worker.isAlive()) {
      if (this.running) return;
      join();
    }
    this.running = true;
    this.worker = new Thread("Transfer queue") {
      public void run()
      {
        work();
      }
    };
    // A daemon thread, so the worker does not keep the JVM alive at exit.
    this.worker.setDaemon(true);
    this.worker.start();
  }

  /**
   * Cancels the running transfer and stops the worker; the items stay.
   */
  public void abortQueue()
  {
    this.running = false;
    // Read once into a local, because the worker sets current to null after each item.
    Cancellable transfer = this.current;
    if (transfer != null) {
      transfer.cancelTransfer();
    }
  }

  /**
   * After a confirmation, stops the queue and removes every item: an unfinished multipart upload
   * is aborted on the server, a retrieval leaves JobScheduler.
   */
  public void clearQueue()
  {
    if (JOptionPane.showConfirmDialog(this, StringUtil.tran("Remove every item from the queue?"),
      StringUtil.tran("Clear Queue"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }
    abortQueue();
    // Waits for the worker to end, so no item is being transferred while the list is cleared.
    join();
    List<Item> removed;
    synchronized (this.items) {
      removed = new ArrayList<Item>(this.items);
      this.items.clear();
    }
    for (Item item : removed) {
      if (item instanceof GlacierJobItem) {
        JobScheduler.getInstance().removeItem((GlacierJobItem) item);
      } else if (item.multipart != null && item.multipart.uploadId != null) {
        FileEventLogger connection = FileEventLogger.open(item.remote(), this.taskLog);
        try {
          GlacierFileSystem fs = connection.connect();
          fs.abortMultipartUpload(fs.newUploadHandle(item.multipart.uploadId, item.remote()));
        } finally {
          connection.release();
        }
      }
    }
    save();
  }

  private void join()
  {
    try {
      if (this.worker != null) this.worker.join();
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
    }
  }

  private Item next()
  {
    synchronized (this.items) {
      for (Item item : this.items) {
        // A retrieval is passed over until its status is 3, so later uploads and ready jobs can
        // run ahead of a job still waiting on Glacier.
        if (!(item instanceof GlacierJobItem) || ((GlacierJobItem) item).status == 3) return item;
      }
      return null;
    }
  }

  /**
   * Runs the items in order until the queue is empty or stopped; a failed item stops the queue.
   */
  private void work()
  {
    while (this.running) {
      Item item = next();
      // With nothing runnable, the worker ends when the queue is empty and otherwise checks once a
      // second for JobScheduler to make a job ready.
      if (item == null) {
        synchronized (this.items) {
          if (this.items.isEmpty()) break;
        }
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          break;
        }
        continue;
      }
      FileEventLogger connection = FileEventLogger.open(item.remote(), this.taskLog);
      boolean finished = false;
      try {
        GlacierFileSystem fs = connection.connect();
        this.current = fs;
        item.message = StringUtil.tran("Transferring");
        finished = item instanceof GlacierJobItem ? download((GlacierJobItem) item, fs) : upload(item, fs);
      } catch (Exception e) {
        this.taskLog.logError(String.valueOf(e.getMessage()));
      } finally {
        this.current = null;
        connection.release();
      }
      // A finished item is removed, which saves. Any other outcome keeps the item for a later
      // Start Queue and stops the queue; if running was already false, the stop came from
      // abortQueue and the item shows "Aborted".
      if (finished) {
        remove(item);
      } else {
        item.message = StringUtil.tran(this.running ? "Failed, see the log" : "Aborted");
        this.running = false;
      }
    }
  }

  private ProgressListener progressOf(final Item item)
  {
    return new ProgressListener() {
      public void progressChanged(long bytesDone)
      {
        item.done = bytesDone;
      }
    };
  }

  private boolean upload(Item item, GlacierFileSystem fs) throws FileSystemException
  {
    FileListEntry remote = item.remote();
    long length = item.getSource().getLength();
    String archiveId;
    // With 8 MiB parts, a file of exactly 8 MiB goes in one request, while one of 8 MiB plus one
    // byte goes multipart.
    if (item.multipart == null && length <= this.partSize) {
      fs.setProgressListenerAndOffset(progressOf(item), 0L);
      UploadHandle handle = fs.uploadArchive(item.getSource(), remote.getPath(), false, null);
      if (handle == null) return false;
      archiveId = handle.id;
    } else {
      // On the first attempt the part size and length are fixed and stored, so a resumed upload
      // cuts the same parts.
      if (item.multipart == null) {
        item.multipart = new MultipartUpload();
        item.multipart.source = item.getSource();
        item.multipart.setPartSize(this.partSize);
        item.multipart.length = length;
        item.partIndex = new UploadPartIndex();
        item.partIndex.partIndex = 0;
      }
      MultipartUpload upload = item.multipart;
      // An upload id from an earlier run resumes that upload rather than starting a new one.
      MultipartUploadHandle handle = upload.uploadId == null
        ? fs.startMultipartUpload(item.getSource(), remote.getPath(), null, upload.partSize)
        : fs.newUploadHandle(upload.uploadId, remote);
      if (handle == null) return false;
      upload.uploadId = handle.uploadId;
      // Saved at once, so the upload id is in the queue file before any part is sent.
      save();
      // Rounds up: 20 MiB in 8 MiB parts gives (20 + 8 - 1) / 8 = 3 parts.
      int parts = (int) ((length + upload.partSize - 1) / upload.partSize);
      for (int part = Math.max(item.partIndex.partIndex, 0); part < parts; part++) {
        // An abort is noticed between parts; the part index saved so far lets Start Queue continue
        // from there.
        if (!this.running) return false;
        // The offset makes reported bytes count from the start of the file: part 2 of 8 MiB parts
        // starts at 16 MiB.
        fs.setProgressListenerAndOffset(progressOf(item), part * upload.partSize);
        MultipartPartResult result = fs.uploadPart(handle, item.getSource(), part, upload.partSize);
        if (result == null) return false;
        String[] checksums = result.treehash.split(";");
        for (int i = 0; i < checksums.length; i++) {
          // Each chunk hash is stored at position part × getPartSizeMb() + i; with getPartSizeMb()
          // at 8, part 2's chunks go to positions 16 to 23.
          upload.setChecksum(checksums[i], part * upload.getPartSizeMb() + i);
        }
        item.partIndex.partIndex = part + 1;
        save();
      }
      // The archive's tree hash is built from all the stored chunk hashes, including those from
      // earlier runs.
      MultipartCompleteResult result = fs.completeMultipartUpload(handle, length, upload.computeTreeHash());
      if (result == null) return false;
      archiveId = result.archiveId;
    }
    String vault = AbstractFileSystem.vaultNameOf(remote.getPath());
    ArchiveInfo info = new ArchiveInfo();
    info.setKey(AbstractFileSystem.objectKeyOf(remote.getPath()));
    info.size = length;
    info.lastModified = new Date();
    info.archiveId = archiveId;
    // The new archive is recorded in the index under its site's endpoint, its vault and its key,
    // dated now.
    ArchiveIndex.getInstance().putArchive(remote.getSite().getEndpoint(), vault, info.key, info);
    FileEventLogger.log("u", remote.getSite(), info.key, true, length, "archiveid=" + archiveId);
    return true;
  }

  /**
   * Downloads a ready job's output, resuming a partial local file, and sets the archive's date
   * on it.
   */
  private boolean download(GlacierJobItem job, GlacierFileSystem fs) throws FileSystemException
  {
    File local = new File(job.getTarget().getPath());
    long offset = local.length();
    // A non-empty local file is a partial download from an earlier run, so the transfer resumes at
    // its length and progress starts from there.
    if (offset > 0) fs.enableResume();
    fs.setProgressListenerAndOffset(progressOf(job), offset);
    DownloadOptions options = new DownloadOptions();
    options.jobId = job.jobId;
    FileListEntry remote = job.remote();
    fs.downloadArchive(local.getPath(), remote.getPath(), options);
    // Success needs a non-empty file and, for an archive, exactly the listed size; an inventory is
    // only checked for being non-empty.
    if (local.length() == 0 || (!job.inventoryRequested && local.length() != remote.size)) return false;
    if (job.modified != null && job.modified.modifiedDate != null) {
      local.setLastModified(job.modified.modifiedDate.getTime());
    }
    // The job leaves JobScheduler only once its output is on disk.
    JobScheduler.getInstance().removeItem(job);
    return true;
  }

  private static File file()
  {
    return new File(AppDirectories.getConfigDir(), "queue.txt");
  }

  /**
   * An item's line: KeyValueOptions with the item's own values, then its other options.
   */
  static String lineOf(Item item)
  {
    // load reads these keys back: kind, site, local, remote, type and size, plus status,
    // inventory, jobId and initiated (in milliseconds) for a retrieval.
    KeyValueOptions values = new KeyValueOptions();
    FileListEntry remote = item.remote();
    values.entries.put("kind", item instanceof GlacierJobItem ? "retrieval" : "upload");
    values.entries.put("site", remote.getSite().getId());
    values.entries.put("local", item.local().getPath());
    values.entries.put("remote", remote.getPath());
    values.entries.put("type", String.valueOf(remote.type));
    values.entries.put("size", String.valueOf(remote.size));
    if (item instanceof GlacierJobItem) {
      GlacierJobItem job = (GlacierJobItem) item;
      values.entries.put("status", String.valueOf(job.status));
      values.entries.put("inventory", String.valueOf(job.inventoryRequested));
      if (job.jobId != null) values.entries.put("jobId", job.jobId);
      if (job.initiatedDate != null) values.entries.put("initiated", String.valueOf(job.initiatedDate.getTime()));
    }
    StringBuilder line = new StringBuilder(values.serialize());
    for (OptionBase option : new OptionBase[] { item.modified, item.multipart, item.partIndex }) {
      // Absent options are skipped; load sorts the rest by option type, so their order does not
      // matter.
      if (option != null) line.append('\t').append(option.serialize());
    }
    return line.toString();
  }

  /**
   * Writes the queue file when the queue's text has changed since the last write.
   */
  synchronized void save()
  {
    StringBuilder text = new StringBuilder();
    // The text is built while holding the items lock, and the file is written after the lock is
    // released.
    synchronized (this.items) {
      for (Item item : this.items) {
        text.append(lineOf(item)).append('\n');
      }
    }
    // The timer calls this every second, and equal text is never rewritten. saved changes only
    // after a successful write, so a failed write is tried again on the next call.
    if (text.toString().equals(this.saved)) return;
    try {
      Files.write(file().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
      this.saved = text.toString();
    } catch (IOException e) {
      this.taskLog.logError("Unable to write the queue: " + e.getMessage());
    }
  }

  /**
   * Reads the queue file back; items of sites that no longer exist are dropped.
   */
  public void load()
  {
    if (!file().exists()) return;
    List<String> lines;
    try {
      lines = Files.readAllLines(file().toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      this.taskLog.logError("Unable to read the queue: " + e.getMessage());
      return;
    }
    for (String line : lines) {
      String[] texts = line.split("\t");
      OptionBase first = OptionBase.parse(texts[0], null);
      // A line whose first text is not KeyValueOptions is skipped.
      if (!(first instanceof KeyValueOptions)) continue;
      Map values = ((KeyValueOptions) first).entries;
      SessionOptions site = SiteManager.getInstance().findSite((String) values.get("site"));
      // Items of a site that SiteManager no longer finds are dropped, and the save below leaves
      // them out of the file.
      if (site == null) continue;
      FileItem local = FileItem.forFile(new File((String) values.get("local")));
      // Rebuilt with kind 5 and no date; type falls back to 1 (an archive) and size to 0 when
      // either is missing.
      FileListEntry remote = FileListEntry.create(5, ParamCodec.parseShort((String) values.get("type"), (short) 1),
        site, (String) values.get("remote"), ParamCodec.parseLong((String) values.get("size"), 0L).longValue(), null);
      Item item;
      if ("retrieval".equals(values.get("kind"))) {
        GlacierJobItem job = new GlacierJobItem(remote, local);
        job.jobId = (String) values.get("jobId");
        // a job that was queued but not initiated is new again, so that addItem queues it
        int status = ParamCodec.parseInt((String) values.get("status"), 1);
        job.status = status == 5 ? 1 : status;
        job.inventoryRequested = Boolean.parseBoolean((String) values.get("inventory"));
        if (values.containsKey("initiated")) {
          job.initiatedDate = new Date(ParamCodec.parseLong((String) values.get("initiated"), 0L).longValue());
        }
        item = job;
      } else {
        item = new Item(local, remote);
      }
      for (int i = 1; i < texts.length; i++) {
        // Later texts are matched to the item's option fields by type; unknown types parse to null
        // and are ignored.
        OptionBase option = OptionBase.parse(texts[i], local);
        if (option instanceof ModifiedDate) item.modified = (ModifiedDate) option;
        else if (option instanceof MultipartUpload) item.multipart = (MultipartUpload) option;
        else if (option instanceof UploadPartIndex) item.partIndex = (UploadPartIndex) option;
      }
      // enqueue rather than add, so loading neither saves after each item nor starts the queue.
      enqueue(item);
    }
    // A single save rewrites the file without the dropped items.
    save();
  }
}
