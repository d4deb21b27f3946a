package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Texts of "customizations.properties" in the config directory, which StringUtil.tran returns
 * in place of the bundle's. The file is optional.
 */
public final class Customizations
{
  public static final Properties texts = new Properties();

  public static void load()
  {
    File file = new File(AppDirectories.getConfigDir(), "customizations.properties");
    texts.clear();
    if (!file.exists()) return;
    try (InputStream in = new FileInputStream(file)) {
      texts.load(in);
    } catch (IOException e) {
      System.out.println("Unable to read " + file + ": " + e.getMessage());
    }
  }
}
