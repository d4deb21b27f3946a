/*
 * Checks ExtensionFileFilter, the filters loaded by Extensions, and DropActions through their
 * results alone. Each filter is built by adding extensions and then assigning filterMode directly,
 * and the assertions pin how modes 0, 1 and 2 treat the directory Fixture.HOME and plain file
 * names.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FilterTest
{
  private final File dir = Fixture.HOME;

  private ExtensionFileFilter filter(int mode, String... extensions)
  {
    ExtensionFileFilter filter = new ExtensionFileFilter();
    for (String extension : extensions) {
      filter.addExtension(extension);
    }
    filter.filterMode = mode;
    return filter;
  }

  @Test
  public void acceptFileFollowsTheModeAndTheLowercasedExtension()
  {
    // For the directory HOME, mode 0 rejects while modes 1 and 2 accept. An extension added as TXT
    // still matches a.Txt, and mode 1 rejects a matching file. Mode 2 sees no extension in a name
    // ending in a dot, nor in one made only of a dot and the extension.
    assertFalse(filter(0, "txt").accept(this.dir));
    assertTrue(filter(1, "txt").accept(this.dir));
    assertTrue(filter(2, "txt").accept(this.dir));
    assertTrue(filter(0, "TXT").accept(new File("a.Txt")));
    assertFalse(filter(1, "txt").accept(new File("a.txt")));
    assertFalse(filter(2, "txt").accept(new File("trailing.")));
    assertFalse(filter(2, "txt").accept(new File(".txt")));
  }

  @Test
  public void acceptNameLooksUpANameWithoutAUsableDotWhole()
  {
    // The name overload must accept anything when no extensions are set. It matches a dotless name
    // such as txt against the extensions whole, and in mode 1 it accepts HOME reached through its
    // parent while refusing b.txt.
    assertTrue(filter(0).accept(this.dir, "anything"));
    assertTrue(filter(2, "txt").accept(this.dir, "b.TXT"));
    assertTrue(filter(2, "txt").accept(this.dir, "txt"));
    assertFalse(filter(2, "txt").accept(this.dir, "b.png"));
    assertTrue(filter(1, "txt").accept(this.dir.getParentFile(), this.dir.getName()));
    assertFalse(filter(1, "txt").accept(this.dir, "b.txt"));
  }

  @Test
  public void descriptionsListTheExtensions()
  {
    // The description is the extensions in parentheses, preceded by any set text and " | "; with
    // no extensions, describeExtensions gives an empty string.
    ExtensionFileFilter images = filter(2, "png");
    assertEquals("(*.png)", images.getDescription());
    images.setDescription("Images");
    assertEquals("Images | (*.png)", images.getDescription());
    assertEquals("(*.png)", images.describeExtensions());
    assertEquals("", filter(2).describeExtensions());
  }

  @Test
  public void theUploadChooserOffersTheConfiguredFilters() throws Exception
  {
    File file = new File(AppDirectories.getConfigDir(), "extensions.properties");
    // The line Images=png, JPG must yield one filter whose extensions are trimmed and lowercased,
    // since photo.jpg passes. The file is deleted right after loading so later tests don't read
    // it.
    Files.writeString(file.toPath(), "Images=png, JPG\n");
    Extensions.load();
    file.delete();
    assertEquals(1, Extensions.filters.size());
    assertTrue(Extensions.filters.get(0).accept(new File("photo.jpg")));
    assertTrue(Extensions.filters.get(0).getDescription().startsWith("Images | (*."));
  }

  @Test
  public void dropActionsAreDescribedByTheirBits()
  {
    // Bits 1 and 2 give "Copy Move " with a trailing space, 0x40000000 gives Link, and no bit
    // gives None.
    assertEquals("None", DropActions.describeDropActions(0));
    assertEquals("Copy Move ", DropActions.describeDropActions(3));
    assertEquals("Link", DropActions.describeDropActions(0x40000000));
  }
}
