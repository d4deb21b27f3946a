/*
 * Checks where the program's directories and config files land and what they contain, then checks
 * that a config folder in the working directory takes precedence. The second test clears the
 * cached static fields by reflection so the lookup runs again, and it restores them afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.logging.LogManager;

import org.junit.Test;

public class AppDirectoriesTest
{
  private final File home = Fixture.HOME;
  private final File config = AppDirectories.getConfigDir();

  @Test
  public void configFilesAreMadeInTheConfigDirectory() throws Exception
  {
    assertEquals(this.home, this.config.getParentFile());
    assertEquals(Fixture.HOME, AppDirectories.getHomeDir());
    // Both keystores, trusted and client, must open as JKS with the options' keystore password.
    for (boolean trusted : new boolean[] { true, false }) {
      File file = AppDirectories.getCertFile(trusted);
      assertEquals(trusted ? "cacerts" : "clientcerts", file.getName());
      try (InputStream in = new FileInputStream(file)) {
        KeyStore.getInstance("JKS").load(in, AppOptions.getInstance().getKeystorePassword().toCharArray());
      }
    }
    assertEquals("50000", LogManager.getLogManager().getProperty("java.util.logging.FileHandler.limit"));
    assertTrue(AppDirectories.getPolicy().exists());
    try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("resources/html.template")) {
      // The template on disk must match the bundled resource byte for byte.
      assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(new File(AppDirectories.getHtmlTemplate().getPath()).toPath()));
    }
    assertEquals(new File(this.config, "favicon"), AppDirectories.getFaviconDir());
    assertTrue(AppDirectories.getReportsDir().isDirectory());
    // An empty key gives the cache root itself; a named key gives a subdirectory, which is also
    // created.
    assertEquals(new File(this.config, "cache"), AppDirectories.getCacheDir(""));
    assertEquals(new File(this.config, "cache/key"), AppDirectories.getCacheDir("key"));
    assertTrue(new File(this.config, "cache/key").isDirectory());
    assertEquals(new File(System.getProperty("java.io.tmpdir")), AppDirectories.getTempDir());
  }

  @Test
  public void aConfigFolderInTheWorkingDirectoryWins() throws Exception
  {
    Field configDir = AppDirectories.class.getDeclaredField("configDir");
    Field homeDir = AppDirectories.class.getDeclaredField("homeDir");
    configDir.setAccessible(true);
    homeDir.setAccessible(true);
    Object config = configDir.get(null);
    Object home = homeDir.get(null);
    File local = new File(System.getProperty("user.dir"), this.config.getName());
    try {
      local.mkdir();
      // Nulling both fields lets the next calls return the working-directory folder instead of the
      // fixture's.
      configDir.set(null, null);
      homeDir.set(null, null);
      assertEquals(local, AppDirectories.getConfigDir());
      assertEquals(local.getParentFile(), AppDirectories.getHomeDir());
    } finally {
      // Removes the folder and restores both fields so later tests see the fixture's directories
      // again.
      local.delete();
      configDir.set(null, config);
      homeDir.set(null, home);
    }
  }
}
