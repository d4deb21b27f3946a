/*
 * Loads the sites file into one shared Properties object and builds a site for each key ending in
 * ".host". loadSites must run before initSites, since initSites only reads what was loaded.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The sites of "sites.properties" in the config directory: each "<id>.host" key makes a site.
 */
public final class SiteManager
{
  private static SiteManager instance = null;
  private final Properties profile = new Properties();
  private final List<SessionOptions> sites = new ArrayList<SessionOptions>();

  public static synchronized SiteManager getInstance()
  {
    if (instance == null) {
      instance = new SiteManager();
    }
    return instance;
  }

  /**
   * True when the sites file is read or absent.
   */
  public boolean loadSites()
  {
    File file = new File(AppDirectories.getConfigDir(), "sites.properties");
    this.profile.clear();
    return PropertiesStore.load(this.profile, file);
  }

  public void initSites()
  {
    this.sites.clear();
    // The TreeSet sorts the keys, so sites are listed alphabetically by id; "a.host" yields id
    // "a".
    for (String key : new TreeSet<String>(this.profile.stringPropertyNames())) {
      if (key.endsWith(".host")) {
        this.sites.add(new SessionOptions(key.substring(0, key.length() - ".host".length()), this.profile));
      }
    }
  }

  public List<SessionOptions> getSites()
  {
    return this.sites;
  }

  public SessionOptions findSite(String id)
  {
    for (SessionOptions site : this.sites) {
      // Matches on the sanitized id, so a site keyed "my site" is found by "my_site".
      if (site.getId().equals(id)) return site;
    }
    return null;
  }
}
