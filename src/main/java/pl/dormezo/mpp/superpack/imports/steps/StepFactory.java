package pl.dormezo.mpp.superpack.imports.steps;

/**
 * Gives the executor of a superpack step by its node name.
 */
public interface StepFactory {

    AbstractSuperpackStepExecutor<?> getStep(String stepName);
}
