package pl.dormezo.hyperon.common.infrastructure;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

import pl.dormezo.hyperon.common.infrastructure.events.DomainEventPublisher;

/**
 * Infrastructure shared by the modules (imported by them): domain events go out as Spring
 * application events.
 */
public class CommonInfrastructureConfiguration {

    @Bean
    public DomainEventPublisher domainEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        return applicationEventPublisher::publishEvent;
    }
}
