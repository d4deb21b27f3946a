package unnamed;

/**
 * An uploaded part; treehash holds the hex checksums of its 1 MiB chunks, joined by ";".
 */
public final class MultipartPartResult
{
  public final int partNumber;
  public final String identifier;
  public final String treehash;
  public final long fileSize;

  public MultipartPartResult(int partNumber, String identifier, String treehash, long fileSize)
  {
    this.partNumber = partNumber;
    this.identifier = identifier;
    this.treehash = treehash;
    this.fileSize = fileSize;
  }
}
