/*
 * Turns a step name from a superpack import into a newly built step executor. getStep picks a
 * protected builder by exact, case-sensitive string match, and each builder constructs a fresh
 * executor from the same four collaborators given to the constructor. Most builders pass the
 * profile code that packNodes reports at the moment of the call, so a step built after the current
 * profile changes receives the new code. The two error-handling steps instead receive packNodes
 * itself. Subclasses can override any builder to supply a different executor for a name without
 * touching the dispatch.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;

/**
 * Holds no per-step state, so one instance can be asked for any number of steps, and repeated
 * requests for the same name never share an executor.
 */
public class StepFactoryImpl implements StepFactory {
    /**
     * Handed unchanged to every executor this factory builds.
     */
    protected ServiceProvider serviceProvider;
    protected ProgressListener progressListener;
    /**
     * Receives integer-based progress from the executors, separate from the overall
     * progressListener.
     */
    protected IntegerProgressListener detailProgressListener;
    /**
     * Consulted each time a step is built rather than once at construction, which keeps profile
     * codes current between calls.
     */
    protected PackNodes packNodes;

    /**
     * Stores the references as given without checking them, so a null argument only shows up when
     * a built executor or a builder uses it.
     */
    public StepFactoryImpl(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener, PackNodes packNodes) {
        this.serviceProvider = serviceProvider;
        this.progressListener = progressListener;
        this.detailProgressListener = detailProgressListener;
        this.packNodes = packNodes;
    }

    @Override
    public AbstractSuperpackStepExecutor<?> getStep(String stepName) {
        switch (stepName) {
            case "createProfile":
                return getCreateProfileStep();
            case "loadDomain":
                return getLoadDomainStep();
            case "loadParams":
                return getLoadParametersStep();
            case "loadFunctions":
                return getLoadFunctionsStep();
            case "checkNoActiveSession":
                return getCheckNoActiveSessionStep();
            case "commitSession":
                return getCommitSessionStep();
            case "rollBackSession":
                return getRollbackSessionStep();
            case "createRegion":
                return getCreateRegionStep();
            case "createVersion":
                return getCreateVersionStep();
            // This label must be a compile-time String constant, and its value must differ from
            // every other label here or the switch will not compile.
            case SetVersionStepExecutor.STEP_NAME:
                return getSetVersionStep();
            case "resetVersions":
                return getResetVersionStep();
            case "scheduleVersion":
                return getScheduleVersionStep();
            case "setProfile":
                return getSetProfileStep();
            // The name "loadSandbox" is served by LoadContextStepExecutor; the name and class
            // differ, so search for both when tracing this step.
            case "loadSandbox":
                return getLoadSandboxStep();
            case "setOnSystemErrorOnPack":
                return getSetOnSystemErrorOnPackStep();
            case "setOnBusinessErrorOnPack":
                return getSetOnBusinessErrorOnPackStep();
            case "deleteFunctions":
                return getDeleteFunctionsStep();
            case "deleteParams":
                return getDeleteParametersStep();
            // The three multi-load names below map to their own executor classes, distinct from
            // the single "loadParams", "loadFunctions" and "loadDomain" steps above.
            case "multiLoadParams":
                return getMultiloadParamsStep();
            case "multiLoadFunctions":
                return getMultiloadFunctionsStep();
            case "multiLoadDomain":
                return getMultiloadDomainStep();
            case "loadRolesAndRights":
                return getLoadRolesAndRightsStep();
            case "loadRegions":
                return getLoadRegionsStep();
            case "loadUsers":
                return getLoadUsersStep();
            case "loadTags":
                return getLoadTagsStep();
            // Names are matched exactly, so a differently cased name such as "LoadDomain" falls
            // through to this branch.
            default:
                // Fails fast with the offending name in the message instead of returning null, so
                // callers never need a null check on the result.
                throw new UnsupportedOperationException(stepName + " not implemented");
        }
    }

    /**
     * Each builder below reads the profile code at call time and wraps it with the shared
     * collaborators; overriding one changes only the executor for its name.
     */
    protected AbstractSuperpackStepExecutor<?> getCreateProfileStep() {
        return new CreateProfileStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getLoadDomainStep() {
        return new LoadDomainStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getLoadParametersStep() {
        return new LoadParametersStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getLoadFunctionsStep() {
        return new LoadFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getCheckNoActiveSessionStep() {
        return new CheckNoActiveSessionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getCommitSessionStep() {
        return new CommitSessionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getRollbackSessionStep() {
        return new RollBackSessionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getCreateRegionStep() {
        return new CreateRegionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getCreateVersionStep() {
        return new CreateVersionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getSetVersionStep() {
        return new SetVersionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getResetVersionStep() {
        return new ResetVersionsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getScheduleVersionStep() {
        return new ScheduleVersionStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getSetProfileStep() {
        return new SetProfileStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    /**
     * Backs the "loadSandbox" name in getStep.
     */
    protected AbstractSuperpackStepExecutor<?> getLoadSandboxStep() {
        return new LoadContextStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    /**
     * Unlike most builders, this one passes the whole packNodes object rather than only the
     * current profile code.
     */
    protected AbstractSuperpackStepExecutor<?> getSetOnSystemErrorOnPackStep() {
        return new SetOnSystemErrorOnPackStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes);
    }

    /**
     * Takes packNodes whole, matching the system-error step above.
     */
    protected AbstractSuperpackStepExecutor<?> getSetOnBusinessErrorOnPackStep() {
        return new SetOnBusinessErrorOnPackStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes);
    }

    protected AbstractSuperpackStepExecutor<?> getDeleteFunctionsStep() {
        return new DeleteFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getDeleteParametersStep() {
        return new DeleteParametersStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    /**
     * Backs "multiLoadParams"; the builder name uses a lower-case l in "load" while the step name
     * uses an upper-case L.
     */
    protected AbstractSuperpackStepExecutor<?> getMultiloadParamsStep() {
        return new MultiloadParamsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadFunctionsStep() {
        return new MultiloadFunctionsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getMultiloadDomainStep() {
        return new MultiloadDomainStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getLoadRolesAndRightsStep() {
        return new LoadRolesAndRightsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getLoadRegionsStep() {
        return new LoadRegionsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    protected AbstractSuperpackStepExecutor<?> getLoadUsersStep() {
        return new LoadUsersStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }

    /**
     * Last builder; a new step needs both a builder here and a matching case label in getStep,
     * otherwise its name reaches the default branch.
     */
    protected AbstractSuperpackStepExecutor<?> getLoadTagsStep() {
        return new LoadTagsStepExecutor(serviceProvider, progressListener, detailProgressListener, packNodes.getCurrentProfileCode());
    }
}
