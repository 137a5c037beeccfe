/*
 * Spring configuration that assembles the license infrastructure by importing the encoding,
 * persistence, keys, XML, cache and common infrastructure configurations, and adds one bean of its
 * own. That bean adapts the shared DomainEventPublisher to the license port, so license domain
 * events reach the common event path.
 */
package io.oblevik.core.license.infrastructure;

import io.oblevik.core.license.domain.ports.outbound.LicenseEventPublisher;
import io.oblevik.core.license.infrastructure.cache.LicenseCacheConfiguration;
import io.oblevik.core.license.infrastructure.encoding.LicenseEncodingConfiguration;
import io.oblevik.core.license.infrastructure.keys.LicenseKeysConfiguration;
import io.oblevik.core.license.infrastructure.persistence.LicensePersistenceConfiguration;
import io.oblevik.core.license.infrastructure.xml.LicenseXMLConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import pl.dormezo.hyperon.common.infrastructure.CommonInfrastructureConfiguration;
import pl.dormezo.hyperon.common.infrastructure.events.DomainEventPublisher;

/**
 * Importing these classes registers their beans wherever this configuration is loaded, including
 * the caching repository proxies.
 */
@Import({
        LicenseEncodingConfiguration.class,
        LicensePersistenceConfiguration.class,
        LicenseKeysConfiguration.class,
        LicenseXMLConfiguration.class,
        LicenseCacheConfiguration.class,
        CommonInfrastructureConfiguration.class
})
public class LicenseInfrastructureConfiguration {

    @Bean
    LicenseEventPublisher licenseEventPublisher(DomainEventPublisher domainEventPublisher) {
        return new LicenseEventPublisherImpl(domainEventPublisher);
    }
}
