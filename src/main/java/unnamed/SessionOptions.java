package unnamed;

import java.util.Properties;

/**
 * A site from the sites file: its values are "<id>.<name>" there.
 */
public final class SessionOptions
{
  private final String id;
  private final Properties profile;

  public SessionOptions(String id, Properties profile)
  {
    this.id = id;
    this.profile = profile;
  }

  private String get(String name)
  {
    return this.profile.getProperty(this.id + "." + name);
  }

  /**
   * Stable, and usable in an SQS queue name: letters, digits, "-" and "_".
   */
  public String getId()
  {
    return this.id.replaceAll("[^A-Za-z0-9_-]", "_");
  }

  public String getName()
  {
    return get("name") == null ? this.id : get("name");
  }

  public String getUserName()
  {
    return get("user");
  }

  /**
   * The Glacier host, such as glacier.us-east-1.amazonaws.com.
   */
  public String getHost()
  {
    return get("host");
  }

  public String getEndpoint()
  {
    return getHost();
  }

  public String getAccessKey()
  {
    return get("accessKey");
  }

  public String getSecretKey()
  {
    return get("secretKey");
  }

  /**
   * 12 is HTTP, 13 HTTPS (the default).
   */
  public int getProtocolCode()
  {
    return ParamCodec.parseInt(get("protocol"), 13);
  }

  /**
   * The proxy that the site names from the options' proxy list, or null.
   */
  public ProxyOptions getProxyOptions()
  {
    return get("proxy") == null ? null : AppOptions.getInstance().findProxy(get("proxy"));
  }

  public boolean isCompressed()
  {
    return Boolean.parseBoolean(get("compressed"));
  }

  public boolean isVerifyChecksum()
  {
    return Boolean.parseBoolean(get("verifyChecksum"));
  }

  public String toString()
  {
    return getName();
  }
}
