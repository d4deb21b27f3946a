package unnamed;

import java.io.InputStream;
import java.util.List;

import com.amazonaws.services.glacier.TreeHashGenerator;

public final class ChecksumUtils
{
  /**
   * The tree hash of the rest of in, which is closed once read.
   */
  public static String treeHash(InputStream in)
  {
    return TreeHashGenerator.calculateTreeHash(in);
  }

  public static String treeHashOfChecksums(List checksums)
  {
    return ListJoiner.join(checksums);
  }
}
