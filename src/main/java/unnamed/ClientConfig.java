package unnamed;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;

/**
 * What the Glacier, SQS and SNS clients take as credentials: an SDK credentials provider.
 */
public class ClientConfig extends AWSStaticCredentialsProvider
{
  public ClientConfig(AWSCredentials credentials)
  {
    super(credentials);
  }
}
