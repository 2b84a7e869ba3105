/*
 * Tests how cache keys are built from method parameters. Bean parameters are keyed by their field
 * contents, or only by the fields that @CacheKey names. KeyHelp.generateKey is checked directly on
 * nulls, empty arrays, lists, arrays, nested beans and dates. A separate processor compiles a
 * source string in memory and replaces each @Cacheable body with a return of the key that
 * KeyHelp.keys and joinKey build. Calling the compiled methods then reads the generated key text
 * back.
 */
package shz.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.net.URI;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.JavaCompiler;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import shz.cache.CacheKey;
import shz.cache.Cacheable;

class KeyHelpTest {
    static int runs;

    /**
     * The parent field has the same type, so flattening descends into nested beans and produces
     * dotted names such as parent.name.
     */
    static class Bean {
        String name;
        int age;
        Bean parent;

        Bean(String name, int age, Bean parent) {
            this.name = name;
            this.age = age;
            this.parent = parent;
        }
    }

    @Cacheable(name = "key.bean")
    static String bean(Bean bean) {
        runs++;
        return bean.name;
    }

    @Cacheable(name = "key.name")
    static String name(@CacheKey(keys = {"name"}) Bean bean) {
        runs++;
        return bean.name;
    }

    @Test
    void beanParameterIsKeyedByItsContent() {
        runs = 0;
        bean(new Bean("a", 1, null));
        bean(new Bean("a", 1, null));
        bean(new Bean("a", 2, null));
        // Equal content means one key: the second call is a hit, and only the age-2 bean adds
        // another run, giving 2.
        assertEquals(2, runs);
        name(new Bean("a", 1, null));
        name(new Bean("a", 2, null));
        // Only name forms this key, so the age-2 bean hits the age-1 entry; runs goes from 2 to 3.
        assertEquals(3, runs);
    }

    @Test
    void generateKeyRules() {
        assertEquals("null", KeyHelp.generateKey(null));
        // An empty array is expected to give the same "null" text as a null argument.
        assertEquals("null", KeyHelp.generateKey(new int[0]));
        assertEquals("[1,a]", KeyHelp.generateKey(java.util.List.of(1, "a")));
        assertEquals("[1,a]", KeyHelp.generateKey(new Object[]{1, "a"}));
        Bean bean = new Bean("a", 1, new Bean("p", 2, null));
        // Nested fields are flattened under dotted names and sorted, and the null parent.parent
        // stays as a plain value.
        assertEquals("age=1,name=a,parent.age=2,parent.name=p,parent.parent=null", KeyHelp.generateKey(bean));
        // Named keys keep the order they are given in, not sorted order.
        assertEquals("parent.name=p,age=1", KeyHelp.generateKey(bean, "parent.name", "age"));
        // Two dates that differ by one day must give different keys.
        assertNotEquals(KeyHelp.generateKey(java.time.LocalDate.of(2000, 1, 1)), KeyHelp.generateKey(java.time.LocalDate.of(2000, 1, 2)));
    }

    /** A processor of its own: each @Cacheable method returns the key that KeyHelp builds from its @CacheKey parameters. */
    static class KeyProcessor extends BaseAnnotationProcessor {
        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
            for (Element element : roundEnv.getElementsAnnotatedWith(Cacheable.class)) {
                // getTree returns the method's javac tree, whose body can be replaced before code
                // is generated.
                JCTree.JCMethodDecl method = (JCTree.JCMethodDecl) javacTrees.getTree(element);
                // Arguments: the helper, the parameter trees, an empty buffer to fill, and the
                // annotation's class name and member name given as text.
                ListBuffer<JCTree.JCExpression> keys = KeyHelp.keys(methodHelp, method.params, new ListBuffer<>(), CacheKey.class.getName(), "keys");
                // The body becomes a single return of the joined key, so each compiled method
                // returns its key instead of null.
                method.body = methodHelp.block(List.of(treeMaker.Return(KeyHelp.joinKey(methodHelp, keys))));
            }
            // Returning false leaves @Cacheable unclaimed, so other processors can still see it.
            return false;
        }

        @Override
        public Set<String> getSupportedAnnotationTypes() {
            return Set.of(Cacheable.class.getName());
        }
    }

    @Test
    void keysAndJoinKeyBuildTheKey() throws Exception {
        // The Bean field defaults, name "n" and age 3, fix the expected key text below.
        String source = "import shz.cache.*;\n"
                + "public class Gen {\n"
                + "  public static class Bean { String name = \"n\"; int age = 3; }\n"
                + "  @Cacheable(name = \"g\") public static String one(@CacheKey(keys = \"name\") Bean b) { return null; }\n"
                + "  @Cacheable(name = \"g\") public static String two(@CacheKey long id, String skip, @CacheKey(keys = {\"age\", \"name\"}) Bean b) { return null; }\n"
                + "  @Cacheable(name = \"g\") public static String three(@CacheKey int a, @CacheKey String b, @CacheKey Integer c) { return null; }\n"
                + "}\n";
        Path out = Files.createTempDirectory("gen");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The test's own classpath lets the source resolve the shz.cache annotations; class files
        // go to the temp directory.
        JavaCompiler.CompilationTask task = compiler.getTask(null, null, null,
                java.util.List.of("-cp", System.getProperty("java.class.path"), "-d", out.toString()), null,
                java.util.List.of(new SimpleJavaFileObject(URI.create("string:///Gen.java"), SimpleJavaFileObject.Kind.SOURCE) {
                    @Override
                    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                        return source;
                    }
                }));
        // Setting processors explicitly replaces discovery, so only KeyProcessor runs on this
        // source.
        task.setProcessors(java.util.List.of(new KeyProcessor()));
        // call returns true only if compilation succeeded.
        assertTrue(task.call());
        // The test's loader is the parent, so Gen sees the same shz classes; try-with-resources
        // closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[]{out.toUri().toURL()}, getClass().getClassLoader())) {
            Class<?> gen = loader.loadClass("Gen");
            // The nested class loads by its binary name, Gen$Bean, through its implicit public
            // no-argument constructor.
            Object bean = loader.loadClass("Gen$Bean").getConstructor().newInstance();
            // Only the listed field forms the key: "name=n".
            assertEquals("name=n", gen.getMethod("one", bean.getClass()).invoke(null, bean));
            // Parts are joined with ":": the long id 5, then the bean's age and name in the listed
            // order; skip has no @CacheKey and is left out.
            assertEquals("5:age=3,name=n", gen.getMethod("two", long.class, String.class, bean.getClass()).invoke(null, 5L, "x", bean));
            // Common-type parameters contribute their plain text, so 1, "b" and 2 become "1:b:2".
            assertEquals("1:b:2", gen.getMethod("three", int.class, String.class, Integer.class).invoke(null, 1, "b", 2));
        }
    }
}
