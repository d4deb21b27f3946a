/*
 * A plain holder for one proxy server's settings, read and written through getters and setters;
 * toString gives the name, which is what a list of proxies shows for each one.
 */
package unnamed;

/**
 * A named proxy server; type is the proxy dialog's combo index plus one (2 is HTTP).
 */
public final class ProxyOptions
{
  private String name;
  private int type;
  private String host;
  private int port;
  private String user;
  private String password;
  private String domain;
  private String rawUser;

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getType()
  {
    return this.type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public String getHost()
  {
    return this.host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int getPort()
  {
    return this.port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getUser()
  {
    return this.user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return this.password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getDomain()
  {
    return this.domain;
  }

  public void setDomain(String domain)
  {
    this.domain = domain;
  }

  public String getRawUser()
  {
    return this.rawUser;
  }

  public void setRawUser(String rawUser)
  {
    this.rawUser = rawUser;
  }

  /**
   * The name is the text that ProxyListDialog's JList shows for each proxy.
   */
  public String toString()
  {
    return this.name;
  }
}
