/*
 * Plugs Google OR-Tools into ojAlgo as an Optimisation.Solver. Integration.build copies an
 * ExpressionsBasedModel's variables, linear constraints and linear objective into a fresh OR-Tools
 * MPSolver that uses the SCIP backend. solve then runs that solver and translates its status and
 * values back into an Optimisation.Result. The MPVariable array is kept in the model's variable
 * order, so result value i belongs to model variable i. The native libraries are loaded once in a
 * static block, before any solver is created.
 */
package org.ojalgo.optimisation.solver.ortools;

import com.google.ortools.Loader;
import com.google.ortools.linearsolver.MPConstraint;
import com.google.ortools.linearsolver.MPObjective;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPVariable;

import java.util.List;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.ojalgo.structure.Structure1D;

@SuppressWarnings("unused")
public final class SolverORTools implements Optimisation.Solver {


    /**
     * Shared entry point: callers use INTEGRATION.build(model) and then call solve on the result.
     */
    public static final Integration INTEGRATION = new Integration();

    /**
     * No-op configurator, applied before any user configurator found in the model options.
     */
    static final Configurator DEFAULT = (solver, options) -> {
    };

    @FunctionalInterface
    public interface Configurator {

        void configure(MPSolver solver, Optimisation.Options options);

    }

    static {
        // Must run before any MPSolver is created, because the OR-Tools classes call into the
        // native library.
        Loader.loadNativeLibraries();
    }


    /**
     * The model is not consulted here; every instance gets the SCIP backend.
     */
    static MPSolver newSolver(final ExpressionsBasedModel model) {

        return MPSolver.createSolver("SCIP");

    }


    /**
     * Statuses not listed map to FAILED.
     */
    static Optimisation.State translate(final MPSolver.ResultStatus status) {
        switch (status) {
            case NOT_SOLVED:
                return Optimisation.State.UNEXPLORED;
            case UNBOUNDED:
                return Optimisation.State.UNBOUNDED;
            case INFEASIBLE:
                return Optimisation.State.INFEASIBLE;
            case FEASIBLE:
                return Optimisation.State.FEASIBLE;
            case OPTIMAL:
                return Optimisation.State.OPTIMAL;
            default:
                return Optimisation.State.FAILED;
        }
    }

    private final MPSolver mySolver;
    private final MPVariable[] myVariables;

    /**
     * Instances come from Integration.build, which supplies variables indexed the same way as the
     * model's.
     */
    SolverORTools(final MPSolver solver, final MPVariable[] variables) {
        super();
        myVariables = variables;
        mySolver = solver;
    }

    @Override
    public void dispose() {
        if (mySolver != null) {
            // Frees the native solver; the instance cannot solve afterwards.
            mySolver.delete();
        }
    }


    /**
     * The kickStarter argument is not read, so each call solves from scratch.
     */
    @Override
    public Optimisation.Result solve(final Optimisation.Result kickStarter) {

        try {

            final Optimisation.State retState = SolverORTools.translate(mySolver.solve());
            // The objective value is read whatever the status, while the solution values stay 0.0
            // unless the state is feasible.
            final double retValue = mySolver.objective().value();
            final double[] retSolution = new double[myVariables.length];

            if (retState.isFeasible()) {
                /*
                 * It's only meaningful to ask for the solution-values if there exists a feasible
                 * solution.
                 */
                for (int i = 0; i < retSolution.length; i++) {
                    retSolution[i] = myVariables[i].solutionValue();
                }
            }

            return Optimisation.Result.of(retValue, retState, retSolution);

        } catch (Exception e) {
            // Any failure is printed and reported as null, which OjAlgoStrategy checks before
            // using the result.
            e.printStackTrace();
            return null;
        }
    }
    public static final class Integration extends ExpressionsBasedModel.Integration<SolverORTools> {

        Integration() {
            super();
        }

        @Override
        public SolverORTools build(final ExpressionsBasedModel model) {

            final boolean mip = model.isAnyVariableInteger();

            final MPSolver solver = SolverORTools.newSolver(model);

            final List<Variable> mVars = model.getVariables();
            final int nbVars = mVars.size();

            final double posInf = MPSolver.infinity();
            final double negInf = -posInf;

            final MPVariable[] sVars = new MPVariable[nbVars];
            // Variables are created in model order, so sVars[i] matches model index i, which the
            // constraint and objective keys below rely on.
            for (int i = 0; i < nbVars; i++) {
                Variable mVar = mVars.get(i);

                // A missing variable limit becomes solver infinity, so the variable is free on that
                // side.
                double lb = mVar.getLowerLimit() == null ? negInf : mVar.getLowerLimit().doubleValue();
                double ub = mVar.getUpperLimit() == null ? posInf : mVar.getUpperLimit().doubleValue();
                // A variable is made integer only when it is integer itself, which already implies
                // mip.
                boolean integer = mip && mVar.isInteger();

                final String name = mVar.getName();
                sVars[i] = solver.makeVar(lb, ub, integer, name);
            }

            // Only linear coefficients are copied, which is why isCapable rejects quadratic
            // models.
            model.constraints().forEach(mConstr -> {

                // Missing constraint limits become solver infinity.
                double lb = mConstr.getLowerLimit() == null ? negInf : mConstr.getLowerLimit().doubleValue();
                double ub = mConstr.getUpperLimit() == null ? posInf : mConstr.getUpperLimit().doubleValue();

                final String name = mConstr.getName();
                final MPConstraint sConstr = solver.makeConstraint(lb, ub, name);

                for (final Structure1D.IntIndex key : mConstr.getLinearKeySet()) {
                    // key.index is a model variable index and is looked up in the sVars array
                    // built above.
                    sConstr.setCoefficient(sVars[key.index], mConstr.get(key).doubleValue());
                }

            });

            final Expression mObj = model.objective();
            final MPObjective sObj = solver.objective();
            // true asks OR-Tools to maximize; any sense other than MAX minimizes.
            sObj.setOptimizationDirection(model.getOptimisationSense() == Optimisation.Sense.MAX);
            for (final Structure1D.IntIndex key : mObj.getLinearKeySet()) {

                sObj.setCoefficient(sVars[key.index], mObj.get(key).doubleValue());
            }

            SolverORTools.DEFAULT.configure(solver, model.options);
            // A Configurator registered in the model options runs after the default one and can
            // change the solver before it is returned.
            model.options.getConfigurator(Configurator.class).ifPresent(c -> c.configure(solver, model.options));

            return new SolverORTools(solver, sVars);
        }

        @Override
        public boolean isCapable(final ExpressionsBasedModel model) {
            return !model.isAnyExpressionQuadratic();
        }

        @Override
        protected boolean isSolutionMapped() {
            // false: solver and model variables share the same order, so no index translation is
            // needed.
            return false;
        }

    }

}
