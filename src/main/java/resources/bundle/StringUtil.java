package resources.bundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import unnamed.Customizations;

/**
 * The program's texts: a customized text first, then the bundle's for the current locale, else
 * the text itself.
 */
public final class StringUtil
{
  private static Locale locale = Locale.getDefault();

  public static void setDefaultLocale(Locale defaultLocale)
  {
    locale = defaultLocale;
  }

  public static String tran(String text)
  {
    String custom = Customizations.texts.getProperty(text);
    if (custom != null) return custom;
    try {
      return ResourceBundle.getBundle("resources/bundle/strings", locale).getString(text);
    } catch (MissingResourceException e) {
      return text;
    }
  }
}
