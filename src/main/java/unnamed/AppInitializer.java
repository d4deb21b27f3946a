package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

public final class AppInitializer
{
  private static AppInitializer instance = null;

  public static synchronized AppInitializer getInstance()
  {
    if (instance == null) {
      instance = new AppInitializer();
    }
    return instance;
  }

  /**
   * Reads the config directory's logging configuration into java.util.logging; a failure is
   * printed and logging keeps the JDK's defaults.
   */
  public void initialize()
  {
    try (InputStream in = new FileInputStream(AppDirectories.getLoggingConfigFile())) {
      LogManager.getLogManager().readConfiguration(in);
    } catch (IOException e) {
      System.out.println("Unable to read the logging configuration: " + e.getMessage());
    }
  }
}
