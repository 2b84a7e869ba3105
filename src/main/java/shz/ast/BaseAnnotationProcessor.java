/*
 * Base for annotation processors that rewrite javac syntax trees. init pulls javac's shared
 * Context out of the processing environment and fills the messager, the tree lookup, the tree
 * factory and a MethodHelp built on that factory. Subclasses can use these fields only after init
 * has run.
 */
package shz.ast;

import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.SourceVersion;

/**
 * 注解处理器基类
 */
public abstract class BaseAnnotationProcessor extends AbstractProcessor {
    protected Messager messager;
    protected JavacTrees javacTrees;
    protected TreeMaker treeMaker;
    protected MethodHelp methodHelp;

    /**
     * 从javac的Context中取出语法树工具
     */
    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        // The cast holds only inside javac; any other processing environment throws
        // ClassCastException here.
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        messager = processingEnv.getMessager();
        javacTrees = JavacTrees.instance(context);
        treeMaker = TreeMaker.instance(context);
        methodHelp = new MethodHelp(treeMaker, Names.instance(context));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Claims the newest source level, so the compiler does not warn about an older supported
        // version.
        return SourceVersion.latestSupported();
    }
}
