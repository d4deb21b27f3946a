/*
 * Finds the application's home and config folders, creates files and subfolders under the config
 * folder on first use, and runs the startup sequence. The locations live in static fields that
 * start null and are filled lazily: getConfigDir and getHomeDir call initHomeDirs while their
 * field is null, and the other getters build on getConfigDir and cache what they get.
 * startApplication loads the options first, because locale, look and feel and display settings are
 * read from them, then sites, customizations and extensions.
 */
package unnamed;

import crossftp.ui.MainFrameWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Properties;

import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import resources.bundle.StringUtil;

public final class AppDirectories
{
  /**
   * Pattern for java.util.logging's FileHandler: %h expands to the user's home and %u to a unique
   * number; getLoggingConfigFile replaces it on a sandboxed Mac.
   */
  public static String logPattern = "%h/.crossftp/log%u.txt";
  /**
   * Cached locations, null until first computed; a subfolder getter caches nothing when the config
   * folder is null, so it tries again on the next call.
   */
  private static File homeDir = null;
  private static File configDir = null;
  private static File tempDir = null;
  private static File faviconDir = null;
  private static File reportsDir = null;
  private static File cacheDir = null;
  private static FileItem policy = null;

  /**
   * Sets homeDir, and configDir while it is unset. A sandboxed Mac uses the sandbox Library
   * folder, falling back to user.home when that path is null or missing; elsewhere an existing
   * ./.crossftp makes the working directory the home. Otherwise a null configDir becomes
   * <home>/.crossftp, created if needed.
   */
  private static void initHomeDirs(File str)
  {
    homeDir = null;
    if (homeDir == null) {
      if ((Platform.isMac()) && (Platform.isSandboxed()))
      {
        String libraryPath = Platform.getSandboxLibraryPath();
        if (libraryPath != null) {
          homeDir = new File(libraryPath);
          if (!homeDir.exists()) {
            System.err.println("Sandbox's Library folder does not exist.");
            homeDir = null;
          }
        }
      }
      else
      {
        // a ".crossftp" folder in the working directory takes precedence over the user's home
        File appDir = new File(System.getProperty("user.dir"));
        File localConfigDir = new File(appDir, ".crossftp");
        if (localConfigDir.exists()) {
          System.out.println("Use the user's application directory as the config home.");
          configDir = ensureDirectory(localConfigDir);
          homeDir = appDir;
          // Returning here skips the user.home fallback, since both fields are already set.
          return;
        }
      }
    }
    if (homeDir == null) {
      homeDir = new File(System.getProperty("user.home"));
    }
    if (homeDir == null) {
      System.err.println("Please define user.home environment to specify home directory.");
    }
    if (configDir == null) {
      configDir = ensureDirectory(new File(homeDir, ".crossftp"));
    }
  }

  /**
   * Creates the folder with any missing parents. A failed creation or an unwritable folder is only
   * reported on stderr and the path is returned anyway, so callers can get a folder they cannot
   * use. Null gives null.
   */
  private static File ensureDirectory(File file)
  {
    if (file == null) return null;
    if (!file.isDirectory()) {
      file.mkdirs();
      if (!file.isDirectory()) {
        System.err.println("Unable to create directory " + file);
      }
    }
    if (!file.canWrite())
      System.err.println("The directory " + file + " is not writable");
    return file;
  }

  /**
   * A failed site load throws and stops every step after it. Any exception is printed and then
   * rethrown to the caller.
   */
  public static void startApplication()
  {
    AppInitializer.getInstance().initialize();

    try
    {
      if (MainFrameWindow.showSplash)
        SplashWindow.getInstance().setStatus("Load options...");
      AppOptions options = AppOptions.getInstance();
      options.load();

      // Both the JVM default and StringUtil get the locale, so later translated-text lookups use
      // the chosen language.
      Locale locale = new Locale(options.getLanguage(), options.getCountry());
      Locale.setDefault(locale);
      StringUtil.setDefaultLocale(locale);
      try
      {
        // Installing only adds these to the list of available looks; the look actually used is set
        // next from the options.
        if (Platform.usePlasticLookAndFeels()) {
          UIManager.installLookAndFeel("Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");

          UIManager.installLookAndFeel("Plastic 3D", "com.jgoodies.looks.plastic.Plastic3DLookAndFeel");

          UIManager.installLookAndFeel("Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
        }

        
        UIManager.setLookAndFeel(options.getLookAndFeel());
      }
      catch (Exception e) {
        System.out.println("Error loading L&F: " + e);
        try {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e1) {
          try {
            UIManager.setLookAndFeel(new MetalLookAndFeel());
          } catch (Exception e2) {
            System.out.println(e2.getMessage());
          }
        }
      }
      DisplaySettings.apply(options.getDisplaySettings());

      if (MainFrameWindow.showSplash) {
        SplashWindow.getInstance().setStatus(
          "Load sites profile...");
      }
      SiteManager sites = SiteManager.getInstance();
      if (!sites.loadSites()) {
        System.out.println("Failed to load sites");
        throw new RuntimeException("Failed to load sites");
      }
      sites.initSites();
      
      if (MainFrameWindow.showSplash) {
        SplashWindow.getInstance().setStatus(
          "Load customizations...");
      }
      
      Customizations.load();
      
      Extensions.load();
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    }
    
  }

  /**
   * trusted picks "cacerts", otherwise "clientcerts", in the config folder. A missing file is
   * created as an empty JKS keystore protected by the keystore password from the options; errors
   * are printed and the file is still returned. Null only when there is no config folder.
   */
  public static File getCertFile(boolean trusted)
  {
    File dir = getConfigDir();
    String certName = trusted ? "cacerts" : "clientcerts";
    if (dir != null) {
      File file = new File(dir, certName);
      if (!file.exists())
        try {
          file.createNewFile();

          // create an empty key store protected by the configured password
          KeyStore ks = KeyStore.getInstance("JKS");
          // Loading from a null stream starts an empty keystore, which store then writes out.
          ks.load(null, AppOptions.getInstance().getKeystorePassword()
            .toCharArray());
          ks.store(new FileOutputStream(file), AppOptions
            .getInstance().getKeystorePassword().toCharArray());
        } catch (Exception e) {
          System.out.println(e);
        }
      return file;
    }

    return null;
  }

  /**
   * Writes logging.prop only when it is absent, so later hand edits are kept. The defaults send
   * INFO and above to a FileHandler that rotates over 5 files of at most 50000 bytes each, using
   * SimpleFormatter.
   */
  public static File getLoggingConfigFile()
  {
    File dir = getConfigDir();

    if (dir != null) {
      File file = new File(dir, "logging.prop");
      if (!file.exists()) {
        Properties props = new Properties();
        PropertySet binding = new PropertySet(props);
        binding.set("handlers", "java.util.logging.FileHandler");

        binding.set(".level", "INFO");

        // This also changes the shared logPattern, but only while the file is being created.
        if ((Platform.isMac()) && (Platform.isSandboxed())) {
          logPattern = dir.getAbsolutePath() + "/log%u.txt";
        }

        
        binding.set("java.util.logging.FileHandler.pattern", logPattern);
        
        binding.set("java.util.logging.FileHandler.count", "5");

        binding.set("java.util.logging.FileHandler.limit", "50000");

        binding.set("java.util.logging.FileHandler.formatter", "java.util.logging.SimpleFormatter");

        PropertiesStore.save(binding, file, "CrossFTP Log Configuration, see JDK1.4 logger properties for help");
      }

      return file;
    }

    return null;
  }

  /**
   * The FileItem is cached after the first call, even when creating the empty file fails; that
   * failure is only printed.
   */
  public static FileItem getPolicy() {
    if (policy == null) {
      policy = FileItem.forFile(new File(getConfigDir(), "policy.xml"));
      if (!policy.exists()) {
        try
        {
          policy.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return policy;
  }

  /**
   * Copies the bundled resources/html.template only when the file did not exist and could be
   * created. Copy errors are ignored, so a partly written file can be returned.
   */
  public static FileItem getHtmlTemplate()
  {
    InputStream in = null;
    OutputStream out = null;

    File dir = getConfigDir();
    if (dir == null) return null;

    FileItem file = FileItem.forFile(new File(getConfigDir(), "html.template"));
    if (file == null) {
      return null;
    }
    if (!file.exists())
      try {
        // copy the bundled default template into the new file
        if (file.createNewFile()) {
          out = file.getOutputStream();
          
          in = file.getClass().getClassLoader().getResourceAsStream("resources/html.template");

          if ((in != null) && (out != null)) {
            int c = 0;
            // read() returns -1 at end of stream, which ends the byte-by-byte copy.
            while ((c = in.read()) != -1) {
              out.write(c);
            }
          }
        }
      } catch (IOException ioe) {
        // streams are closed below
      }
      finally
      {
        // Each stream is closed in its own try, so a failure closing the input still lets the
        // output close.
        try {
          if (in != null) {
            in.close();
          }
        }
        catch (IOException closeError) {}
        try {
          if (out != null) {
            out.close();
          }
        }
        catch (IOException closeError) {}
      }

    return file;
  }

  /**
   * Cached once created; with no config folder it returns null and caches nothing.
   */
  public static File getFaviconDir()
  {
    if (faviconDir == null) {
      File dir = getConfigDir();
      if (dir == null) return null;
      faviconDir = ensureDirectory(new File(dir, "favicon"));
    }

    return faviconDir;
  }

  /**
   * Same lazy caching as the favicon folder.
   */
  public static File getReportsDir()
  {
    if (reportsDir == null) {
      File dir = getConfigDir();
      if (dir == null) return null;
      reportsDir = ensureDirectory(new File(dir, "reports"));
    }

    return reportsDir;
  }

  /**
   * The base cache folder is cached. A non-null, non-empty key gives a subfolder that is created
   * or checked on every call and never cached. Example: key "abc" gives <config>/cache/abc, while
   * null or "" gives <config>/cache itself.
   */
  public static File getCacheDir(String key)
  {
    if (cacheDir == null) {
      File dir = getConfigDir();
      if (dir == null) return null;
      cacheDir = ensureDirectory(new File(dir, "cache"));
    }

    if (cacheDir != null) {
      if ((key != null) && (!key.equals(""))) {
        return ensureDirectory(new File(cacheDir.getAbsoluteFile(), key));
      }
      return cacheDir;
    }

    return null;
  }

  /**
   * Read from java.io.tmpdir on the first call and cached.
   */
  public static File getTempDir()
  {
    if (tempDir == null) {
      tempDir = new File(System.getProperty("java.io.tmpdir"));
      if (tempDir == null) {
        System.err.println("Please define java.io.tmpdir environment to specify temporary directory.");

        tempDir = ensureDirectory(new File(homeDir, "tmp"));
      }
    }

    return tempDir;
  }

  /**
   * The first call runs initHomeDirs; every config-relative getter above goes through here.
   */
  public static File getConfigDir() {
    if (configDir == null) {
      initHomeDirs(null);
    }
    return configDir;
  }

  public static File getHomeDir() {
    if (homeDir == null) {
      initHomeDirs(null);
    }
    return homeDir;
  }
}
