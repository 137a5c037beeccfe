/*
 * Imports snapshot parameters through the parameter import facade and turns a missing region or
 * region version into an ERROR result. The class also lets callers build a ParameterDto from a
 * snapshot model and region info, reach the injected import helper, and check whether an external
 * data source code is known. Apart from the import call, each method is a direct delegation to one
 * collaborator.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.parameter;

import pl.dormezo.mpp.snapshot.model.ParameterModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.external.ExternalDataSourceProvider;
import pl.dormezo.mpp.exception.region.RegionNotFoundException;
import pl.dormezo.mpp.exception.region.RegionVersionNotFoundException;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportResult;
import pl.dormezo.mpp.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.model.ParameterModelFactory;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

@Service
public class SnapshotImportParamServiceImpl implements SnapshotImportParamService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportParamServiceImpl.class);

    /**
     * Carries out the actual import. This class only adds handling for region lookup failures
     * around it.
     */
    private final ParameterImportFacade importFacade;
    private final ParameterModelFactory factory;
    private final ImportHelper helper;
    /**
     * Used only to answer doesExternalSourceExist.
     */
    private final ExternalDataSourceProvider coreExternalDataSourceProvider;

    @Autowired
    public SnapshotImportParamServiceImpl(ParameterImportFacade importFacade
        , RegionService regionService
        , TagService tagService
        , ImportHelper importHelper
        , ImportTagUtils importTagUtils
        , ExternalDataSourceProvider coreExternalDataSourceProvider) {

        this.importFacade = importFacade;
        // The model factory is built here from the injected services rather than injected itself.
        this.factory = new ParameterModelFactory(regionService, tagService, importTagUtils);
        // Kept only so that getImportHelper can hand the same instance back.
        this.helper = importHelper;
        this.coreExternalDataSourceProvider = coreExternalDataSourceProvider;
    }

    @Override
    public ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration,
                                                 String currentProfileCode) {
        // Only a missing region or region version becomes an ERROR result here. Any other
        // exception from the facade propagates to the caller.
        try {
            return importFacade.importParameter(importConfiguration, currentProfileCode);
        } catch (RegionNotFoundException | RegionVersionNotFoundException e) {
            // The exception's own message serves both as the log text and as the result's message.
            log.error(e.getMessage(), e);
            // This result uses a code-only identifier and no path, so unlike
            // ParameterImportResultsCreator's region errors it carries no region info.
            return new ParameterImportResult(GeneralImportStatus.ERROR,
                createIdentifier(importConfiguration.getParameter().getCode()),
                e.getMessage());
        }
    }

    /**
     * Builds the identifier from the parameter code alone.
     */
    private ParameterIdentifier createIdentifier(String parameterCode) {
        return new ParameterIdentifier(parameterCode);
    }

    @Override
    public ParameterDto convertParameterModelToDto(ParameterModel model, ParFunRegionInfoModel regionInfo) {
        // No exception handling here, so any exception from the factory reaches the caller
        // unchanged, unlike in importParameter.
        return factory.create(model, regionInfo);
    }

    @Override
    public ImportHelper getImportHelper() {
        // Returns the same injected instance on every call, so all callers share it.
        return helper;
    }

    @Override
    public boolean doesExternalSourceExist(String externalSourceCode) {
        // Whether the code exists is decided entirely by the core external data source provider.
        return coreExternalDataSourceProvider.hasExternalDataSourceWith(externalSourceCode);
    }
}
