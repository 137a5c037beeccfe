/*
 * Builds, once after construction, the external environment connection settings from configuration
 * properties and serves lookups by code. The codes property lists the environments. For each code,
 * its url, username and password properties are read through PropertyProvider, and complete
 * entries are stored under the lower-cased code. As a result, getConfiguration is
 * case-insensitive, and getAllConfigurations keeps the order in which the codes are listed.
 */
package pl.dormezo.hyperon.core.environment;

import javax.annotation.PostConstruct;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.PropertyProvider;

@Component
public class ExternalEnvironmentConfigurationProvider {

    private static final Logger log = LoggerFactory.getLogger(ExternalEnvironmentConfigurationProvider.class);
    private final Map<String, ExternalEnvironmentConfiguration> configurationPerCode = new LinkedHashMap<>();
    private final PropertyProvider propertyProvider;
    private final String environmentsProperty;

    public ExternalEnvironmentConfigurationProvider(PropertyProvider propertyProvider,
                                                    @Value("${oblevik.studio.external-environments.codes:}") String environmentsProperty) {
        this.propertyProvider = propertyProvider;
        this.environmentsProperty = environmentsProperty;
    }

    @PostConstruct
    public void createConfigurations() throws MalformedURLException {
        // The @Value default is empty, so an unset codes property ends here with no
        // configurations.
        if (StringUtils.isEmpty(environmentsProperty)) {
            log.info("no external environment property set");
            return;
        }

        for (String envCode : EnvironmentUtil.resolveCodes(environmentsProperty)) {
            log.debug("creating external environment with code: {} configuration", envCode);
            // For example, code uat reads oblevik.studio.external-environments.uat.url.
            String url = getProp("oblevik.studio.external-environments.%s.url", envCode);
            String username = getProp("oblevik.studio.external-environments.%s.username", envCode);
            String password = getProp("oblevik.studio.external-environments.%s.password", envCode);
            // Only url and username are required; a missing password does not skip the code.
            if (StringUtils.isBlank(url) || StringUtils.isBlank(username)) {
                log.warn("external environment for code: {} has incomplete configuration, skipping", envCode);
                continue;
            }
            ExternalEnvironmentConfiguration configuration = createConfiguration(envCode, url, username, password);
            // A code listed twice, in any letter case, replaces the earlier entry under the same
            // key.
            configurationPerCode.put(StringUtils.lowerCase(envCode), configuration);
        }
    }

    private ExternalEnvironmentConfiguration createConfiguration(String environmentCode,
                                                                 String url,
                                                                 String username,
                                                                 String password) throws MalformedURLException {
        // A url that is not a valid URL throws MalformedURLException out of the @PostConstruct
        // method, which fails bean creation.
        return new ExternalEnvironmentConfiguration(environmentCode, new URL(url), username, password);
    }

    private String getProp(String pattern, String environmentCode) {
        String propName = String.format(pattern, environmentCode);
        return propertyProvider.getProperty(propName);
    }

    public Optional<ExternalEnvironmentConfiguration> getConfiguration(String environmentCode) {
        log.debug("getting external environment config for code: {}", environmentCode);
        return Optional.ofNullable(configurationPerCode.get(StringUtils.lowerCase(environmentCode)));
    }

    public Collection<ExternalEnvironmentConfiguration> getAllConfigurations() {
        // Returns the map's live values view, not a copy.
        return configurationPerCode.values();
    }
}
