package pl.dormezo.mpp.mp.facade;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionCohesionVerificationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.facade.task.CloneRegionVersionTask;
import pl.dormezo.mpp.mp.service.ImportParameterEntriesExecutor;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;

/**
 * Facade for publishing work sessions and for assigning, cloning and detaching region versions.
 * Methods that take a ProcessProgressListener report progress through it.
 */
public interface MppFacade {

    /**
     * Przywraca elementy sesji w ich bieżące, aktualne stany
     *
     * @param elements - gałęzie sesji
     */
    void revertSessionElements(List<WorkSessionElement> elements, String currentProfileCode);

    /**
     * These overloads differ only in what they take: a profile code, a ChangedElementController, a
     * session message, and a progress listener.
     */
    void publishWorkSession(int sessionId);

    void publishWorkSession(int sessionId, String sessionMsg);

    void publishWorkSession(String profileCode, int sessionId, ChangedElementController changedElementController);

    void publishWorkSession(String profileCode, int sessionId, String sessionMsg, ChangedElementController changedElementController, ProcessProgressListener progressListener);

    /**
     * Przypisuje wskazane parametry do zbiorów danych czyli tworzy powiązania pomiędzy parametrami a zbiorami danych wskazanymi przez regionVersions.
     *
     * @param parameterIds   id parametrów
     * @param regionVersions zbiory danych
     * @param progressListener informacja o postępie procesu
     * @param currentProfileCode kod bieżącego profilu
     */
    @Deprecated
    void assignRegionVersionsToParameters(List<Integer> parameterIds, List<RegionVersionDto> regionVersions, ProcessProgressListener progressListener, String currentProfileCode);

    /**
     * Variant of the deprecated assignRegionVersionsToParameters whose name says aliases are
     * considered. It takes the same arguments.
     */
    void assignRegionVersionsToParametersConsideringAliases(List<Integer> parameterIds, List<RegionVersionDto> regionVersions, ProcessProgressListener progressListener, String currentProfileCode);

    void assignRegionVersionsToFunctions(List<Integer> functionIds, List<RegionVersionDto> regionVersions, ProcessProgressListener progressListener, String currentProfileCode);

    /**
     * Klonuje strukturę danych zbioru danych.
     *
     * @param regionVersionDto zbiór danych dla którego tworzona jest kopia
     */
    CloneRegionVersionTask cloneRegionVersion(RegionVersionDto regionVersionDto, ProcessProgressListener progressListener, String currentProfileCode);

    void detachRegionFromParameter(int parameterId, ParameterDto parameterDto, ProcessProgressListener progressListener, ImportParameterEntriesExecutor importParameterEntriesExecutor, String currentProfileCode);

    void detachRegionFromParameter(int parameterId, ProcessProgressListener progressListener, String currentProfileCode);

    /**
     * Returns an int, unlike the single-parameter overloads, which return nothing.
     */
    int detachRegionFromParameters(List<Integer> parameterIds, ProcessProgressListener progressListener, String currentProfileCode);

    int detachRegionFromFunctions(List<Integer> functionIds, ProcessProgressListener progressListener);

    WorkSessionCohesionVerificationResult verifyWorkSessionCohesion(int sessionId);

    void detachRegionFromParametersConsideringAliases(List<Integer> parameterIds, ProcessProgressListener progressListener, String currentProfileCode);
}
