/*
 * Exports the configured parameters: it reads them from the data provider, groups them by
 * region-version key with every global parameter under one GLOBAL key, then under the parameter
 * root writes profile-bound parameters through a profile visitor and global parameters into the
 * global directory. Both steps add to one shared priorities model, which is saved as JSON at the
 * end. The stopper is checked between items, so a stop can leave partial output. IOExceptions are
 * logged and wrapped in ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportParameterizationDataProvider;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotProfileModelService;
import pl.dormezo.mpp.snapshot.model.ParamOrFuncPrioritiesModel;
import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.visitor.ParamProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.RelativeProfilePathCreationStrategy;
import pl.dormezo.mpp.snapshot.util.JsonFileUtil;

@Service
public class SnapshotExportParamServiceImpl implements SnapshotExportParamService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotExportParamServiceImpl.class);

    private final ParameterizationService<ParameterDto> paramService;
    private final SnapshotProfileModelService snapshotModelService;
    private final ParamWriter paramWriter;

    @Autowired
    public SnapshotExportParamServiceImpl(ParameterizationService<ParameterDto> paramService,
                                          SnapshotProfileModelService snapshotModelService,
                                          ParamWriter paramWriter) {
        this.paramService = paramService;
        this.snapshotModelService = snapshotModelService;
        this.paramWriter = paramWriter;
    }

    @Override
    public Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper) {

        // The stream is consumed once, by the grouping below.
        Stream<ParameterDto> parameters = ExportParameterizationDataProvider.getData(paramService, elementConfiguration);
        Multimap<RegionVersionKey, ParameterDtoAdapter> groupedParams = groupByRegionVersion(parameters);

        // Returning null here means no directory or file is created for this export.
        if (groupedParams.isEmpty() || jobStopper.isStopped()) {
            return null;
        }

        try {
            Path paramsPath = PathUtils.createPath(rootPath, SnapshotElement.PARAM.getRootDirectory());
            // The priorities file is created before any parameter is written, and
            // createParamsPriority fills it after both steps have added their entries.
            Path prioritiesPath = PathUtils.createFile(paramsPath.resolve(SnapshotPath.PRIORITIES.getPath()));
            ParamOrFuncPrioritiesModel prioritiesModel = new ParamOrFuncPrioritiesModel();

            // Order matters: the priorities file is written last so that the model holds entries
            // from both profile and global parameters.
            createProfileParams(paramsPath, groupedParams, elementConfiguration, prioritiesModel, jobStopper);
            // A Guava multimap returns an empty collection for a missing key, so with no global
            // parameters createGlobalParams returns at once.
            createGlobalParams(paramsPath, groupedParams.get(RegionVersionKey.GLOBAL), prioritiesModel, jobStopper);
            // Not guarded by the stopper, so after a stop it still writes whatever entries were
            // gathered.
            createParamsPriority(prioritiesPath, prioritiesModel);

            return paramsPath;
        } catch (IOException e) {
            log.error("Error exporting param snapshot", e);
            throw new ExportSnapshotException("Error exporting param snapshot", e);
        }
    }

    private Multimap<RegionVersionKey, ParameterDtoAdapter> groupByRegionVersion(Stream<ParameterDto> params) {
        // ArrayListMultimap keeps insertion order within each key and allows repeated values.
        Multimap<RegionVersionKey, ParameterDtoAdapter> result = ArrayListMultimap.create();
        params.forEach(param -> result.put(getRegionVersionKey(param), new ParameterDtoAdapter(param)));
        return result;
    }

    private RegionVersionKey getRegionVersionKey(ParameterDto param) {
        // Global parameters ignore profile, region and version and all share the GLOBAL key.
        if (param.isGlobalParameter()) {
            return RegionVersionKey.GLOBAL;
        }
        // A parameter in profile P, region R, version 2 gets key (P, R, 2), and parameters with
        // equal keys share one list in the multimap.
        return new RegionVersionKey(param.getProfileCode(), param.getRegionCode(), param.getRegionVersionNumber());
    }

    private void createProfileParams(Path paramsPath, Multimap<RegionVersionKey, ParameterDtoAdapter> params, ElementConfiguration elementConfiguration, ParamOrFuncPrioritiesModel prioritiesModel, JobStopper jobStopper) throws IOException {
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);

        if(CollectionUtils.isEmpty(profiles) || jobStopper.isStopped()){
            return;
        }

        // The visitor creates profile directories under the profiles path using the relative
        // strategy. Its callback receives the whole grouped map, GLOBAL entries included, and the
        // shared priorities model.
        ProfileVisitor visitor = new ProfilePathCreationVisitor(PathUtils.createPath(paramsPath, SnapshotPath.PROFILES.getPath()),
                new RelativeProfilePathCreationStrategy(), new ParamProfilePathCallback(paramWriter, params, prioritiesModel));
        for (ProfileModel profile : profiles) {
            // Checked before each profile only, so a profile already being visited is finished.
            if (jobStopper.isStopped()) {
                break;
            }
            profile.accept(visitor);
        }
    }

    private void createGlobalParams(Path paramsPath, Collection<ParameterDtoAdapter> params, ParamOrFuncPrioritiesModel prioritiesModel, JobStopper jobStopper) throws IOException {
        if (CollectionUtils.isEmpty(params) || jobStopper.isStopped()) {
            return;
        }

        // The global directory is created only when there is at least one global parameter.
        Path globalParamPath = PathUtils.createPath(paramsPath, SnapshotPath.GLOBAL.getPath());
        for (ParameterDtoAdapter param : params) {
            if (jobStopper.isStopped()) {
                break;
            }

            try {
                paramWriter.write(globalParamPath, param);
            } catch (FileAlreadyExistsException e) {
                log.error("Error exporting parameter with code '{}' - file already exists. Possible cause: another existing parameter with code differing only by letter case", param.getParameter().getCode(), e);
                // Rethrown after logging, then caught as an IOException in process and wrapped in
                // ExportSnapshotException.
                throw e;
            }

            // Only dictionary parameters go into the priorities model, together with the directory
            // they were written to.
            if (param.getParameter().isDictionary()) {
                prioritiesModel.add(param, globalParamPath);
            }
        }
    }

    private void createParamsPriority(Path prioritiesPath, ParamOrFuncPrioritiesModel prioritiesModel) throws IOException {
        // Serializes the accumulated model as JSON into the file created at the start of process.
        JsonFileUtil.writeToFile(prioritiesModel, prioritiesPath);
    }
}
