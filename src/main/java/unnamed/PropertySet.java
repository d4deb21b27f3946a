package unnamed;

import java.util.Properties;

/**
 * Settings written to a properties file; a null value removes the key.
 */
public final class PropertySet
{
  final Properties properties;

  public PropertySet(Properties properties)
  {
    this.properties = properties;
  }

  public void set(String key, String value)
  {
    if (value == null) this.properties.remove(key);
    else this.properties.setProperty(key, value);
  }
}
