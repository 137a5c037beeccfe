/*
 * Spring configuration that creates one ActiveLicenseCache and wraps the find-active, save and
 * delete repositories in caching proxies that share it. Each proxy bean receives a repository of
 * its own port type as its delegate and is registered under an explicit name.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.ports.outbound.DeleteLicensesByIdRepository;
import io.oblevik.core.license.domain.ports.outbound.FindActiveLicenseRepository;
import io.oblevik.core.license.domain.ports.outbound.SaveLicenseRepository;

import org.springframework.context.annotation.Bean;

public class LicenseCacheConfiguration {

    /**
     * All three proxies get this single instance, so saves, deletes and reads see the same cached
     * license.
     */
    @Bean
    ActiveLicenseCache activeLicenseCache() {
        return new ActiveLicenseCache();
    }

    @Bean(name = "findActiveLicenseCachingRepositoryProxy")
    FindActiveLicenseRepository deleteLicensesByIdRepository(
            ActiveLicenseCache activeLicenseCache,
            FindActiveLicenseRepository findActiveLicenseRepository
    ) {
        return new FindActiveLicenseCachingRepositoryProxy(
                activeLicenseCache,
                findActiveLicenseRepository
        );
    }

    @Bean(name = "saveLicenseCachingRepositoryProxy")
    SaveLicenseRepository deleteLicensesByIdRepository(
            ActiveLicenseCache activeLicenseCache,
            SaveLicenseRepository saveLicenseRepository
    ) {
        return new SaveLicenseCachingRepositoryProxy(
                activeLicenseCache,
                saveLicenseRepository
        );
    }

    @Bean(name = "deleteLicensesByIdCachingRepositoryProxy")
    DeleteLicensesByIdRepository deleteLicensesByIdRepository(
            ActiveLicenseCache activeLicenseCache,
            DeleteLicensesByIdRepository deleteLicensesByIdRepository
    ) {
        return new DeleteLicensesByIdCachingRepositoryProxy(
                activeLicenseCache,
                deleteLicensesByIdRepository
        );
    }
}
