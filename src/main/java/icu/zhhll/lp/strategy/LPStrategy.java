/*
 * Contract for a solving back end: pre-check an LpSolver, then return its variable values.
 */
package icu.zhhll.lp.strategy;

import icu.zhhll.lp.LpSolver;

import java.math.BigDecimal;

public interface LPStrategy {
    BigDecimal[] solve(LpSolver lpSolver);

    boolean preValidation(LpSolver lpSolver);
}
