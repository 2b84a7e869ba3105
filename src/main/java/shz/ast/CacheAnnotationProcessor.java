/*
 * Rewrites, at compile time, the body of each method marked with Cacheable so that it consults a
 * named local cache before running its own statements. process finds each annotated element's
 * javac tree, and a TreeTranslator gives a new body to the one method whose node is that tree.
 * localCache builds that body: fetch or create the cache by name, build a string key from the
 * parameters with cacheKey, return early on a hit, then run the original statements with each
 * return changed to store its value first. cacheKey is public and static and receives the
 * key-annotation type name from its caller; isCommon picks which parameter types become text
 * through String.valueOf.
 */
package shz.ast;

import com.sun.source.tree.Tree;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCAnnotation;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCMethodDecl;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCPrimitiveTypeTree;
import com.sun.tools.javac.tree.JCTree.JCReturn;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import shz.PRException;
import shz.Validator;
import shz.cache.Cacheable;

/**
 * 缓存注解处理器
 */
public final class CacheAnnotationProcessor extends BaseAnnotationProcessor {

    /**
     * 处理annotations类型注解
     *
     * @return true代表该注解到此为止，后续Processor不必再处理，一般都return false
     * @see com.sun.source.tree
     * @see com.sun.tools.javac.tree
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        if (roundEnv.processingOver()) {
            // In the final round no new elements arrive, so only a note is printed and nothing is
            // rewritten.
            messager.printMessage(Diagnostic.Kind.NOTE, "processingOver");
        } else {
            // 处理注解
            for (Element element : roundEnv.getElementsAnnotatedWith(Cacheable.class)) {
                // The annotation instance gives name, capacity, refType and cacheType as plain
                // values at compile time, and they are copied into the generated code as literals.
                Cacheable cacheable = element.getAnnotation(Cacheable.class);
                // 获得element对应的node
                JCTree tree = javacTrees.getTree(element);
                // visitMethodDef runs for each method declaration reached in this element's tree.
                // Only the annotated method itself is rewritten; methods of a class declared in its
                // body are only traversed.
                tree.accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(JCMethodDecl jcMethodDecl) {
                        // If the annotated element is not a method, no method node equals its
                        // tree, so every method is only traversed and nothing is rewritten.
                        if (jcMethodDecl != tree) {
                            super.visitMethodDef(jcMethodDecl);
                            return;
                        }
                        // Generated nodes take the method's source position, so diagnostics about
                        // the injected code point at the annotated method.
                        treeMaker.pos = jcMethodDecl.pos;
                        ListBuffer<JCStatement> statements = new ListBuffer<>();
                        switch (cacheable.cacheType()) {
                            case MAP:
                            case LRU:
                            case LFU:
                                localCache(cacheable, jcMethodDecl, statements);
                                break;
                        }
                        // 重新设置方法体
                        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
                        // Calling super after replacing the body makes the translator walk the new
                        // block rather than the old one.
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
            }
        }
        return false;
    }

    /**
     * 缓存处理
     */
    private void localCache(Cacheable cacheable, JCMethodDecl jcMethodDecl, ListBuffer<JCStatement> statements) {
        // Cache localCache$_ = LocalCache.CACHE.computeIfAbsent(name, k$_ -> new MapCache(capacity, RefType.valueOf(refType)));
        statements.append(methodHelp.varDef(Flags.PARAMETER, "localCache$_", "shz.cache.Cache",
                methodHelp.apply("shz.cache.LocalCache.CACHE.computeIfAbsent", List.of(
                        treeMaker.Literal(cacheable.name()),
                        treeMaker.Lambda(
                                List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "k$_", "String", null)),
                                methodHelp.block(List.of(
                                        treeMaker.Return(
                                                methodHelp.newClass(cacheType(cacheable),
                                                        List.of(
                                                                treeMaker.Literal(TypeTag.INT, cacheable.capacity()),
                                                                methodHelp.apply("shz.cache.RefType.valueOf", List.of(
                                                                        treeMaker.Literal(cacheable.refType().name())
                                                                ))
                                                        )
                                                )
                                        )
                                ))
                        )
                ))
        ));
        // String localCacheKey$_ = String.join(":", ...);
        statements.append(methodHelp.varDef(Flags.PARAMETER, "localCacheKey$_",
                "String", cacheKey(null, "shz.cache.CacheKey", jcMethodDecl.params, treeMaker, methodHelp)));
        // A primitive result is held in its wrapper type, so a cache miss reads null without unboxing.
        JCExpression resultType = jcMethodDecl.restype;
        // void is also written as a primitive type tree, but its kind is not primitive, so it
        // stays as written; a reference type gives NONE and is used unchanged.
        TypeKind kind = resultType instanceof JCPrimitiveTypeTree ? ((JCPrimitiveTypeTree) resultType).getPrimitiveTypeKind() : TypeKind.NONE;
        if (kind.isPrimitive()) {
            Types types = processingEnv.getTypeUtils();
            // For example int becomes java.lang.Integer, so the cast of the cache lookup and the
            // nonNull test work on a reference that may be null.
            resultType = methodHelp.select(types.boxedClass(types.getPrimitiveType(kind)).getQualifiedName().toString());
        }
        // V result$_ = (V) localCache$_.get(localCacheKey$_);
        statements.append(methodHelp.varDef(Flags.PARAMETER, "result$_", resultType,
                treeMaker.TypeCast(resultType, methodHelp.apply("localCache$_.get", "localCacheKey$_"))));
        // if (Objects.nonNull(result$_)) return result$_;
        statements.append(treeMaker.If(
                methodHelp.apply("java.util.Objects.nonNull", "result$_"),
                treeMaker.Return(
                        methodHelp.ident("result$_")
                ),
                null
        ));
        // if (localCache$_.containsKey(localCacheKey$_)) return result$_; (null here)
        statements.append(treeMaker.If(
                methodHelp.apply("localCache$_.containsKey", "localCacheKey$_"),
                treeMaker.Return(methodHelp.ident("result$_")),
                null
        ));
        // 原方法体中的每个return语句改为先写入缓存再返回
        methodHelp.visit(statements, jcMethodDecl.body, stat -> {
            // Only statements that methodHelp.visit hands to this function are mapped; anything
            // other than a return goes through unchanged.
            if (stat.getKind() == Tree.Kind.RETURN) {
                JCReturn jcReturn = (JCReturn) stat;
                // One return becomes three statements in a block, so the value is computed once,
                // stored under the key, and then returned; without the put, each call would miss
                // the cache.
                return methodHelp.block(List.of(
                        // result$_ = Validator.off(expr);
                        treeMaker.Exec(methodHelp.assign("result$_",
                                "shz.Validator.off", List.of(jcReturn.expr))),
                        // localCache$_.put(localCacheKey$_, result$_);
                        treeMaker.Exec(methodHelp.apply("localCache$_.put", "localCacheKey$_", "result$_")),
                        // return result$_;
                        treeMaker.Return(methodHelp.ident("result$_"))
                ));
            }
            return stat;
        });
    }

    /**
     * Maps the annotation's cache type to the fully qualified class that the generated lambda
     * instantiates. localCache is only reached for MAP, LRU and LFU, so the default is not hit
     * from that path.
     */
    private String cacheType(Cacheable cacheable) {
        switch (cacheable.cacheType()) {
            case MAP:
                return "shz.cache.MapCache";
            case LRU:
                return "shz.cache.LruCache";
            case LFU:
                return "shz.cache.LfuCache";
            default:
                throw PRException.impossible();
        }
    }

    /**
     * 生成cacheKey
     */
    public static JCMethodInvocation cacheKey(
            String key, String annotationTypeName, List<JCVariableDecl> params, TreeMaker treeMaker, MethodHelp methodHelp
    ) {
        // The list is the argument list of the generated String.join call: its first element is
        // the ":" delimiter and the rest are the key parts.
        ListBuffer<JCExpression> list = new ListBuffer<>();
        list.append(treeMaker.Literal(":"));
        // A non-blank key is the first part, so key "user" and a single parameter id = 5 give
        // "user:5"; localCache passes null, so its keys start with the first parameter.
        if (Validator.nonBlank(key)) {
            list.append(treeMaker.Literal(key));
        }
        boolean keyAnnotated = false;
        // Group 1 captures the comma-separated paths with their optional quotes. For keys = {"a",
        // "b.c"} it yields "a", "b.c" including the quotes, which analysisValue then turns into
        // expressions.
        Pattern pattern = Pattern.compile(
                "keys\\s*=\\s*\\{?(\\s*\"?\\s*[\\w\\._]+(\\s*\"?\\s*,\\s*\"?\\s*[\\w\\._]+)*\\s*\"?\\s*)\\}?"
        );
        // When any parameter carries the key annotation, only annotated parameters contribute, in
        // declaration order.
        for (JCVariableDecl param : params) {
            if (param.mods != null && param.mods.annotations != null) {
                for (JCAnnotation a : param.mods.annotations) {
                    if (a.annotationType != null && a.annotationType.type != null) {
                        // The attributed type's text is compared, so the caller passes a fully
                        // qualified name such as shz.cache.CacheKey; annotations without an
                        // attributed type are skipped by the check above.
                        if (annotationTypeName.equals(a.annotationType.type.toString())) {
                            keyAnnotated = true;
                            // 支持的符合类型直接append，不支持的使用生成key的格式
                            if (isCommon(param.vartype.toString())) {
                                // list.append(String.valueOf(param))
                                list.append(methodHelp.apply("String.valueOf", param.name.toString()));
                            } else {
                                ListBuffer<JCExpression> appendKeyList = new ListBuffer<>();
                                // The parameter value comes first, then any parsed key paths.
                                appendKeyList.append(methodHelp.ident(param.name.toString()));
                                // keys = {"a", "b.c", "d"}
                                if (a.args != null && a.args.length() > 0) {
                                    // Only the first argument of the annotation is searched for
                                    // the keys pattern; if it does not match, generateKey gets the
                                    // parameter alone.
                                    Matcher matcher = pattern.matcher(a.args.get(0).toString());
                                    if (matcher.find()) {
                                        appendKeyList.appendList(methodHelp.analysisValue(matcher.group(1), true));
                                    }
                                }
                                // list.append(KeyHelp.generateKey(obj, keys));
                                list.append(methodHelp.apply("shz.ast.KeyHelp.generateKey", appendKeyList.toList()));
                            }
                        }
                    }
                }
            }
        }
        // With no annotated parameter, every parameter is used. For foo(int id, User u) the key
        // expression is String.join(":", String.valueOf(id), KeyHelp.generateKey(u)).
        if (!keyAnnotated) {
            for (JCVariableDecl param : params) {
                // 支持的符合类型直接append，不支持的使用生成key的格式
                if (isCommon(param.vartype.toString())) {
                    list.append(methodHelp.apply("String.valueOf", param.name.toString()));
                } else {
                    // list.append(KeyHelp.generateKey(param));
                    list.append(methodHelp.apply("shz.ast.KeyHelp.generateKey",
                            List.of(methodHelp.ident(param.name.toString()))));
                }
            }
        }
        // A method with no parameters and no key joins nothing and gets the empty string, so all
        // its calls share one cache entry.
        return methodHelp.apply("String.join", list.toList());
    }

    /**
     * Matching uses the type exactly as written in the source. A qualified spelling such as
     * "java.lang.Integer" does not match, so it goes through KeyHelp.generateKey.
     */
    private static boolean isCommon(String typeName) {
        // Each listed type is turned into text with String.valueOf; any other type goes through
        // KeyHelp.generateKey.
        switch (typeName) {
            case "Boolean":
            case "boolean":
            case "Byte":
            case "byte":
            case "Character":
            case "char":
            case "Short":
            case "short":
            case "Integer":
            case "int":
            case "Long":
            case "long":
            case "Double":
            case "double":
            case "Float":
            case "float":
            case "String":
            case "Number":
            case "BigInteger":
            case "BigDecimal":
            case "TemporalAccessor":
            case "TemporalAdjuster":
            case "LocalDateTime":
            case "Instant":
            case "ZonedDateTime":
            case "Date":
            case "Enum":
                return true;
            default:
                return false;
        }
    }

    /**
     * The canonical name of Cacheable makes the compiler call this processor only in rounds that
     * contain that annotation.
     */
    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // 要处理的注解类型
        return Collections.singleton(Cacheable.class.getCanonicalName());
    }
}
