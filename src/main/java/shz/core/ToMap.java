/*
 * Builds plain maps and flattens objects into maps from names to values. getDeep picks the shape
 * by type. For ordinary objects, putFields walks each class up the hierarchy, reads every
 * non-static field by reflection and recurses into nested objects under a dotted prefix.
 */
package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Map构建及对象转Map
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(int size) {
        map = new HashMap<>(size);
    }

    public static <K, V> ToMap<K, V> get(int size) {
        return new ToMap<>(size);
    }

    public Map<K, V> build() {
        // Returns the builder's own map each time, not a copy.
        return map;
    }

    /**
     * 对象展开为字段名到值：Map为其条目，集合或数组为空Map，常用类型为唯一条目"value"，
     * 其他对象为其非静态字段(含父类)，嵌套对象的字段名为"field.sub"
     */
    public static Map<String, ?> getDeep(Object obj) {
        Map<String, Object> map = new HashMap<>();
        // obj must be non-null, because the branches below call obj.getClass().
        if (obj instanceof Map) {
            ((Map<?, ?>) obj).forEach((k, v) -> map.put(String.valueOf(k), v));
        } else if (AccessibleHelp.isCommon(obj.getClass())) {
            map.put("value", obj);
        } else if (!(obj instanceof Collection) && !obj.getClass().isArray()) {
            putFields(map, "", obj);
        }
        return map;
    }

    private static void putFields(Map<String, Object> map, String prefix, Object obj) {
        // Subclass fields are read first, so a superclass field with the same name overwrites the
        // subclass value.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields of classes that the JDK keeps closed to reflection are left out.
                if (Modifier.isStatic(field.getModifiers()) || !field.trySetAccessible()) {
                    continue;
                }
                Object value;
                try {
                    value = field.get(obj);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                String name = prefix + field.getName();
                // A nested object of the program's own classes is flattened; any other value is kept.
                if (value == null || AccessibleHelp.isCommon(value.getClass()) || value instanceof Map
                        || value instanceof Collection || value.getClass().isArray() || value.getClass().getModule().isNamed()) {
                    map.put(name, value);
                } else {
                    // Example: a bean whose parent is another bean yields parent.name, parent.age
                    // and parent.parent.
                    putFields(map, name + ".", value);
                }
            }
        }
    }
}
