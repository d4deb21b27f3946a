package unnamed;

/**
 * A remote file operation that cannot be carried out.
 */
public class FileSystemException extends Exception
{
  public FileSystemException(String message)
  {
    super(message);
  }
}
