/*
 * Unchecked exception for program faults; impossible() builds one for branches that should not
 * run.
 */
package shz;

/**
 * 程序运行异常
 */
public class PRException extends RuntimeException {

    public PRException(String message) {
        super(message);
    }

    /**
     * 不可能到达的分支
     */
    public static PRException impossible() {
        return new PRException("impossible");
    }
}
