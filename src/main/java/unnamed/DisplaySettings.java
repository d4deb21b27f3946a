package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class DisplaySettings
{
  /**
   * Sets every font of Swing's defaults to fontSize points; 0 or less keeps them.
   */
  public static void apply(int fontSize)
  {
    if (fontSize <= 0) return;
    List<Object> keys = new ArrayList<Object>(UIManager.getDefaults().keySet());
    for (Object key : keys) {
      Object value = UIManager.get(key);
      if (value instanceof FontUIResource) {
        UIManager.put(key, new FontUIResource(((FontUIResource) value).deriveFont((float) fontSize)));
      }
    }
  }
}
