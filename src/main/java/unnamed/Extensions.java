/*
 * Rebuilds the upload chooser's filter list from an optional properties file, one filter per
 * description, sorted by description.
 */
package unnamed;

import java.io.File;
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
    // Cleared first so a reload replaces the filters; a missing or unreadable file leaves the list
    // empty.
    filters.clear();
    Properties properties = new Properties();
    if (!PropertiesStore.load(properties, new File(AppDirectories.getConfigDir(), "extensions.properties"))) return;
    for (String description : new TreeSet<String>(properties.stringPropertyNames())) {
      ExtensionFileFilter filter = new ExtensionFileFilter();
      filter.setDescription(description);
      // Items are trimmed and blank ones skipped: "jpg, png,," adds jpg and png.
      for (String extension : properties.getProperty(description).split(",")) {
        if (extension.trim().length() > 0) filter.addExtension(extension.trim());
      }
      filters.add(filter);
    }
  }
}
