/*
 * Works on javac statement trees inside the AST rewrite. visit rebuilds a statement recursively
 * and passes each rebuilt node through a caller-supplied transform. analysisValue parses
 * comma-separated annotation text into literal or selected expressions, and cls resolves a javac
 * Type to a loaded Class. KeyHelp.keys uses analysisValue and cls to build cache keys. All tree
 * nodes are created with the TreeMaker and Names that are passed to the constructor and held by
 * AstHelp.
 */
package shz.ast;

import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

import java.util.function.Function;

import shz.core.cl.ClassLoaderHelp;

/**
 * 方法助手
 */
public class MethodHelp extends AstHelp {

    public MethodHelp(TreeMaker treeMaker, Names names) {
        super(treeMaker, names);
    }

    /**
     * Rebuilds stat bottom-up: nested bodies are visited first into fresh buffers, then a new node
     * is built from the results and passed through trans, and whatever trans returns is appended
     * to statements. Only bodies are descended into. Conditions, loop headers, switch selectors
     * and try resources are reused as they are. Because a body that is itself a block goes back
     * through the BLOCK case, the rebuilt block is wrapped again by this.block.
     */
    public final void visit(ListBuffer<JCTree.JCStatement> statements, JCTree.JCStatement stat, Function<JCTree.JCStatement, JCTree.JCStatement> trans) {
        // 语句结构，判断类型
        switch (stat.getKind()) {
            case IF:
                // if语句
                JCTree.JCIf jcIf = (JCTree.JCIf) stat;
                // A null part stays null, so an if without an else is rebuilt without one.
                ListBuffer<JCTree.JCStatement> thenpart_stats = null;
                if (jcIf.thenpart != null) {
                    thenpart_stats = new ListBuffer<>();
                    this.visit(thenpart_stats, jcIf.thenpart, trans);
                }
                ListBuffer<JCTree.JCStatement> elsepart_stats = null;
                if (jcIf.elsepart != null) {
                    elsepart_stats = new ListBuffer<>();
                    this.visit(elsepart_stats, jcIf.elsepart, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.If(jcIf.cond, thenpart_stats == null ? null : this.block(thenpart_stats.toList()), elsepart_stats == null ? null : this.block(elsepart_stats.toList()))));
                break;
            case BLOCK:
                // 代码块
                JCTree.JCBlock jcBlock = (JCTree.JCBlock) stat;
                ListBuffer<JCTree.JCStatement> block_stats = null;
                // Each statement is visited into the shared buffer, so trans may expand or replace
                // statements within this block. The original block flags are kept.
                if (jcBlock.stats != null) {
                    block_stats = new ListBuffer<>();
                    for (JCTree.JCStatement block_stat : jcBlock.stats) {
                        this.visit(block_stats, block_stat, trans);
                    }
                }
                // 加入执行语句
                statements.append(trans.apply(this.block(jcBlock.flags, block_stats == null ? null : block_stats.toList())));
                break;
            case FOR_LOOP:
                // for循环
                JCTree.JCForLoop jcForLoop = (JCTree.JCForLoop) stat;
                ListBuffer<JCTree.JCStatement> forloop_stats = null;
                if (jcForLoop.body != null) {
                    forloop_stats = new ListBuffer<>();
                    this.visit(forloop_stats, jcForLoop.body, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.ForLoop(jcForLoop.init, jcForLoop.cond, jcForLoop.step, forloop_stats == null ? null : this.block(forloop_stats.toList()))));
                break;
            case WHILE_LOOP:
                // while循环
                JCTree.JCWhileLoop jcWhileLoop = (JCTree.JCWhileLoop) stat;
                ListBuffer<JCTree.JCStatement> whileLoop_stats = null;
                if (jcWhileLoop.body != null) {
                    whileLoop_stats = new ListBuffer<>();
                    this.visit(whileLoop_stats, jcWhileLoop.body, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.WhileLoop(jcWhileLoop.cond, whileLoop_stats == null ? null : this.block(whileLoop_stats.toList()))));
                break;
            case ENHANCED_FOR_LOOP:
                // foreach循环
                JCTree.JCEnhancedForLoop jcEnhancedForLoop = (JCTree.JCEnhancedForLoop) stat;
                ListBuffer<JCTree.JCStatement> enhancedForLoop_stats = null;
                if (jcEnhancedForLoop.body != null) {
                    enhancedForLoop_stats = new ListBuffer<>();
                    this.visit(enhancedForLoop_stats, jcEnhancedForLoop.body, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.ForeachLoop(jcEnhancedForLoop.var, jcEnhancedForLoop.expr, enhancedForLoop_stats == null ? null : this.block(enhancedForLoop_stats.toList()))));
                break;
            case DO_WHILE_LOOP:
                // do...while循环
                JCTree.JCDoWhileLoop jcDoWhileLoop = (JCTree.JCDoWhileLoop) stat;
                ListBuffer<JCTree.JCStatement> dowhileLoop_stats = null;
                if (jcDoWhileLoop.body != null) {
                    dowhileLoop_stats = new ListBuffer<>();
                    this.visit(dowhileLoop_stats, jcDoWhileLoop.body, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.DoLoop(dowhileLoop_stats == null ? null : this.block(dowhileLoop_stats.toList()), jcDoWhileLoop.cond)));
                break;
            case SWITCH:
                // switch
                JCTree.JCSwitch jcSwitch = (JCTree.JCSwitch) stat;
                ListBuffer<JCTree.JCCase> cases = null;
                if (jcSwitch.cases != null) {
                    cases = new ListBuffer<>();
                    for (JCTree.JCCase case_ : jcSwitch.cases) {
                        ListBuffer<JCTree.JCStatement> case_stats = null;
                        // Case statements are visited one by one into a fresh list rather than
                        // wrapped in a block, and the case kind, labels and body are carried over
                        // unchanged.
                        if (case_.stats != null) {
                            case_stats = new ListBuffer<>();
                            for (JCTree.JCStatement case_stat : case_.stats) {
                                this.visit(case_stats, case_stat, trans);
                            }
                        }
                        // trans also receives each rebuilt case. Its result is cast to JCCase, so
                        // when trans is given a case it must return a case or a ClassCastException
                        // follows.
                        cases.append((JCTree.JCCase) trans.apply(treeMaker.Case(case_.caseKind, case_.labels, case_stats == null ? null : case_stats.toList(), case_.body)));
                    }
                }
                statements.append(trans.apply(treeMaker.Switch(jcSwitch.selector, cases == null ? null : cases.toList())));
                break;
            case TRY:
                // try...catch
                JCTree.JCTry jcTry = (JCTree.JCTry) stat;
                ListBuffer<JCTree.JCStatement> trybody_stats = null;
                if (jcTry.body != null) {
                    trybody_stats = new ListBuffer<>();
                    this.visit(trybody_stats, jcTry.body, trans);
                }
                ListBuffer<JCTree.JCCatch> catchers = null;
                if (jcTry.catchers != null) {
                    catchers = new ListBuffer<>();
                    for (JCTree.JCCatch catch_stat : jcTry.catchers) {
                        ListBuffer<JCTree.JCStatement> trycatchers_body_stats = null;
                        if (catch_stat.body != null) {
                            trycatchers_body_stats = new ListBuffer<>();
                            this.visit(trycatchers_body_stats, catch_stat.body, trans);
                        }
                        // Catch clauses are rebuilt with the original body flags but are not
                        // passed through trans themselves; only their inner statements are.
                        catchers.append(treeMaker.Catch(catch_stat.param, trycatchers_body_stats == null ? null : this.block(catch_stat.body.flags, trycatchers_body_stats.toList())));
                    }
                }
                ListBuffer<JCTree.JCStatement> tryfinalizer_stats = null;
                if (jcTry.finalizer != null) {
                    tryfinalizer_stats = new ListBuffer<>();
                    this.visit(tryfinalizer_stats, jcTry.finalizer, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.Try(jcTry.resources, trybody_stats == null ? null : this.block(jcTry.body.flags, trybody_stats.toList()), catchers == null ? null : catchers.toList(), tryfinalizer_stats == null ? null : this.block(jcTry.finalizer.flags, tryfinalizer_stats.toList()))));
                break;
            case SYNCHRONIZED:
                // synchronized...
                JCTree.JCSynchronized jcSynchronized = (JCTree.JCSynchronized) stat;
                ListBuffer<JCTree.JCStatement> synchronized_stats = null;
                if (jcSynchronized.body != null) {
                    synchronized_stats = new ListBuffer<>();
                    this.visit(synchronized_stats, jcSynchronized.body, trans);
                }
                // 加入执行语句
                statements.append(trans.apply(treeMaker.Synchronized(jcSynchronized.lock, synchronized_stats == null ? null : this.block(jcSynchronized.body.flags, synchronized_stats.toList()))));
                break;
            default:
                // 其他语句
                statements.append(trans.apply(stat));
                break;
        }
    }

    /**
     * 解析值
     *
     * @param s       文本
     * @param trim    是否去除两边的空格
     *
     * @return JCExpression
     */
    public final ListBuffer<JCTree.JCExpression> analysisValue(String s, boolean trim) {
        ListBuffer<JCTree.JCExpression> array = new ListBuffer<>();
        // The split consumes whitespace around commas. For example, `"id", user.name` gives the
        // tokens `"id"` and `user.name`, which become the literal id and a select of user.name.
        String[] sp = s.split("\\s*,\\s*");
        for (int j = 0; j < sp.length; j++) {
            boolean start = sp[j].startsWith("\"");
            boolean end = sp[j].endsWith("\"");
            // A token that starts or ends with a quote becomes a string literal, and trim applies
            // only to these literals.
            if (start || end) {
                if (start)
                    sp[j] = sp[j].substring(1);
                // The isEmpty check covers a lone quote token: stripping the leading quote leaves
                // an empty string, and skipping the second substring avoids an index error and
                // yields an empty literal.
                if (end && !sp[j].isEmpty())
                    sp[j] = sp[j].substring(0, sp[j].length() - 1);
                array.append(trim ? treeMaker.Literal(sp[j].trim()) : treeMaker.Literal(sp[j]));
            } else {
                // An unquoted token goes to select, so an identifier or a dotted path is kept as
                // an expression rather than as text.
                array.append(select(sp[j]));
            }
        }
        return array;
    }

    /**
     * 根据Type类型获取class
     *
     * @param type 类型
     */
    public final Class<?> cls(Type type) {
        String className = type.toString();
        // Type arguments are removed before loading, so `java.util.List<java.lang.String>` is
        // loaded as `java.util.List`.
        int idx = className.indexOf('<');
        if (idx != -1) {
            className = className.substring(0, idx);
        }
        return ClassLoaderHelp.load(className);
    }
}
