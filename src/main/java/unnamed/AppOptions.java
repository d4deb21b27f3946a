package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * The program's options, kept in "options.properties" in the config directory; defaults stand
 * until load() reads the file. The proxy list is saved with them.
 */
public final class AppOptions
{
  private static AppOptions instance = null;
  private final Properties properties = new Properties();
  private final List proxies = new ArrayList();

  public static synchronized AppOptions getInstance()
  {
    if (instance == null) {
      instance = new AppOptions();
    }
    return instance;
  }

  private static File file()
  {
    return new File(AppDirectories.getConfigDir(), "options.properties");
  }

  /**
   * Reads the options file when there is one; a failure to read it is printed and the defaults
   * stay.
   */
  public void load()
  {
    File file = file();
    if (!file.exists()) return;
    PropertiesStore.load(this.properties, file);
    this.proxies.clear();
    for (int i = 1; this.properties.getProperty("proxy." + i + ".name") != null; i++) {
      String prefix = "proxy." + i + ".";
      ProxyOptions proxy = new ProxyOptions();
      proxy.setName(this.properties.getProperty(prefix + "name"));
      proxy.setType(ParamCodec.parseInt(this.properties.getProperty(prefix + "type"), 2));
      proxy.setHost(this.properties.getProperty(prefix + "host"));
      proxy.setPort(ParamCodec.parseInt(this.properties.getProperty(prefix + "port"), 0));
      proxy.setUser(this.properties.getProperty(prefix + "user"));
      proxy.setPassword(this.properties.getProperty(prefix + "password"));
      proxy.setDomain(this.properties.getProperty(prefix + "domain"));
      proxy.setRawUser(this.properties.getProperty(prefix + "rawUser"));
      this.proxies.add(proxy);
    }
  }

  /**
   * Writes the options and the proxy list.
   */
  public boolean save()
  {
    PropertySet set = new PropertySet(this.properties);
    for (String key : this.properties.stringPropertyNames()) {
      if (key.startsWith("proxy.")) set.set(key, null);
    }
    for (int i = 0; i < this.proxies.size(); i++) {
      ProxyOptions proxy = (ProxyOptions) this.proxies.get(i);
      String prefix = "proxy." + (i + 1) + ".";
      set.set(prefix + "name", proxy.getName());
      set.set(prefix + "type", String.valueOf(proxy.getType()));
      set.set(prefix + "host", proxy.getHost());
      set.set(prefix + "port", String.valueOf(proxy.getPort()));
      set.set(prefix + "user", proxy.getUser());
      set.set(prefix + "password", proxy.getPassword());
      set.set(prefix + "domain", proxy.getDomain());
      set.set(prefix + "rawUser", proxy.getRawUser());
    }
    return PropertiesStore.save(set, file(), "Options");
  }

  public String getLanguage()
  {
    return this.properties.getProperty("language", Locale.getDefault().getLanguage());
  }

  public String getCountry()
  {
    return this.properties.getProperty("country", Locale.getDefault().getCountry());
  }

  /**
   * The class name of the look and feel.
   */
  public String getLookAndFeel()
  {
    return this.properties.getProperty("lookAndFeel", UIManager.getCrossPlatformLookAndFeelClassName());
  }

  /**
   * The font size of the user interface; 0 keeps the look and feel's own.
   */
  public int getDisplaySettings()
  {
    return ParamCodec.parseInt(this.properties.getProperty("fontSize"), 0);
  }

  public String getKeystorePassword()
  {
    return this.properties.getProperty("keystorePassword", "changeit");
  }

  /**
   * The ProxyOptions that sites name.
   */
  public List getProxies()
  {
    return this.proxies;
  }

  public ProxyOptions findProxy(String name)
  {
    for (int i = 0; i < this.proxies.size(); i++) {
      ProxyOptions proxy = (ProxyOptions) this.proxies.get(i);
      if (proxy.getName().equals(name)) return proxy;
    }
    return null;
  }
}
