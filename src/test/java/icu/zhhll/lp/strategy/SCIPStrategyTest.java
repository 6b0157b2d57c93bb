/*
 * Runs the shared test programs through the SCIP strategy, which gets a fresh temporary folder per
 * test, and checks its answers against the in-process strategy and against known optima, covering
 * infeasibility, zero coefficients and variable bounds.
 */
package icu.zhhll.lp.strategy;

import static icu.zhhll.lp.LpSolverTest.exp;
import static icu.zhhll.lp.LpSolverTest.free;
import static icu.zhhll.lp.LpSolverTest.program;
import static icu.zhhll.lp.LpSolverTest.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import icu.zhhll.lp.LpExpression;
import icu.zhhll.lp.LpParam;
import icu.zhhll.lp.LpSolveException;
import icu.zhhll.lp.LpSolver;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ojalgo.optimisation.Optimisation;

class SCIPStrategyTest {
    @TempDir
    Path folder;

    @Test
    void solvesThroughScipCommandAsInProcess() {
        double[] inProcess = values(program(new OjAlgoStrategy()).solve(Optimisation.Sense.MAX));
        // Both strategies must agree on x = 9, y = 1 for the same program.
        assertArrayEquals(inProcess, values(program(new SCIPStrategy(folder.toString())).solve(Optimisation.Sense.MAX)));
        LpSolver infeasible = program(new SCIPStrategy(folder.toString()));
        infeasible.addExpression(exp(LpExpression.Sign.GT, 13, new LpParam().setVarName("x")));
        // Unlike the in-process strategy, which returns null for an infeasible ordinary
        // constraint, this strategy throws.
        assertThrows(LpSolveException.class, () -> infeasible.solve(Optimisation.Sense.MAX));
    }

    @Test
    void writesZeroWeightTerm() {
        LpSolver solver = program(new SCIPStrategy(folder.toString()));
        // x + 0z <= 4 keeps a zero-weight term; with x capped at 4 the best is x = 3, y = 3 with
        // objective 9, ahead of x = 4, y = 2 with 8.
        solver.addExpression(exp(LpExpression.Sign.LT, 4, new LpParam().setVarName("x"),
                new LpParam().setVarName("z").setWeight(0)));
        assertArrayEquals(new double[]{3, 3}, values(solver.solve(Optimisation.Sense.MAX)));
    }

    @Test
    void writesVariableBounds() {
        assertArrayEquals(new double[]{-5, -2}, values(free(new SCIPStrategy(folder.toString())).solve(Optimisation.Sense.MIN)));
        // x is limited only through constraints while y has bounds -2..7, so both kinds of limit
        // must reach the solver for these values.
        assertArrayEquals(new double[]{3e9, 7}, values(free(new SCIPStrategy(folder.toString())).solve(Optimisation.Sense.MAX)));
    }
}
