/*
 * Builds javac syntax-tree nodes from plain strings, using a TreeMaker and Names table that the
 * caller supplies. Dotted text such as "a.b.c" becomes nested Select nodes over an Ident through
 * select. The other builders (calls, object creation, variable declarations, assignments and
 * blocks) reuse select and ident to name their types and targets.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

/**
 * 语法树构建助手
 */
public class AstHelp {
    protected final TreeMaker treeMaker;
    protected final Names names;

    public AstHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    /**
     * 标识符，如 name
     */
    public final JCTree.JCIdent ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    /**
     * 点分路径，如 a.b.c
     */
    public final JCTree.JCExpression select(String path) {
        // split takes a regex, so the dot is escaped; "a.b.c" gives Ident(a), then Select(a, b),
        // then Select(a.b, c).
        String[] parts = path.split("\\.");
        JCTree.JCExpression expr = ident(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            expr = treeMaker.Select(expr, names.fromString(parts[i]));
        }
        return expr;
    }

    /**
     * 方法调用，如 a.b(args)
     */
    public final JCTree.JCMethodInvocation apply(String method, List<JCTree.JCExpression> args) {
        // The empty list is the explicit type-argument list, so the call is built without <T>
        // arguments.
        return treeMaker.Apply(List.nil(), select(method), args);
    }

    /**
     * 以变量名作为参数的方法调用，如 a.b(x, y)
     */
    public final JCTree.JCMethodInvocation apply(String method, String... argumentNames) {
        ListBuffer<JCTree.JCExpression> args = new ListBuffer<>();
        for (String argumentName : argumentNames) {
            // Each name becomes a bare identifier, so it must resolve in the scope where the call
            // is placed.
            args.append(ident(argumentName));
        }
        return apply(method, args.toList());
    }

    /**
     * new className(args)
     */
    public final JCTree.JCNewClass newClass(String className, List<JCTree.JCExpression> args) {
        // No enclosing instance, no type arguments and no class body, so this is a plain new
        // rather than an anonymous subclass.
        return treeMaker.NewClass(null, List.nil(), select(className), args, null);
    }

    /**
     * 变量定义，如 type name = init
     */
    public final JCTree.JCVariableDecl varDef(long flags, String name, String type, JCTree.JCExpression init) {
        return varDef(flags, name, select(type), init);
    }

    public final JCTree.JCVariableDecl varDef(long flags, String name, JCTree.JCExpression type, JCTree.JCExpression init) {
        // flags is a bit set of javac modifier flags; init may be null for a declaration without
        // an initializer.
        return treeMaker.VarDef(treeMaker.Modifiers(flags), names.fromString(name), type, init);
    }

    /**
     * variable = method(args)
     */
    public final JCTree.JCAssign assign(String variable, String method, List<JCTree.JCExpression> args) {
        return treeMaker.Assign(ident(variable), apply(method, args));
    }

    public final JCTree.JCBlock block(List<JCTree.JCStatement> stats) {
        // A zero flag gives an ordinary block; passing Flags.STATIC instead would make a static
        // initializer.
        return block(0, stats);
    }

    public final JCTree.JCBlock block(long flags, List<JCTree.JCStatement> stats) {
        return treeMaker.Block(flags, stats);
    }
}
