package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The file-type filters that the upload chooser offers, from the optional
 * "extensions.properties" in the config directory: "description=ext,ext" per filter.
 */
public final class Extensions
{
  public static final List<ExtensionFileFilter> filters = new ArrayList<ExtensionFileFilter>();

  public static void load()
  {
    File file = new File(AppDirectories.getConfigDir(), "extensions.properties");
    filters.clear();
    if (!file.exists()) return;
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    } catch (IOException e) {
      System.out.println("Unable to read " + file + ": " + e.getMessage());
      return;
    }
    for (String description : new TreeSet<String>(properties.stringPropertyNames())) {
      ExtensionFileFilter filter = new ExtensionFileFilter();
      filter.setDescription(description);
      for (String extension : properties.getProperty(description).split(",")) {
        if (extension.trim().length() > 0) filter.addExtension(extension.trim());
      }
      filters.add(filter);
    }
  }
}
