package unnamed;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class UIConstants
{
  /**
   * The icon art is missing: a blank 16 x 16 placeholder image stands in for it.
   */
  public static final Icon ABORT_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

  /**
   * The background of a field whose input is refused.
   */
  public static final Color ERROR_BACKGROUND = new Color(255, 204, 204);
}
