package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PropertiesStore
{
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
