package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The program's own record of the archives it made, since Glacier lists none: per endpoint, the
 * archive id, size and date under "vault/object key". Each endpoint's record is kept in its cache
 * directory, so a restart still finds every archive id.
 */
public final class ArchiveIndex
{
  private static ArchiveIndex instance = null;
  private final Map<String, Properties> indexes = new HashMap<String, Properties>();

  public static synchronized ArchiveIndex getInstance()
  {
    if (instance == null) {
      instance = new ArchiveIndex();
    }
    return instance;
  }

  private static File fileOf(String endpoint)
  {
    return new File(AppDirectories.getCacheDir(endpoint), "archives.properties");
  }

  private Properties index(String endpoint) throws FileSystemException
  {
    Properties index = this.indexes.get(endpoint);
    if (index == null) {
      index = new Properties();
      if (!PropertiesStore.load(index, fileOf(endpoint))) {
        throw new FileSystemException("Cannot read the archive index");
      }
      this.indexes.put(endpoint, index);
    }
    return index;
  }

  private void save(String endpoint) throws FileSystemException
  {
    if (!PropertiesStore.save(new PropertySet(index(endpoint)), fileOf(endpoint), "Archives of " + endpoint)) {
      throw new FileSystemException("Cannot write the archive index");
    }
  }

  public synchronized void putArchive(String endpoint, String vault, String key, ArchiveInfo info) throws FileSystemException
  {
    index(endpoint).setProperty(vault + "/" + key, info.archiveId + "," + info.size + ","
      + (info.lastModified == null ? 0L : info.lastModified.getTime()));
    save(endpoint);
  }

  public synchronized void removeArchive(String endpoint, String vault, String key) throws FileSystemException
  {
    if (index(endpoint).remove(vault + "/" + key) != null) {
      save(endpoint);
    }
  }

  public synchronized ArchiveInfo findArchive(String endpoint, String vault, String key) throws FileSystemException
  {
    String value = index(endpoint).getProperty(vault + "/" + key);
    return value == null ? null : toInfo(key, value);
  }

  private static ArchiveInfo toInfo(String key, String value)
  {
    String[] fields = value.split(",");
    ArchiveInfo info = new ArchiveInfo();
    info.setKey(key);
    info.archiveId = fields[0];
    info.size = Long.parseLong(fields[1]);
    info.lastModified = new Date(Long.parseLong(fields[2]));
    return info;
  }

  /**
   * The archives whose keys lie directly under prefix (no delimiter after it), sorted by key;
   * a folder's own placeholder, whose key is the prefix, is among them.
   */
  public synchronized List listArchives(String endpoint, String vault, String prefix, char delimiter) throws FileSystemException
  {
    List archives = new ArrayList();
    Properties index = index(endpoint);
    for (String name : new TreeSet<String>(index.stringPropertyNames())) {
      String key = keyUnder(name, vault, prefix);
      if (key != null && key.indexOf(delimiter, AbstractFileSystem.prefixOf(prefix).length()) < 0) {
        archives.add(toInfo(key, index.getProperty(name)));
      }
    }
    return archives;
  }

  /**
   * The folder prefixes directly under prefix, such as "photos/", sorted.
   */
  public synchronized List listPrefixes(String endpoint, String vault, String prefix, char delimiter) throws FileSystemException
  {
    TreeSet<String> prefixes = new TreeSet<String>();
    for (String name : index(endpoint).stringPropertyNames()) {
      String key = keyUnder(name, vault, prefix);
      int end = key == null ? -1 : key.indexOf(delimiter, AbstractFileSystem.prefixOf(prefix).length());
      if (end >= 0) {
        prefixes.add(key.substring(0, end + 1));
      }
    }
    return new ArrayList(prefixes);
  }

  private static String keyUnder(String name, String vault, String prefix)
  {
    return name.startsWith(vault + "/" + AbstractFileSystem.prefixOf(prefix)) ? name.substring(vault.length() + 1) : null;
  }
}
