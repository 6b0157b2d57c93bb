/*
 * Holds one linear constraint: weighted variable terms, a comparison sign, and a whole-number
 * right-hand side that getVal widens to double.
 */
package icu.zhhll.lp;

import java.util.List;

/**
 * 线性规划表达式
 */
public class LpExpression {
    private final List<LpParam> params;
    private final Sign sign;
    private final long val;

    public LpExpression(List<LpParam> params, Sign sign, long val) {
        this.params = params;
        this.sign = sign;
        this.val = val;
    }

    public List<LpParam> getParams() {
        return params;
    }

    public Sign getSign() {
        return sign;
    }

    public double getVal() {
        return val;
    }


    /**
     * LpSolver reads GT as a lower bound and LT as an upper bound, both inclusive.
     */
    public enum Sign {
        /**
         * 大于号
         */
        GT,
        /**
         * 小于号
         */
        LT,
        /**
         * 等于号
         */
        EQ
    }
}
