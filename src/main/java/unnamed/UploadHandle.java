package unnamed;

/**
 * id is the archive id of a finished upload.
 */
public final class UploadHandle
{
  public final String id;

  public UploadHandle(String id)
  {
    this.id = id;
  }
}
