package unnamed;

/**
 * Something whose running transfer can be stopped from another thread.
 */
public interface Cancellable
{
  void cancelTransfer();
}
