/*
 * Decides whether a class is a simple value type or an object whose fields should be expanded.
 */
package shz.core;

import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAdjuster;
import java.util.Date;

/**
 * 类型辅助
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * 常用类型：基本类型及其包装类、String、Number、时间类型、Date和枚举
     */
    public static boolean isCommon(Class<?> cls) {
        // The subtype checks cover every Number, every java.time type and subclasses of Date, and
        // they also match enums with constant bodies; a null class is not common.
        return cls != null && (cls.isPrimitive() || cls == Boolean.class || cls == Character.class || cls == String.class
                || Number.class.isAssignableFrom(cls) || TemporalAccessor.class.isAssignableFrom(cls)
                || TemporalAdjuster.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls)
                || Enum.class.isAssignableFrom(cls));
    }
}
