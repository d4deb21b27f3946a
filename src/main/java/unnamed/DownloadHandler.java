package unnamed;

import java.io.File;

/**
 * The archive a local file is being downloaded from.
 */
public final class DownloadHandler
{
  public final ArchiveInfo archive;
  public final File localFile;

  public DownloadHandler(ArchiveInfo archive, File localFile)
  {
    this.archive = archive;
    this.localFile = localFile;
  }
}
