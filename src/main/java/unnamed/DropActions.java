/*
 * Turns a drag-and-drop action bitmask built from DnDConstants into a short readable label.
 */
package unnamed;

import java.awt.dnd.DnDConstants;

final class DropActions
{
  private static boolean debugEnabled = false;

  /**
   * Copy, move and link each add a word, in that fixed order, when their bit is set. Other bits
   * are ignored, so a mask with none of the three returns "None" rather than an empty string.
   */
  public static String describeDropActions(int dropAction)
  {
    String description = "";
    // For example copy with move gives "Copy Move " with a trailing space.
    if ((dropAction & (DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK)) == 0) {
      return "None";
    }
    if ((dropAction & DnDConstants.ACTION_COPY) != 0) {
      description = description + "Copy ";
    }
    if ((dropAction & DnDConstants.ACTION_MOVE) != 0) {
      description = description + "Move ";
    }
    if ((dropAction & DnDConstants.ACTION_LINK) != 0) {
      description = description + "Link";
    }
    return description;
  }

  public static void debug(String text) {
  }
}
