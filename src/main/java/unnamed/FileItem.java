package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.amazonaws.internal.ResettableInputStream;

/**
 * A file: a local one, or a remote path (see FileListEntry) for which file is null.
 */
public class FileItem
{
  private final File file;
  private final String path;

  protected FileItem(File file, String path)
  {
    this.file = file;
    this.path = path;
  }

  public static FileItem forFile(File file)
  {
    return new FileItem(file, file.getAbsolutePath());
  }

  public boolean exists()
  {
    return this.file.exists();
  }

  public boolean createNewFile() throws IOException
  {
    return this.file.createNewFile();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return new FileOutputStream(this.file);
  }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(this.file);
  }

  /**
   * A stream that can reset() to its start after being read to the end.
   */
  public InputStream openStream() throws IOException
  {
    return new ResettableInputStream(this.file);
  }

  public long getLength()
  {
    return this.file.length();
  }

  public String getPath()
  {
    return this.path;
  }

  /**
   * The path and modification time: the same file unchanged gives the same identifier.
   */
  public String getIdentifier()
  {
    return this.path + "@" + (this.file == null ? 0L : this.file.lastModified());
  }
}
