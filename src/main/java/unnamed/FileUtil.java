package unnamed;

import java.io.File;

public final class FileUtil
{
  /**
   * Lets a fresh or partial download of the handler's archive through; a different file, or one
   * larger than the archive, cannot belong to it.
   */
  public static void verify(FileItem file, DownloadHandler handler) throws FileSystemException
  {
    if (!new File(file.getPath()).equals(handler.localFile.getAbsoluteFile())) {
      throw new FileSystemException("The local file is not the download's target");
    }
    if (file.getLength() > handler.archive.size) {
      throw new FileSystemException("The local file is larger than the archive");
    }
  }
}
