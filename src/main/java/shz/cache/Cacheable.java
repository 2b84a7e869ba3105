/*
 * Source-only annotation asking for a method's results to be cached; it is read at compile time
 * and does not reach class files.
 */
package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法结果缓存，由shz.ast.CacheAnnotationProcessor在编译时改写方法体
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface Cacheable {
    /**
     * 缓存名称，同名的方法共用一个缓存
     */
    String name();

    /**
     * MAP, the default, keeps every entry.
     */
    CacheType cacheType() default CacheType.MAP;

    /**
     * 缓存容量
     */
    int capacity() default 16;

    RefType refType() default RefType.STRONG;
}
