package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes done by the running transfer. One object is shared by a file system and its client, so
 * cancel() stops whichever transfer moves bytes next; start() begins a transfer uncancelled.
 */
public final class TransferProgress
{
  public long position = 0L;
  public long offset = 0L;
  public ProgressListener listener = null;
  private volatile boolean cancelled = false;

  public void start()
  {
    this.cancelled = false;
    this.position = 0L;
  }

  public void finish()
  {
    if (this.listener != null) {
      this.listener.progressChanged(this.offset + this.position);
    }
  }

  public void cancel()
  {
    this.cancelled = true;
  }

  /**
   * Counts bytes moved. A pending cancel is taken here and ends the transfer.
   */
  void advance(long count) throws IOException
  {
    if (this.cancelled) {
      this.cancelled = false;
      throw new IOException("Transfer cancelled");
    }
    this.position += count;
    if (this.listener != null) {
      this.listener.progressChanged(this.offset + this.position);
    }
  }

  /**
   * A stream that counts what is read from it. Once cancelled it refuses reset, so the SDK does
   * not send it again.
   */
  InputStream track(InputStream in)
  {
    return new FilterInputStream(in) {
      private long markedPosition = position;
      private boolean stopped = false;

      public int read() throws IOException
      {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
      }

      public int read(byte[] buffer, int off, int len) throws IOException
      {
        int count = super.read(buffer, off, len);
        try {
          advance(Math.max(count, 0));
        } catch (IOException e) {
          this.stopped = true;
          throw e;
        }
        return count;
      }

      public synchronized void mark(int readLimit)
      {
        super.mark(readLimit);
        this.markedPosition = position;
      }

      public synchronized void reset() throws IOException
      {
        if (this.stopped) {
          throw new IOException("Transfer cancelled");
        }
        super.reset();
        position = this.markedPosition;
      }
    };
  }
}
