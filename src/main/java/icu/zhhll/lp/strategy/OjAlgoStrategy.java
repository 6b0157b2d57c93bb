/*
 * Solves the LpSolver's model in process by building a SCIP-backed OR-Tools solver through
 * SolverORTools, then checks the result with the ojAlgo model's own validation. solve returns the
 * first validCount values rounded to whole numbers, or null when no result comes back or
 * validation rejects it. preValidation runs the same build-and-check on the base model instead,
 * and passes an empty base model without solving.
 */
package icu.zhhll.lp.strategy;

import icu.zhhll.lp.LpSolver;

import java.math.BigDecimal;

import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.solver.ortools.SolverORTools;
import org.ojalgo.type.context.NumberContext;

public class OjAlgoStrategy implements LPStrategy {
    @Override
    public BigDecimal[] solve(LpSolver lpSolver) {
        ExpressionsBasedModel model = lpSolver.getModel();
        int validCount = lpSolver.getValidCount();
        final SolverORTools tools = SolverORTools.INTEGRATION.build(model);
        Optimisation.Result result = tools.solve(null);
        if (result != null) {
            boolean validate = model.validate(result);
            if (validate) {
                // Scale 0 rounds every value to a whole number, e.g. 2.9999999 becomes 3.
                Optimisation.Result solution = result.getSolution(NumberContext.ofScale(0));
                // 获取所有的变量
                BigDecimal[] sols = new BigDecimal[validCount];
                // result 中变量的顺序应该和 indexName中的保持一致
                for (int i = 0; i < validCount; i++) {
                    sols[i] = solution.get(i);
                }
                return sols;
            }
        }
        return null;
    }

    @Override
    public boolean preValidation(LpSolver lpSolver) {
        ExpressionsBasedModel model = lpSolver.getBaseModel();
        // With no expressions there is nothing to check, so the pre-check passes.
        if (model.getExpressions().size() == 0) {
            return true;
        }
        final SolverORTools tools = SolverORTools.INTEGRATION.build(model);
        Optimisation.Result result = tools.solve(null);
        if (result != null) {
            boolean validate = model.validate(result);
            if (validate) {
                return true;
            }
        }
        return false;
    }

}
