/*
 * Exercises the solver facade with the in-process ojAlgo strategy. program and free build two
 * small models that these tests and the SCIP strategy tests reuse. The tests inspect the built
 * model and its base part, the input checks, the constraint log, solved values and infeasible
 * cases, and finally call ojAlgo with OR-Tools directly. Values come back as BigDecimal and are
 * compared as doubles within 1e-9.
 */
package icu.zhhll.lp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import icu.zhhll.lp.strategy.LPStrategy;
import icu.zhhll.lp.strategy.OjAlgoStrategy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.ojalgo.optimisation.solver.ortools.SolverORTools;

public class LpSolverTest {
    /**
     * Used as the second variable's name to check that a long name reaches both the model and the
     * constraint log.
     */
    public static final String LONG_NAME = "averyverylongvariablename";

    /**
     * value is a long so that right-hand sides past the int range, such as 3e9 in free, can be
     * passed.
     */
    public static LpExpression exp(LpExpression.Sign sign, long value, LpParam... params) {
        return new LpExpression(Arrays.asList(params), sign, value);
    }

    /** max x + 2y, x + 3y <= 12 (base), x - 4z <= 5 (x by index), x and y integers in 0..10, z binary: x = 9, y = 1. */
    public static LpSolver program(LPStrategy strategy) {
        LpSolver solver = new LpSolver("test", strategy);
        solver.addValidVariable("x", 1, LpSolver.VarType.INT, 10, 0);
        solver.addValidVariable(LONG_NAME, 2, LpSolver.VarType.INT, 10, 0);
        solver.addInValidVariable("z", LpSolver.VarType.BIN);
        solver.addExpression("base", exp(LpExpression.Sign.LT, 12, new LpParam().setVarName("x"),
                new LpParam().setVarName(LONG_NAME).setWeight(3)), true);
        // Index 0 is x; with z = 1 this row allows x up to 9, and y = 1 then meets x + 3y = 12
        // exactly for objective 11, while y = 2 caps x at 6 for only 10.
        solver.addExpression(exp(LpExpression.Sign.LT, 5, new LpParam().setVarIndex(0),
                new LpParam().setVarName("z").setWeight(-4)));
        return solver;
    }

    /** min or max x + y, x with no bounds but -5 <= x <= 3e9 through constraints, y in -2..7. */
    public static LpSolver free(LPStrategy strategy) {
        LpSolver solver = new LpSolver("free", strategy);
        // Only a weight is given, so x gets no type or bounds here; its range comes from the two
        // constraints below.
        solver.addValidVariable("x", 1);
        solver.addValidVariable("y", 1, LpSolver.VarType.INT, 7, -2);
        solver.addExpression(exp(LpExpression.Sign.GT, -5, new LpParam().setVarName("x")));
        // The solved values -5 and 3e9 show that GT and LT include the bound itself.
        solver.addExpression(exp(LpExpression.Sign.LT, 3_000_000_000L, new LpParam().setVarName("x")));
        return solver;
    }

    public static double[] values(BigDecimal[] values) {
        return Arrays.stream(values).mapToDouble(BigDecimal::doubleValue).toArray();
    }

    private static void assertValues(BigDecimal[] values, double... expected) {
        assertArrayEquals(expected, values(values), 1e-9);
    }

    @Test
    void buildsModelWithBaseConstraints() {
        LpSolver solver = program(new OjAlgoStrategy());
        ExpressionsBasedModel model = solver.getModel();
        // The three variables include the invalid z; the two expressions are base0 and exp1, and
        // only the first also lands in the base model.
        assertEquals(3, model.getVariables().size());
        assertEquals(2, model.getExpressions().size());
        assertEquals(1, solver.getBaseModel().getExpressions().size());
        // Variable 2 is z with weight -4, while x, referenced by index, takes the default weight
        // 1.
        assertEquals(-4, model.getExpression("exp1").get(model.getVariable(2)).doubleValue());
        assertEquals(1, model.getExpression("exp1").get(model.getVariable(0)).doubleValue());
    }

    @Test
    void rejectsBadInput() {
        // A parameter names its variable either by name or by index, and setting the second one
        // fails whichever order is used.
        assertThrows(LpParamException.class, () -> new LpParam().setVarName("x").setVarIndex(0));
        assertThrows(LpParamException.class, () -> new LpParam().setVarIndex(0).setVarName("x"));
        LpSolver solver = new LpSolver("bad", new OjAlgoStrategy());
        // Solving with no variables fails, and it still fails below when the only variable is an
        // invalid one.
        assertThrows(LpSolveException.class, () -> solver.solve(Optimisation.Sense.MAX));
        // Once an invalid variable exists, any later valid variable is refused, so valid variables
        // must all come first.
        solver.addInValidVariable("z", LpSolver.VarType.BIN);
        assertEquals("有效参数应该在无效参数之前设置",
                assertThrows(LpParamException.class, () -> solver.addValidVariable("x", 1)).getMessage());
        // An expression needs at least one parameter, and each parameter must name or index a
        // variable.
        assertThrows(LpParamException.class, () -> solver.addExpression(exp(LpExpression.Sign.LT, 1)));
        assertThrows(LpParamException.class, () -> solver.addExpression(exp(LpExpression.Sign.LT, 1, new LpParam())));
        assertThrows(LpSolveException.class, () -> solver.solve(Optimisation.Sense.MAX));
    }

    @Test
    void printsConstraintsToLpLogger() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lp logger writes to standard error, so the stream is swapped for a buffer and
        // restored in finally to keep later tests printing normally.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            program(new OjAlgoStrategy()).printExp();
        } finally {
            System.setErr(err);
        }
        String log = out.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("INFO lp - base0: 1.0 x + 3.0 " + LONG_NAME + " <= 12.0"), log);
        // Expression names are the prefix followed by the running expression count, and LT prints
        // as <=.
        assertTrue(log.contains("INFO lp - exp1: 1.0 x-4.0 z <= 5.0"), log);
    }

    @Test
    void solvesInProcess() {
        assertValues(program(new OjAlgoStrategy()).solve(Optimisation.Sense.MAX), 9, 1);
        // Minimising the same program drives x and y to their lower bounds of 0.
        assertValues(program(new OjAlgoStrategy()).solve(Optimisation.Sense.MIN), 0, 0);
        assertValues(free(new OjAlgoStrategy()).solve(Optimisation.Sense.MIN), -5, -2);
        // 3e9 lies past the int range, checking that such a right-hand side comes back intact.
        assertValues(free(new OjAlgoStrategy()).solve(Optimisation.Sense.MAX), 3e9, 7);
    }

    @Test
    void conflictsAndMissingSolutions() {
        LpSolver base = program(new OjAlgoStrategy());
        // A base constraint x >= 13 contradicts the bound x <= 10, so solving raises the
        // base-conflict message instead of returning values.
        base.addExpression("base", exp(LpExpression.Sign.GT, 13, new LpParam().setVarName("x")), true);
        assertEquals("基础规则冲突，请检查",
                assertThrows(RuntimeException.class, () -> base.solve(Optimisation.Sense.MAX)).getMessage());
        LpSolver none = program(new OjAlgoStrategy());
        none.addExpression(exp(LpExpression.Sign.GT, 13, new LpParam().setVarName("x")));
        // When only an ordinary constraint makes the model infeasible, this strategy returns null
        // rather than throwing.
        assertNull(none.solve(Optimisation.Sense.MAX));
    }

    @Test
    void ojAlgoModelSolvesThroughORTools() {
        // Integrations are registered on the model class for every model, so the finally block
        // removes it to leave other tests unaffected.
        ExpressionsBasedModel.addIntegration(SolverORTools.INTEGRATION);
        try {
            ExpressionsBasedModel model = new ExpressionsBasedModel();
            boolean[] configured = {false};
            // The configurator runs only if OR-Tools handles the model, which the flag then
            // proves.
            model.options.setConfigurator((SolverORTools.Configurator) (solver, options) -> configured[0] = true);
            Variable x = Variable.makeInteger("x").lower(0).upper(10).weight(1);
            Variable y = Variable.makeInteger("y").lower(0).upper(10).weight(2);
            model.addVariables(new Variable[]{x, y});
            // Without the x - 4z row, x is capped only by its bound of 10, yet x = 9, y = 1 still
            // wins with 11 over x = 10, y = 0 with 10.
            model.addExpression("c").set(x, 1).set(y, 3).upper(12);
            Optimisation.Result result = model.maximise();
            assertTrue(configured[0]);
            assertEquals(Optimisation.State.OPTIMAL, result.getState());
            assertEquals(11, result.getValue(), 1e-9);
            assertEquals(List.of(9.0, 1.0), List.of(result.doubleValue(0), result.doubleValue(1)));
        } finally {
            ExpressionsBasedModel.removeIntegration(SolverORTools.INTEGRATION);
        }
    }
}
