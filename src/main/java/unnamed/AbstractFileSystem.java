package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of a remote file system: the site's session options, the current directory (always ending
 * in "/"), and the task log its owner attaches. Paths are "/vault/object key".
 */
public abstract class AbstractFileSystem
{
  protected final Log logger = LogFactory.getLog(getClass());
  private SessionOptions sessionOptions = null;
  private String currentDirectory = "/";
  private TaskLog taskLog = null;

  public abstract int getRetryLimit();

  public abstract void initClient();

  public abstract void enableResume() throws FileSystemException;

  public abstract void refresh();

  public abstract String getCurrentPath();

  public abstract void downloadArchive(String localPath, String remotePath, DownloadOptions options);

  public abstract String[] listNames(String directory, boolean directoriesOnly) throws FileSystemException;

  public abstract boolean isConnected();

  public abstract void shutdown();

  public abstract String[] getCapabilities();

  public abstract long getFileSize(String path);

  public SessionOptions getSessionOptions()
  {
    return this.sessionOptions;
  }

  public void setSessionOptions(SessionOptions sessionOptions)
  {
    this.sessionOptions = sessionOptions;
  }

  public void setTaskLog(TaskLog taskLog)
  {
    this.taskLog = taskLog;
  }

  /**
   * Throws when there are no session options or, when connected is true, no connected client.
   */
  protected void ensureSession(boolean connected)
  {
    if (this.sessionOptions == null) {
      throw new SessionException("No site is set");
    }
    if (connected && !isConnected()) {
      throw new SessionException("Not connected");
    }
  }

  protected String currentDirectory()
  {
    return this.currentDirectory;
  }

  protected void setCurrentDirectory(String path)
  {
    this.currentDirectory = path.endsWith("/") ? path : path + "/";
  }

  /**
   * Makes path absolute against the current directory, folds "//", resolves "." and "..", and
   * keeps a trailing "/": "a/./b/../c/" in "/v/" gives "/v/a/c/".
   */
  protected String normalizePath(String path)
  {
    String full = path.startsWith("/") ? path : this.currentDirectory + path;
    boolean directory = full.endsWith("/") || full.endsWith("/.") || full.endsWith("/..");
    LinkedList<String> parts = new LinkedList<String>();
    for (String part : full.split("/")) {
      if (part.equals("..")) {
        if (!parts.isEmpty()) parts.removeLast();
      } else if (part.length() > 0 && !part.equals(".")) {
        parts.add(part);
      }
    }
    StringBuilder normalized = new StringBuilder();
    for (String part : parts) {
      normalized.append('/').append(part);
    }
    if (directory || parts.isEmpty()) {
      normalized.append('/');
    }
    return normalized.toString();
  }

  /**
   * The first segment of path, or null at the root.
   */
  public static String vaultNameOf(String path)
  {
    if (path == null) return null;
    String rest = path.startsWith("/") ? path.substring(1) : path;
    int slash = rest.indexOf('/');
    String name = slash < 0 ? rest : rest.substring(0, slash);
    return name.length() == 0 ? null : name;
  }

  /**
   * What follows "/vault/", or null when nothing does: "/v/a/" gives "a/", "/v/" gives null.
   */
  public static String objectKeyOf(String path)
  {
    if (path == null) return null;
    String rest = path.startsWith("/") ? path.substring(1) : path;
    int slash = rest.indexOf('/');
    if (slash < 0 || slash == rest.length() - 1) return null;
    return rest.substring(slash + 1);
  }

  /**
   * True for the path that lists the vaults: null, "" and "/".
   */
  public static boolean isVaultPath(String path)
  {
    return path == null || path.equals("") || path.equals("/");
  }

  /**
   * The object key as an ArchiveIndex listing prefix; "" at a vault's root.
   */
  public static String prefixOf(String key)
  {
    return key == null ? "" : key;
  }

  /**
   * Writes a command (isCommand) or a reply line to the task log.
   */
  protected void log(String text, boolean isCommand)
  {
    this.logger.debug(text);
    if (this.taskLog != null) {
      if (isCommand) this.taskLog.logAction(text);
      else this.taskLog.logResult(text);
    }
  }

  protected void logWarning(String text)
  {
    this.logger.warn(text);
    if (this.taskLog != null) {
      this.taskLog.logError(text);
    }
  }

  /**
   * Reports a failure to the task log and the logger without throwing.
   */
  protected void handleError(Throwable e)
  {
    this.logger.error(e.getMessage(), e);
    if (this.taskLog != null) {
      this.taskLog.logError(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /**
   * Copies in to out, moving progress; a cancelled progress ends the copy with an IOException.
   */
  protected void transfer(InputStream in, OutputStream out, TransferProgress progress) throws IOException
  {
    byte[] buffer = new byte[65536];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
      if (progress != null) progress.advance(count);
    }
  }
}
