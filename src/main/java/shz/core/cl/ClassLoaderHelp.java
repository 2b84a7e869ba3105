/*
 * Loads classes by name without initializing them, and maps primitive and void names, which
 * Class.forName does not accept, to their class objects.
 */
package shz.core.cl;

import java.util.Map;

/**
 * 类加载辅助
 */
public final class ClassLoaderHelp {
    private ClassLoaderHelp() {
        throw new IllegalStateException();
    }

    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
            "boolean", boolean.class, "byte", byte.class, "char", char.class, "short", short.class,
            "int", int.class, "long", long.class, "float", float.class, "double", double.class, "void", void.class
    );

    /**
     * 按名称加载类，基本类型名给出其class，无法加载时返回null
     */
    public static Class<?> load(String className) {
        Class<?> primitive = PRIMITIVES.get(className);
        if (primitive != null) {
            return primitive;
        }
        try {
            // initialize=false skips static initializers; loading uses this class's own loader.
            return Class.forName(className, false, ClassLoaderHelp.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // Missing or unlinkable classes return null instead of throwing.
            return null;
        }
    }
}
