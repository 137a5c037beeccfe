/*
 * Registers the to-string cache key generator under the bean name toStringKeyGenerator, so caching
 * annotations can pick it by name.
 */
package pl.dormezo.hyperon.configuration;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HyperonCacheConfig {

    @Bean("toStringKeyGenerator")
    public KeyGenerator keyGenerator() {
        return new ToStringKeyGenerator();
    }
}
