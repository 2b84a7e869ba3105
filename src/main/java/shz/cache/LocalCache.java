/*
 * Static registry that maps each cache name to its Cache; ConcurrentHashMap allows lookups from
 * several threads.
 */
package shz.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存，按名称
 */
public final class LocalCache {
    private LocalCache() {
        throw new IllegalStateException();
    }

    public static final Map<String, Cache> CACHE = new ConcurrentHashMap<>();
}
