package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class PropertiesStore
{
  /**
   * Reads file into properties; true when it is read or absent. A failure is printed, not thrown.
   */
  public static boolean load(Properties properties, File file)
  {
    if (!file.exists()) return true;
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
      return true;
    } catch (IOException e) {
      System.out.println("Unable to read " + file + ": " + e.getMessage());
      return false;
    }
  }

  /**
   * Writes the set to file; a failure is printed, not thrown.
   */
  public static boolean save(PropertySet set, File file, String comment)
  {
    try (OutputStream out = new FileOutputStream(file)) {
      set.properties.store(out, comment);
      return true;
    } catch (IOException e) {
      System.err.println("Unable to write " + file + ": " + e.getMessage());
      return false;
    }
  }
}
