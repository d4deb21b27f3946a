package unnamed;

import java.util.Date;

/**
 * A listed remote entry: type 1 is an archive, 2 a vault or folder. site is the SessionOptions
 * it belongs to; whoever queues the entry sets it.
 */
public final class FileListEntry extends FileItem
{
  public final int kind;
  public final short type;
  public SessionOptions site;
  public final long size;
  public final Date date;

  private FileListEntry(int kind, short type, SessionOptions site, String path, long size, Date date)
  {
    super(null, path);
    this.kind = kind;
    this.type = type;
    this.site = site;
    this.size = size;
    this.date = date;
  }

  public static FileListEntry create(int kind, short type, SessionOptions site, String path, long size, Date date)
  {
    return new FileListEntry(kind, type, site, path, size, date);
  }

  public SessionOptions getSite()
  {
    return this.site;
  }

  public boolean isDirectory()
  {
    return this.type == 2;
  }

  /**
   * The last segment of the path: "/v/photos/" gives "photos".
   */
  public String getName()
  {
    String path = getPath();
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public long getLength()
  {
    return this.size;
  }
}
