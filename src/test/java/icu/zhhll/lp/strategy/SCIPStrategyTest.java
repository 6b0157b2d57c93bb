package icu.zhhll.lp.strategy;

import static icu.zhhll.lp.LpSolverTest.exp;
import static icu.zhhll.lp.LpSolverTest.program;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import icu.zhhll.lp.LpExpression;
import icu.zhhll.lp.LpParam;
import icu.zhhll.lp.LpSolveException;
import icu.zhhll.lp.LpSolver;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ojalgo.optimisation.Optimisation;

class SCIPStrategyTest {
    @TempDir
    Path folder;

    private static double[] values(BigDecimal[] values) {
        return Arrays.stream(values).mapToDouble(BigDecimal::doubleValue).toArray();
    }

    @Test
    void solvesThroughScipCommandAsInProcess() {
        double[] inProcess = values(program(new OjAlgoStrategy()).solve(Optimisation.Sense.MAX));
        assertArrayEquals(inProcess, values(program(new SCIPStrategy(folder.toString())).solve(Optimisation.Sense.MAX)));
        LpSolver infeasible = program(new SCIPStrategy(folder.toString()));
        infeasible.addExpression(exp(LpExpression.Sign.GT, 13, new LpParam().setVarName("x")));
        assertThrows(LpSolveException.class, () -> infeasible.solve(Optimisation.Sense.MAX));
    }

    @Test
    void writesZeroWeightTerm() {
        LpSolver solver = program(new SCIPStrategy(folder.toString()));
        solver.addExpression(exp(LpExpression.Sign.LT, 4, new LpParam().setVarName("x"),
                new LpParam().setVarName("z").setWeight(0)));
        assertArrayEquals(new double[]{3, 3}, values(solver.solve(Optimisation.Sense.MAX)));
    }
}
