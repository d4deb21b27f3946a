package unnamed;

/**
 * Whether the program still runs, and its task log.
 */
public final class TaskManager
{
  private static TaskManager instance = null;
  private final TaskLog taskLog = new TaskLog();
  private volatile boolean running = true;

  public static synchronized TaskManager getInstance()
  {
    if (instance == null) {
      instance = new TaskManager();
    }
    return instance;
  }

  public boolean isRunning()
  {
    return this.running;
  }

  /**
   * Ends the background work when the program closes.
   */
  public void shutdown()
  {
    this.running = false;
  }

  /**
   * The program's task log; every owner shares it.
   */
  public TaskLog getTaskLog(Object owner)
  {
    return this.taskLog;
  }
}
