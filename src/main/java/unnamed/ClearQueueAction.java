/*
 * Action labelled "Clear Queue..." with mnemonic C, the key string "queue_clear" and no icon or
 * tooltip; every activation just calls the queue controller's clearQueue.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import resources.bundle.StringUtil;

public final class ClearQueueAction extends BaseAction
{
  private QueueController queue;

  protected ClearQueueAction(QueueController controller)
  {
    super(StringUtil.tran("Clear Queue") + "...", null, null,
          KeyEvent.VK_C, "queue_clear");
    this.queue = controller;
  }

  public final void actionPerformed(ActionEvent e)
  {
    this.queue.clearQueue();
  }
}
