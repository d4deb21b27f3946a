package unnamed;

import java.io.File;
import java.util.Date;

/**
 * The archive description sent with an upload. Glacier stores it with the archive and lists it in
 * the vault's inventory; it names the object key, and with ascii set it holds printable ASCII only.
 */
public final class ArchivePathBuilder
{
  public static String buildUploadPath(String path, FileItem file, SessionOptions options, boolean ascii)
  {
    String key = AbstractFileSystem.objectKeyOf(path);
    return "key=" + (ascii ? ParamCodec.encode(key) : key) + ",size=" + file.getLength()
      + (options.isCompressed() ? ",gzip=1" : "");
  }

  public static String buildFolderPath(String key, Date date, boolean ascii)
  {
    return "key=" + (ascii ? ParamCodec.encode(key) : key) + ",date=" + date.getTime();
  }

  public static DownloadHandler buildDownloadHandler(ArchiveInfo info, File localFile, SessionOptions options)
  {
    return new DownloadHandler(info, localFile);
  }
}
