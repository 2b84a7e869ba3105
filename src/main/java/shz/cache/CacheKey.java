package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记组成缓存key的参数
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface CacheKey {
    /**
     * 非常用类型参数中组成key的字段，嵌套字段用点分路径
     */
    String[] keys() default {};
}
