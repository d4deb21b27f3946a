package unnamed;

/**
 * A file system used without a site or without a connected client.
 */
public class SessionException extends RuntimeException
{
  public SessionException(String message)
  {
    super(message);
  }
}
