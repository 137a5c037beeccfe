/*
 * Boots the studio as a Spring Boot application whose JPA entities also come from a license
 * persistence package. Proxies for aspects and caching are class-based, and the current proxy is
 * exposed. Method security honours only @Secured, because pre/post annotations are switched off.
 */
package pl.dormezo.mpp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The start of the studio: scans pl.dormezo and turns on what the code relies on.
 */
@SpringBootApplication(scanBasePackages = "pl.dormezo")
@EntityScan({"pl.dormezo", "io.oblevik.core.license.infrastructure.persistence.jpa.entities"})
@EnableScheduling
@EnableAsync
@EnableTransactionManagement
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@EnableMethodSecurity(securedEnabled = true, prePostEnabled = false)
@EnableCaching(proxyTargetClass = true)
public class MppStudioApplication {

    public static void main(String[] args) {
        // Builds the application context from this class's annotations and starts it, passing the
        // command-line arguments on to Spring's property sources.
        SpringApplication.run(MppStudioApplication.class, args);
    }
}
