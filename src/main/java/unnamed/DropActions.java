package unnamed;

final class DropActions
{
  private static boolean debugEnabled = false;

  public static String describeDropActions(int dropAction)
  {
    String description = "";
    // Bits are the DnDConstants values copy 1, move 2 and link 0x40000000; for example 3 gives
    // "Copy Move " with a trailing space.
    if ((dropAction & 0x40000003) == 0) {
      return "None";
    }
    if ((dropAction & 0x1) != 0) {
      description = description + "Copy ";
    }
    if ((dropAction & 0x2) != 0) {
      description = description + "Move ";
    }
    if ((dropAction & 0x40000000) != 0) {
      description = description + "Link";
    }
    return description;
  }

  public static void debug(String text) {
  }
}
