/*
 * Fits a straight line to eight points where (4, 14) sits off the y = 2x + 1 trend that the other
 * points follow, then prints the fit, its expression, the deviating rows and a refit without them.
 * It then builds one small integer program twice and solves it with the in-process strategy and
 * then the SCIP strategy, printing each result.
 */
package icu.zhhll;

import icu.zhhll.linear.Linears;
import icu.zhhll.lp.LpExpression;
import icu.zhhll.lp.LpParam;
import icu.zhhll.lp.LpSolver;
import icu.zhhll.lp.strategy.LPStrategy;
import icu.zhhll.lp.strategy.OjAlgoStrategy;
import icu.zhhll.lp.strategy.SCIPStrategy;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.ojalgo.optimisation.Optimisation;

/**
 * 示例：拟合一条带偏离点的直线，再用两种策略求解同一个整数规划。
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Linears linears = new Linears(new double[][]{{1, 3}, {2, 5}, {3, 7}, {4, 14}, {5, 11}, {6, 13}, {7, 15}, {8, 17}});
        System.out.println("linearFit: " + linears.linearFit());
        System.out.println("linerExp: " + linears.linerExp());
        System.out.println("deviatePoint: " + Arrays.deepToString(linears.deviatePoint(0.3)));
        System.out.println("offDeviatePoint: " + linears.offDeviatePoint(0.3));

        // Created before the loop because the second strategy is handed this folder.
        Files.createDirectories(Paths.get("target"));
        for (LPStrategy strategy : new LPStrategy[]{new OjAlgoStrategy(), new SCIPStrategy("target")}) {
            LpSolver solver = new LpSolver("example", strategy);
            // After the type come the upper and then the lower bound, so x and y both range over
            // 0..10; z gets no objective weight.
            solver.addValidVariable("x", 1, LpSolver.VarType.INT, 10, 0);
            solver.addValidVariable("y", 2, LpSolver.VarType.INT, 10, 0);
            solver.addInValidVariable("z", LpSolver.VarType.BIN);
            solver.addExpression("base", new LpExpression(Arrays.asList(new LpParam().setVarName("x"),
                    new LpParam().setVarName("y").setWeight(3)), LpExpression.Sign.LT, 12), true);
            // Index 0 refers to x, the first variable added.
            solver.addExpression(new LpExpression(Arrays.asList(new LpParam().setVarIndex(0),
                    new LpParam().setVarName("z").setWeight(-4)), LpExpression.Sign.LT, 5));
            // Maximising x + 2y under x + 3y <= 12 and x - 4z <= 5 gives x = 9, y = 1 with
            // objective 11; the printed array holds only x and y, not z.
            BigDecimal[] values = solver.solve(Optimisation.Sense.MAX);
            System.out.println(strategy.getClass().getSimpleName() + ": " + Arrays.toString(values));
        }
    }
}
