/*
 * Shows a small borderless window with a title and a status line during start-up. The first
 * getInstance call builds the single instance and makes it visible.
 */
package unnamed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Shown while the program starts; the main window disposes it when it opens.
 */
public final class SplashWindow extends JWindow
{
  private static SplashWindow instance = null;
  private final JLabel status = new JLabel(" ");

  private SplashWindow()
  {
    JLabel title = new JLabel("Glacier Client");
    title.setFont(title.getFont().deriveFont(20f));
    getContentPane().add(title, BorderLayout.CENTER);
    getContentPane().add(this.status, BorderLayout.SOUTH);
    getRootPane().setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
    setSize(320, 120);
    setLocationRelativeTo(null);
    // The window is visible from construction, so calling getInstance is enough to put it on
    // screen.
    setVisible(true);
  }

  public static synchronized SplashWindow getInstance()
  {
    if (instance == null) {
      instance = new SplashWindow();
    }
    return instance;
  }

  /**
   * New status text replaces the previous line rather than adding to it.
   */
  public void setStatus(String text)
  {
    this.status.setText(text);
  }
}
