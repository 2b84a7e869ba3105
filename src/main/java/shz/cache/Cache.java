/*
 * Keyed store of method results, in which null is a storable value.
 */
package shz.cache;

/**
 * 缓存
 */
public interface Cache {
    /**
     * 缓存的值，没有时为null
     */
    Object get(String key);

    /**
     * 存入的值为null时key也存在
     */
    boolean containsKey(String key);

    void put(String key, Object value);
}
