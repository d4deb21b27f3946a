package unnamed;

import com.amazonaws.auth.BasicAWSCredentials;

/**
 * A site's access key and secret key, as the SDK takes them.
 */
public final class Credentials extends BasicAWSCredentials
{
  public Credentials(String accessKey, String secretKey)
  {
    super(accessKey, secretKey);
  }
}
