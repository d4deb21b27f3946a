/*
 * Filters files by extension for Swing file choosers, through accept(File) and getDescription, and
 * for java.io listings, through the FilenameFilter accept(File, String). Extensions are stored
 * lowercased as hashtable keys, so matching ignores case for names with a proper extension. The
 * public filterMode picks what passes: 0 admits files with a listed extension, 1 directories, and
 * 2, the default, both. The description text is built on demand and cached until an extension or
 * the description changes.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter
  implements FilenameFilter
{
  /**
   * Keys are the lowercased extensions; the stored value is just this filter, since only key
   * presence is checked.
   */
  private Hashtable extensions = null;

  private String description = null;
  private String cachedDescription = null;
  private boolean acceptAll = true;

  public int filterMode = 2;

  public ExtensionFileFilter() {
    this.extensions = new Hashtable();
  }

  /**
   * A null file is rejected. Directories pass in modes 1 and 2; other files pass only in modes 0
   * and 2 with a listed extension, so while no extension is added no plain file passes here.
   */
  public final boolean accept(File file)
  {
    if (file != null) {
      if (file.isDirectory()) {
        switch (this.filterMode) {
        case 1:
        case 2:
          return true;
        case 0:
        }
        return false;
      }

      switch (this.filterMode) {
      case 0:
      case 2:
        String extension;
        if (((extension = getFileExtension(file)) != null) && 
          (this.extensions.get(extension) != null)) {
          return true;
        }
      case 1:
      }
    }return false;
  }

  /**
   * Takes the text after the last dot, lowercased, only when that dot is neither the first nor the
   * last character: "a.TXT" gives "txt", while ".profile" and "a." give null.
   */
  private static String getFileExtension(File f) {
    String ext = null;
    if (f == null) {
      return ext;
    }
    String s = f.getName();
    int i = s.lastIndexOf('.');

    if ((i > 0) && (i < s.length() - 1)) {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ext;
  }

  public final void addExtension(String extension) {
    if (this.extensions == null) {
      this.extensions = new Hashtable(5);
    }
    this.extensions.put(extension.toLowerCase(), this);
    this.cachedDescription = null;
  }

  /**
   * Example: description "Images" with jpg and png gives "Images | (*.jpg, *.png)"; the order
   * follows hashtable enumeration, not the order of adding.
   */
  public final String getDescription() {
    if (this.cachedDescription == null) {
      if ((this.description != null) && (!this.acceptAll))
      {
        this.cachedDescription = this.description;
      } else {
        this.cachedDescription = (this.description == null ? "(" : this.description + " | (");

        Enumeration extensionsEnumeration = this.extensions.keys();
        if ((extensionsEnumeration != null) && (extensionsEnumeration.hasMoreElements()))
        {
          this.cachedDescription += "*." + extensionsEnumeration.nextElement();

          while (extensionsEnumeration.hasMoreElements()) {
            this.cachedDescription += ", *." + extensionsEnumeration.nextElement();
          }
        }

        this.cachedDescription += ")";
      }
    }

    return this.cachedDescription;
  }

  public final String describeExtensions() {
    String s = "";
    Enumeration extensionsEnumeration = this.extensions.keys();
    if ((extensionsEnumeration != null) && (extensionsEnumeration.hasMoreElements()))
    {
      s = s + "(*." + extensionsEnumeration.nextElement();

      while (extensionsEnumeration.hasMoreElements()) {
        s = s + ", *." + extensionsEnumeration.nextElement();
      }
      s = s + ")";
    }
    return s;
  }

  public final void setDescription(String description) {
    this.description = description;
    this.cachedDescription = null;
  }

  /**
   * Unlike accept(File), modes 0 and 2 admit every name while no extension is set and never test
   * for directories. A name without a usable dot is looked up whole and not lowercased. Any other
   * mode admits only directories.
   */
  public final boolean accept(File directory, String fileName) {
    File file = null;

    switch (this.filterMode) {
    case 2:
    case 0:
      if (this.extensions.isEmpty()) {
        return true;
      }

      String extension = fileName;
      int i = extension.lastIndexOf('.');

      if ((i > 0) && (i < extension.length() - 1)) {
        extension = extension.substring(i + 1).toLowerCase();
      }
      if ((extension != null) && (this.extensions.get(extension) != null)) {
        return true;
      }
      return false;
    case 1:
    }

    file = new File(directory, fileName);

    if (file.isDirectory()) {
      return true;
    }

    return false;
  }
}
