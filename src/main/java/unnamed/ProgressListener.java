package unnamed;

/**
 * Told the bytes done, offset included, as a transfer moves.
 */
public interface ProgressListener
{
  void progressChanged(long bytesDone);
}
