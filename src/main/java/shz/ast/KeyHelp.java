/*
 * Generates cache-key expressions for a javac tree rewrite and provides the runtime method those
 * expressions call. keys scans method parameters for a given annotation type and appends one
 * expression per match. joinKey then merges the collected expressions into a single key
 * expression. Keys for non-common parameter types call generateKey at runtime, which turns the
 * argument into a string through ToMap and CacheKeyBuilder.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shz.core.AccessibleHelp;
import shz.core.Help;
import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.cache.CacheKeyBuilder;

/**
 * 辅助方法
 */
public final class KeyHelp {
    /**
     * Always throws, so the class cannot be instantiated even through reflection.
     */
    private KeyHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取缓存key集合
     *
     * @param helper      该对象
     * @param params      方法参数列表
     * @param keys        key表达式集合
     * @param annotationTypeName 注解类型名称
     * @param keysName    注解属性名称
     *
     * @return key表达式集合
     */
    public static ListBuffer<JCTree.JCExpression> keys(MethodHelp helper, List<JCTree.JCVariableDecl> params, ListBuffer<JCTree.JCExpression> keys, String annotationTypeName, String keysName) {
        // Optionally matches the prefix `keysName =` and an optional brace, then captures in group
        // 1 a comma-separated list of word, dot or underscore tokens, each optionally quoted. For
        // example, with keysName `keys` and argument text `keys = {"id", "name"}`, group 1 is
        // `"id", "name"`.
        Pattern pattern = Pattern.compile("(?:" + keysName + "\\s*=\\s*)?\\{?(\\s*\"?\\s*[\\w._]+(\\s*\"?\\s*,\\s*\"?\\s*[\\w._]+)*\\s*\"?\\s*)}?");

        // Each matching annotation on each parameter appends one expression, so the result keeps
        // parameter order and a parameter annotated twice contributes two keys.
        for (JCTree.JCVariableDecl param : params) {
            if (param.mods != null && param.mods.annotations != null) {
                for (JCTree.JCAnnotation annotation : param.mods.annotations) {
                    if (annotation.annotationType != null && annotation.annotationType.type != null && annotationTypeName.equals(annotation.annotationType.type.toString())) {
                        // 常用类型，可直接取值
                        if (AccessibleHelp.isCommon(helper.cls(param.vartype.type))) {
                            // For a parameter whose class is accepted by AccessibleHelp.isCommon,
                            // the key is the parameter turned into a string directly, and any
                            // field list on the annotation is ignored.
                            keys.append(helper.apply("String.valueOf", param.name.toString()));
                        } else {
                            // 加入参数名称
                            ListBuffer<JCTree.JCExpression> appendKeyList = new ListBuffer<>();
                            // The parameter identifier comes first and the field expressions
                            // follow, matching generateKey's signature of an Object followed by
                            // String varargs.
                            appendKeyList.append(helper.ident(param.name.toString()));
                            // 取出注解上填写的字段
                            if (annotation.args != null && annotation.args.length() > 0) {
                                // Only the source text of the first annotation argument is parsed;
                                // when the regex finds nothing, the key uses the parameter alone.
                                Matcher matcher = pattern.matcher(annotation.args.get(0).toString());
                                if (matcher.find()) {
                                    appendKeyList.appendList(helper.analysisValue(matcher.group(1), true));
                                }
                            }
                            keys.append(helper.apply("shz.ast.KeyHelp.generateKey", appendKeyList.toList()));
                        }
                    }
                }
            }
        }
        return keys;
    }

    /**
     * 根据参数生成缓存key
     *
     * @param keys       参数
     */
    public static String generateKey(Object arg, String... keys) {
        // When NullHelp.isEmpty accepts the argument, the key is the literal text "null".
        if (NullHelp.isEmpty(arg)) {
            return "null";
        }
        Map<String, ?> deep = ToMap.getDeep(arg);
        Map<String, String> map = ToMap.<String, String>get(deep.size()).build();
        deep.forEach((k, v) -> map.put(k, Help.toString(v)));
        // An empty map falls back to keying a Collection or an Object[] through CacheKeyBuilder as
        // a whole; any other argument that yields no entries keys as "null".
        if (map.isEmpty()) {
            if (arg instanceof Collection) {
                return CacheKeyBuilder.generateKey((Collection) arg);
            }
            if (arg instanceof Object[]) {
                return CacheKeyBuilder.generateKey((Object[]) arg);
            }
            return "null";
        }
        StringBuilder sb = new StringBuilder(50);
        // The requested field names select from the string-valued map when CacheKeyBuilder writes
        // the key into the builder.
        CacheKeyBuilder.generateKey(sb, map, keys);
        return sb.toString();
    }

    /**
     * 拼接key
     *
     * @param helper      该对象
     * @param keys        keys
     *
     * @return JCExpression
     */
    public static JCTree.JCExpression joinKey(MethodHelp helper, ListBuffer<JCTree.JCExpression> keys) {
        // One key is returned unchanged. Two keys become `a + ":" + b`. Three or more, such as a,
        // b and c, become `String.join(":", a, b, c)`. An empty buffer also takes the last branch
        // and yields a join call that has only the separator.
        if (keys.size() == 1) {
            return keys.first();
        }

        if (keys.size() == 2) {
            return helper.treeMaker.Binary(JCTree.Tag.PLUS, helper.treeMaker.Binary(JCTree.Tag.PLUS, keys.first(), helper.treeMaker.Literal(":")), keys.last());
        }

        ListBuffer<JCTree.JCExpression> list = new ListBuffer<>();
        list.append(helper.treeMaker.Literal(":"));
        list.appendList(keys);
        return helper.apply("String.join", list.toList());
    }
}
