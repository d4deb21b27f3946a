package unnamed;

import java.io.File;

public final class FileUtil
{
  /**
   * Checks a finished download of the handler's archive: it is the handler's file and has the
   * archive's size.
   */
  public static void verify(FileItem file, DownloadHandler handler) throws FileSystemException
  {
    if (!new File(file.getPath()).equals(handler.localFile.getAbsoluteFile())) {
      throw new FileSystemException("The local file is not the download's target");
    }
    if (file.getLength() != handler.archive.size) {
      throw new FileSystemException("The local file's size differs from the archive's");
    }
  }
}
