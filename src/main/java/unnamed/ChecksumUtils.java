package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.List;

import com.amazonaws.services.glacier.TreeHashGenerator;

/**
 * SHA-256 tree hashes, as Glacier checks them, in hex.
 */
public final class ChecksumUtils
{
  /**
   * The tree hash of the rest of in, which is closed once read.
   */
  public static String treeHash(InputStream in)
  {
    return TreeHashGenerator.calculateTreeHash(in);
  }

  /**
   * The tree hash of the rest of in, which stays open for the caller to reset; its bytes move
   * progress, which may cancel the hashing.
   */
  public static String treeHash(InputStream in, TransferProgress progress)
  {
    InputStream open = new FilterInputStream(in) {
      public void close()
      {
      }
    };
    return TreeHashGenerator.calculateTreeHash(progress == null ? open : progress.track(open));
  }

  /**
   * The tree hash made from the SHA-256 checksums of consecutive 1 MiB chunks.
   */
  public static String treeHashOfChecksums(List checksums)
  {
    return TreeHashGenerator.calculateTreeHash(checksums);
  }
}
