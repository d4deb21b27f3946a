package unnamed;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The lines of the program's task log: commands, replies and errors. The main window shows its
 * document.
 */
public final class TaskLog
{
  public final PlainDocument document = new PlainDocument();
  public volatile int errors = 0;

  public void logAction(String text)
  {
    append("> " + text);
  }

  public void logResult(String text)
  {
    append("< " + text);
  }

  public void logError(String text)
  {
    this.errors++;
    append("! " + text);
  }

  private void append(String line)
  {
    try {
      this.document.insertString(this.document.getLength(), line + "\n", null);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
  }
}
