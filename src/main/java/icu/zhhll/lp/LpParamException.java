/*
 * Unchecked exception that LpParam and LpSolver throw for malformed variables, parameters and
 * expressions, such as setting both a variable name and an index.
 */
package icu.zhhll.lp;

public class LpParamException extends RuntimeException {

    public LpParamException() {
    }

    public LpParamException(String message) {
        super(message);
    }

    public LpParamException(String message, Throwable cause) {
        super(message, cause);
    }

    public LpParamException(Throwable cause) {
        super(cause);
    }

    protected LpParamException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
