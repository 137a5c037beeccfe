/*
 * Builds the Ehcache-backed JSR-107 cache manager once, during class initialization, and exposes
 * it to Spring's caching annotations through a JCacheCacheManager bean. A native Ehcache manager
 * is first assembled with five named caches, each with its own heap size, expiry and value
 * serializer. Only its runtime configuration is handed to the JSR-107 provider, which creates the
 * manager actually used. Value serializers are chosen by value class in getSerializer.
 */
package pl.dormezo.hyperon.core.configuration.cache;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import javax.cache.CacheManager;
import javax.cache.Caching;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.serialization.CompactJavaSerializer;
import org.ehcache.impl.serialization.PlainJavaSerializer;
import org.ehcache.jsr107.EhcacheCachingProvider;
import org.ehcache.spi.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.SimpleKey;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching(proxyTargetClass = true)
public class OblevikCacheConfiguration {

    private static final Logger log = LoggerFactory.getLogger(OblevikCacheConfiguration.class);
    /**
     * The cast requires the default JSR-107 caching provider to be Ehcache's; with any other
     * provider, class initialization fails with a ClassCastException.
     */
    private static final EhcacheCachingProvider ehcacheProvider = (EhcacheCachingProvider) Caching.getCachingProvider();
    private static final Serializer<Object> OBJECT_COMPACT_SERIALIZER =
            new CompactJavaSerializer<>(ehcacheProvider.getDefaultClassLoader());
    private static final Serializer<Set> SET_COMPACT_SERIALIZER =
            new CompactJavaSerializer<>(ehcacheProvider.getDefaultClassLoader());

    private static final Serializer<List> LIST_COMPACT_SERIALIZER =
            new CompactJavaSerializer<>(ehcacheProvider.getDefaultClassLoader());
    private static final Serializer<Boolean> BOOLEAN_SERIALIZER =
            new PlainJavaSerializer<>(ehcacheProvider.getDefaultClassLoader());
    /**
     * Static fields initialize in declaration order, so this field must stay below the
     * serializers: cacheManagerConfiguration reads them and would otherwise see null.
     */
    private static final CacheManager cacheManager =
            ehcacheProvider.getCacheManager(ehcacheProvider.getDefaultURI(), cacheManagerConfiguration());

    /**
     * The native manager only serves to assemble the configuration: build(true) initializes it,
     * close releases it, and its runtime configuration becomes the input for the JSR-107 manager.
     * Manager-level serializers are registered by class, not by instance. The context.isCollection
     * and context.isSubpath caches use SimpleKey keys, which Spring creates for methods with
     * several arguments.
     */
    private static org.ehcache.config.Configuration cacheManagerConfiguration() {
        org.ehcache.CacheManager manager = CacheManagerBuilder.newCacheManagerBuilder()
                .withSerializer(Object.class, (Class) OBJECT_COMPACT_SERIALIZER.getClass())
                .withSerializer(Boolean.class, (Class) BOOLEAN_SERIALIZER.getClass())
                .withSerializer(Set.class, (Class) SET_COMPACT_SERIALIZER.getClass())
                .withSerializer(List.class, (Class) LIST_COMPACT_SERIALIZER.getClass())
                .withCache("defaultCache",
                        withCacheConfiguration(100, expiryPolicy(600, 0), String.class, Object.class))
                .withCache("context.paths",
                        withCacheConfiguration(100, expiryPolicy(30, 0), String.class, List.class))
                .withCache("context.isCollection",
                        withCacheConfiguration(1000, expiryPolicy(60, 20), SimpleKey.class, Boolean.class))
                .withCache("context.isSubpath",
                        withCacheConfiguration(1000, expiryPolicy(60, 20), SimpleKey.class, Boolean.class))
                .withCache("worksession.publishedInPeriod",
                        withCacheConfiguration(20, expiryPolicy(8, 0), String.class, Set.class))
                .build(true);
        manager.close();
        return manager.getRuntimeConfiguration();
    }

    /**
     * Each cache is limited to a count of heap entries, not bytes. Its value serializer is picked
     * from the value class, so a value class other than Object, Boolean, List or Set throws and
     * aborts class initialization.
     */
    @SuppressWarnings("unchecked")
    private static <T, K> CacheConfiguration<K, T> withCacheConfiguration(final long entries,
                                                                          final ExpiryPolicy<Object, Object> expiryPolicy,
                                                                          final Class<K> key,
                                                                          final Class<T> type) {
        return CacheConfigurationBuilder.newCacheConfigurationBuilder(key, type, ResourcePoolsBuilder.heap(entries))
                .withExpiry(expiryPolicy)
                .withValueSerializer((Serializer<T>) getSerializer(type))
                .build();
    }

    /**
     * Both arguments are in seconds: timeToLive is the lifetime counted from creation, and
     * timeToIdle is the new lifetime set on each read. With expiryPolicy(60, 20), an entry lives
     * 60 seconds after it is stored, and once it is read it lives 20 seconds from that read.
     */
    private static ExpiryPolicy<Object, Object> expiryPolicy(final int timeToLive, final int timeToIdle) {
        return ExpiryPolicyBuilder.expiry().create(Duration.ofSeconds(timeToLive))
                .access(Duration.ofSeconds(timeToIdle)).build();
    }

    private static <T> Serializer<?> getSerializer(final Class<T> type) {
        // The match is on the exact class name, so a value class such as ArrayList falls to the
        // default branch rather than the List case.
        String typeName = type.getName();
        final Serializer<?> serializer;

        switch (typeName) {

            case "java.lang.Object":
                serializer = OBJECT_COMPACT_SERIALIZER;
                break;
            case "java.lang.Boolean":
                serializer = BOOLEAN_SERIALIZER;
                break;
            case "java.util.List":
                serializer = LIST_COMPACT_SERIALIZER;
                break;
            case "java.util.Set":
                serializer = SET_COMPACT_SERIALIZER;
                break;
            default:
                throw new UnsupportedOperationException("Unsupported serializer type " + typeName);
        }
        return serializer;
    }

    /**
     * Spring resolves cache names such as context.paths against this wrapper around the single
     * static manager.
     */
    @Bean
    public org.springframework.cache.CacheManager cacheManager() throws URISyntaxException, IOException {
        return new JCacheCacheManager(cacheManager);
    }
}
