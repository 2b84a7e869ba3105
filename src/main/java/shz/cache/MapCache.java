/*
 * Cache on a plain HashMap; subclasses supply their own map and do any evicting, since MapCache
 * itself removes nothing. Every value passes through the RefType, so soft or weak values look
 * absent once they are collected, and synchronized methods guard the map.
 */
package shz.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 保留所有条目的缓存
 */
public class MapCache implements Cache {
    protected final Map<String, Object> map;
    private final RefType refType;

    public MapCache(int capacity, RefType refType) {
        this(new HashMap<>(capacity), refType);
    }

    protected MapCache(Map<String, Object> map, RefType refType) {
        this.map = map;
        this.refType = refType;
    }

    @Override
    public synchronized Object get(String key) {
        return refType.unwrap(map.get(key));
    }

    @Override
    public synchronized boolean containsKey(String key) {
        // A stored null counts as present, but a reference whose value was collected does not.
        return map.containsKey(key) && !refType.cleared(map.get(key));
    }

    @Override
    public synchronized void put(String key, Object value) {
        map.put(key, refType.wrap(value));
    }
}
