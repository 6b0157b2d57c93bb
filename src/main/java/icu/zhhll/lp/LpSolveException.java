/*
 * Unchecked exception that LpSolver.solve throws when called before any constraint or any variable
 * has been added.
 */
package icu.zhhll.lp;

public class LpSolveException extends RuntimeException {
    public LpSolveException() {
    }

    public LpSolveException(String message) {
        super(message);
    }

    public LpSolveException(String message, Throwable cause) {
        super(message, cause);
    }

    public LpSolveException(Throwable cause) {
        super(cause);
    }

    protected LpSolveException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
