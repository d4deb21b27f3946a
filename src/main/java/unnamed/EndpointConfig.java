package unnamed;

import com.amazonaws.ClientConfiguration;

/**
 * Protocol and proxy of the connection to a site's endpoint.
 */
public final class EndpointConfig extends ClientConfiguration
{
}
