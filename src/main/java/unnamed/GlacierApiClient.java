package unnamed;

/**
 * The client configuration built from a site's credentials.
 */
public final class GlacierApiClient extends ClientConfig
{
  public GlacierApiClient(Credentials credentials)
  {
    super(credentials);
  }
}
