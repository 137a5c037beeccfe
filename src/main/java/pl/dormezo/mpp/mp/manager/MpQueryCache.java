package pl.dormezo.mpp.mp.manager;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import pl.dormezo.mpp.mp.manager.query.QueryKey;
import pl.dormezo.mpp.mp.manager.query.StringList;

/**
 * Short-lived cache of distinct level values; entries expire a minute after they are stored, so
 * later changes to the matrix show up soon.
 */
@Component
public class MpQueryCache {

    private final Cache<QueryKey, StringList> cache = CacheBuilder.newBuilder()
            .maximumSize(1000).expireAfterWrite(1, TimeUnit.MINUTES).build();

    public StringList get(QueryKey key) {
        return cache.getIfPresent(key);
    }

    public void put(QueryKey key, StringList values) {
        cache.put(key, values);
    }
}
