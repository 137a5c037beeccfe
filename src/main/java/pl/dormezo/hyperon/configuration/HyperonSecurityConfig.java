/*
 * Exposes the delegating encoder as a named bean, so it can be injected by qualifier when other
 * PasswordEncoder beans exist.
 */
package pl.dormezo.hyperon.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Registers the delegating {@link PasswordEncoder} as the {@code hyperonPasswordEncoder} bean.
 */
@Configuration
public class HyperonSecurityConfig {

    @Bean("hyperonPasswordEncoder")
    public PasswordEncoder hyperonPasswordEncoder() {
        return HyperonPasswordEncoderFactories.createDelegatingPasswordEncoder();
    }
}
