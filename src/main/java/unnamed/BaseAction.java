package unnamed;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action with its label, icon, tooltip, mnemonic and command name; null values are left unset.
 */
public abstract class BaseAction extends AbstractAction
{
  protected BaseAction(String name, Icon icon, String tooltip, Integer mnemonic, String command)
  {
    super(name, icon);
    putValue(SHORT_DESCRIPTION, tooltip);
    putValue(MNEMONIC_KEY, mnemonic);
    putValue(ACTION_COMMAND_KEY, command);
  }
}
