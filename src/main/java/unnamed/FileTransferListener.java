package unnamed;

/**
 * A transfer end that reports the bytes it moves.
 */
public interface FileTransferListener
{
  void setProgressListener(ProgressListener listener);
}
