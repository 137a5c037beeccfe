package pl.dormezo.hyperon.core.environment;

import java.net.URL;

import lombok.Value;

/**
 * Address and credentials of one external environment that superpacks are exported to.
 */
@Value
public class ExternalEnvironmentConfiguration {

    String environmentCode;
    URL url;
    String username;
    String password;
}
