package unnamed;

public final class Platform
{
  public static boolean isMac()
  {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }

  /**
   * True inside the macOS app sandbox, which names its container in the environment.
   */
  public static boolean isSandboxed()
  {
    return System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
  }

  /**
   * The Library folder of the sandbox container, which is the sandboxed home.
   */
  public static String getSandboxLibraryPath()
  {
    return System.getProperty("user.home") + "/Library";
  }

  /**
   * True when the Plastic looks are on the class path.
   */
  public static boolean usePlasticLookAndFeels()
  {
    try {
      Class.forName("com.jgoodies.looks.plastic.PlasticLookAndFeel");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }
}
