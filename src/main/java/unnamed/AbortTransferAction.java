/*
 * Action with the label "Abort Transfer", the abort icon, mnemonic B and the key string "abort";
 * each activation just calls the queue controller's abortQueue.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import resources.bundle.StringUtil;

public final class AbortTransferAction extends BaseAction
{
  private QueueController queue;

  protected AbortTransferAction(QueueController controller)
  {
    super(StringUtil.tran("Abort Transfer"), UIConstants.ABORT_ICON,
          StringUtil.tran("Abort the queue operation"), KeyEvent.VK_B,
          "abort");
    this.queue = controller;
  }

  public final void actionPerformed(ActionEvent e)
  {
    this.queue.abortQueue();
  }
}
