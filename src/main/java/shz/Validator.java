/*
 * Static helpers: a non-blank text check, and an identity method that returns its argument
 * unchanged.
 */
package shz;

/**
 * 校验工具
 */
public final class Validator {
    private Validator() {
        // Throws, so even a reflective call cannot create an instance.
        throw new IllegalStateException();
    }

    /**
     * 不为null且不全是空白字符
     */
    public static boolean nonBlank(CharSequence cs) {
        return cs != null && !cs.toString().isBlank();
    }

    /**
     * 原样返回value，使生成的赋值对任何返回表达式(包括lambda)都能推断出类型
     */
    public static <T> T off(T value) {
        return value;
    }
}
