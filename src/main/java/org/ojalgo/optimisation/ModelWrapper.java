/*
 * Lets code outside this package set a model's optimisation sense through this same-package
 * helper.
 */
package org.ojalgo.optimisation;

public class ModelWrapper {
    public static void setOptimisationSense(ExpressionsBasedModel model, Optimisation.Sense optimisationSense) {
        model.setOptimisationSense(optimisationSense);
    }
}
