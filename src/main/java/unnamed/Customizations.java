package unnamed;

import java.io.File;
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
    texts.clear();
    PropertiesStore.load(texts, new File(AppDirectories.getConfigDir(), "customizations.properties"));
  }
}
