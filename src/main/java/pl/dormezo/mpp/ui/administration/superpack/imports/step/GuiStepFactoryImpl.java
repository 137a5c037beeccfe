/*
 * Supplies GUI-specific executors for a superpack import by overriding the step getters of
 * StepFactoryImpl. Each getter builds a new executor from the shared service provider and both
 * progress listeners. It casts the provider back to GuiServiceProvider, which the constructor
 * requires. The set-profile and create-profile executors fire reload events on the GUI event bus.
 * The set-profile executor also writes the profile code into GUI storage. The remaining executors
 * are GuiAware variants, and their getCurrentProfileCode reads that storage, so a profile chosen
 * by an earlier step is visible to later ones.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.step;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.steps.AbstractSuperpackStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.StepFactoryImpl;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;

public class GuiStepFactoryImpl extends StepFactoryImpl {

    /**
     * Requiring GuiServiceProvider here, rather than the base provider type, is what makes the
     * casts in every getter below hold; packNodes is only handed on to the base factory.
     */
    public GuiStepFactoryImpl(GuiServiceProvider serviceProvider, ProgressListener progressListener,
                              IntegerProgressListener detailProgressListener, PackNodes packNodes) {
        super(serviceProvider, progressListener, detailProgressListener, packNodes);
    }

    protected AbstractSuperpackStepExecutor<?> getSetProfileStep() {
        // Besides firing its event, this executor stores the chosen profile code in GUI storage,
        // where the GuiAware executors built below read it.
        return new SetProfileWithEventStepExecutor((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCreateProfileStep() {
        // A fresh executor is built on each call, so no step state is shared between calls.
        return new CreateProfileWithEventStepExecutor((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadDomainStep() {
        return new LoadDomainStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadFunctionsStep() {
        return new LoadFunctionsStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getLoadParametersStep() {
        return new LoadParameterStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCreateVersionStep() {
        return new CreateVersionStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getCreateRegionStep() {
        return new CreateRegionStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getSetVersionStep() {
        return new SetVersionStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getScheduleVersionStep() {
        return new ScheduleVersionStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    /**
     * The sandbox step is served by the context-loading executor.
     */
    protected AbstractSuperpackStepExecutor<?> getLoadSandboxStep() {
        return new LoadContextStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    /**
     * Like its neighbours, this executor takes its profile code from GUI storage rather than from
     * a fixed value.
     */
    protected AbstractSuperpackStepExecutor<?> getDeleteParametersStep() {
        return new DeleteParametersStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    /**
     * The three multiload getters mirror the single-load ones for parameters, functions and
     * domain, each with its GuiAware variant.
     */
    protected AbstractSuperpackStepExecutor<?> getMultiloadParamsStep(){
        return new MultiloadParamsStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadFunctionsStep(){
        return new MultiloadFunctionsStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadDomainStep(){
        return new MultiloadDomainStepExecutorGuiAware((GuiServiceProvider) serviceProvider, progressListener, detailProgressListener);
    }
}
