package pl.dormezo.hyperon.common.utils;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Gives properties whose names are built at run time, from the application's environment.
 */
@Component
public class PropertyProvider {

    private final Environment environment;

    public PropertyProvider(Environment environment) {
        this.environment = environment;
    }

    /**
     * Returns null when the property is not set.
     */
    public String getProperty(String name) {
        return environment.getProperty(name);
    }
}
