package unnamed;

import java.util.logging.Logger;

/**
 * Two uses: log() records one file event in the program's log, and open() gives the connection
 * to a listed entry's site, whose file system logs to the attached task log.
 */
public final class FileEventLogger
{
  private static final Logger EVENTS = Logger.getLogger("unnamed.FileEvents");
  private final SessionOptions site;
  private GlacierFileSystem client = null;
  private TaskLog taskLog;

  private FileEventLogger(SessionOptions site, TaskLog taskLog)
  {
    this.site = site;
    this.taskLog = taskLog;
  }

  /**
   * type is the event, such as "m" for a folder made.
   */
  public static void log(String type, SessionOptions options, String path, boolean success, long size, String extra)
  {
    EVENTS.info(type + " " + (options == null ? "-" : options.getHost()) + " " + path
      + (success ? " ok " : " failed ") + size + " " + extra);
  }

  public static FileEventLogger open(FileListEntry entry, TaskLog taskLog)
  {
    return entry == null ? null : new FileEventLogger(entry.getSite(), taskLog);
  }

  /**
   * Null until connect().
   */
  public GlacierFileSystem getClient()
  {
    return this.client;
  }

  public GlacierFileSystem connect()
  {
    GlacierFileSystem fs = new GlacierFileSystem();
    fs.setSessionOptions(this.site);
    fs.setTaskLog(this.taskLog);
    fs.initClient();
    this.client = fs;
    return fs;
  }

  public boolean isConnected()
  {
    return this.client != null && this.client.isConnected();
  }

  public GlacierFileSystem reconnect()
  {
    release();
    return connect();
  }

  /**
   * true stops the transfer the connection runs.
   */
  public void setCancelled(boolean cancelled)
  {
    if (cancelled && this.client != null) {
      this.client.cancelTransfer();
    }
  }

  public void attach(TaskLog taskLog)
  {
    this.taskLog = taskLog;
    if (this.client != null) {
      this.client.setTaskLog(taskLog);
    }
  }

  public void detach(TaskLog taskLog)
  {
    if (this.taskLog == taskLog) {
      attach(null);
    }
  }

  public TaskLog getTaskLog()
  {
    return this.taskLog;
  }

  public void release()
  {
    if (this.client != null) {
      this.client.shutdown();
      this.client = null;
    }
  }
}
