package unnamed;

import java.util.Date;

/**
 * An archive recorded in ArchiveIndex under its object key.
 */
public final class ArchiveInfo
{
  public String key;
  public Date lastModified;
  public long size;
  public String archiveId;

  public void setKey(String key)
  {
    this.key = key;
  }
}
