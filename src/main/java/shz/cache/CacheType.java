/*
 * Selects the policy: keep every entry, evict least recent, or evict least frequent.
 */
package shz.cache;

/**
 * 缓存类型
 */
public enum CacheType {
    MAP, LRU, LFU
}
