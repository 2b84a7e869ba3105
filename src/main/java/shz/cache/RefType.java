/*
 * How a cache holds values: directly, or through soft or weak references that the garbage
 * collector may clear. wrap, unwrap and cleared must use the same constant that stored the value.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * 缓存持有值的引用类型
 */
public enum RefType {
    STRONG, SOFT, WEAK;

    /**
     * 缓存中保存的形式，null原样保存
     */
    Object wrap(Object value) {
        if (value == null || this == STRONG) {
            return value;
        }
        return this == SOFT ? new SoftReference<>(value) : new WeakReference<>(value);
    }

    Object unwrap(Object held) {
        return held == null || this == STRONG ? held : ((Reference<?>) held).get();
    }

    /**
     * 值已被回收
     */
    boolean cleared(Object held) {
        // A stored null is a real null result, not a cleared reference.
        return held != null && unwrap(held) == null;
    }
}
