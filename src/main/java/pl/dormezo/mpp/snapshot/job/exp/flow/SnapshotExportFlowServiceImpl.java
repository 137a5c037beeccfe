/*
 * Exports flow-type functions into a snapshot directory tree. The configuration is first narrowed
 * to flow functions, then the matching flows are loaded and bucketed by region-version key, with
 * global flows under one shared key. If any flows are found, a flow root directory is created.
 * Profile flows are then placed by walking the profile model with a path-creation visitor that
 * receives the grouped flows, and each global flow is written to its own file. The job stopper is
 * polled between steps and per item. I/O errors other than per-file name collisions abort the
 * export.
 */
package pl.dormezo.mpp.snapshot.job.exp.flow;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.function.FunctionType;

import javax.transaction.Transactional;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.parameterization.ParameterizationService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.HasTypeFunctionFilter;
import pl.dormezo.mpp.snapshot.job.exp.ExportParameterizationDataProvider;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionBodyWriter;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotProfileModelService;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.visitor.FunctionProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.RelativeProfilePathCreationStrategy;

@Service
public class SnapshotExportFlowServiceImpl implements SnapshotExportFlowService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotExportFlowServiceImpl.class);

    private final ParameterizationService<FunctionDto> functionService;
    private final SnapshotProfileModelService snapshotModelService;

    public SnapshotExportFlowServiceImpl(ParameterizationService<FunctionDto> functionService, SnapshotProfileModelService snapshotModelService) {
        this.functionService = functionService;
        this.snapshotModelService = snapshotModelService;
    }

    @Override
    @Transactional
    public Path process(Path snapshotRootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper) {
        // Adds the filter to the caller's configuration object itself, and that same object is
        // later passed to the profile model lookup.
        elementConfiguration.addConfigurationItem(new HasTypeFunctionFilter(Collections.singleton(FunctionType.FLOW.code())));
        Stream<FunctionDto> flows = ExportParameterizationDataProvider.getData(functionService, elementConfiguration);
        // The stream is fully consumed here, inside the transactional method, before any file work
        // starts.
        Multimap<RegionVersionKey, FlowDtoAdapter> groupedFlows = groupByRegionVersion(flows);
        // Returns before any directory is created. Note that a stop request arriving later still
        // lets the method return the flow path.
        if (groupedFlows.isEmpty() || jobStopper.isStopped()) return null;
        try {
            Path flowsPath = PathUtils.createPath(snapshotRootPath, SnapshotElement.FLOW.getRootDirectory());
            createProfileFlows(flowsPath, groupedFlows, elementConfiguration, jobStopper);
            // Guava's get returns an empty collection, not null, when no global flow exists, so
            // createGlobalFlows then just returns.
            createGlobalFlows(flowsPath, groupedFlows.get(RegionVersionKey.GLOBAL), jobStopper);
            return flowsPath;
        } catch (IOException e) {
            log.error("Error exporting flow snapshot", e);
            throw new ExportSnapshotException("Error exporting flow snapshot", e);
        }
    }

    private Multimap<RegionVersionKey, FlowDtoAdapter> groupByRegionVersion(Stream<FunctionDto> flows) {
        Multimap<RegionVersionKey, FlowDtoAdapter> result = ArrayListMultimap.create();
        flows.forEach(flow -> result.put(getRegionVersionKey(flow), new FlowDtoAdapter(flow)));
        return result;
    }

    private RegionVersionKey getRegionVersionKey(FunctionDto flow) {
        // All global flows share one bucket regardless of profile or region. Other flows share a
        // bucket only when profile code, region code and region version number all match.
        if (flow.isGlobalFunction()) {
            return RegionVersionKey.GLOBAL;
        }
        return new RegionVersionKey(flow.getProfileCode(), flow.getRegionCode(), flow.getRegionVersionNumber());
    }

    private void createProfileFlows(Path functionsPath, Multimap<RegionVersionKey, FlowDtoAdapter> functions, ElementConfiguration elementConfiguration, JobStopper jobStopper) throws IOException {
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);
        // An empty or null profile set skips profile output entirely, even if non-global flows
        // were found.
        if (CollectionUtils.isEmpty(profiles) || jobStopper.isStopped())
            return;
        // The profiles directory is created before the first profile is visited. The callback
        // receives the whole multimap, so each visited profile path can look up its own flows.
        ProfileVisitor visitor = new ProfilePathCreationVisitor(
                PathUtils.createPath(functionsPath, SnapshotPath.PROFILES.getPath()),
                new RelativeProfilePathCreationStrategy(),
                new FunctionProfilePathCallback<>(functions));
        for (ProfileModel profile : profiles) {
            // Checked before each profile, so profiles already visited stay on disk when the job
            // is stopped.
            if (jobStopper.isStopped())
                break;
            profile.accept(visitor);
        }
    }

    private void createGlobalFlows(Path functionsPath, Collection<FlowDtoAdapter> functions, JobStopper jobStopper) throws IOException {
        // Checked before the global directory is created, so no empty directory is left when there
        // are no global flows.
        if (CollectionUtils.isEmpty(functions) || jobStopper.isStopped())
            return;
        Path globalFunctionPath = PathUtils.createPath(functionsPath, SnapshotPath.GLOBAL.getPath());
        FunctionBodyWriter writer = new FunctionBodyWriter();

        for (FlowDtoAdapter function : functions) {
            if (jobStopper.isStopped())
                break;
            try {
                FunctionDto functionDto = function.getDto();
                String functionName = function.getName();
                // The file name comes from the prefix-stripped flow name, so distinct codes can
                // map to the same path.
                Path functionPath = PathUtils.createFile(function.getPath(globalFunctionPath));
                FunctionModel functionModel = FunctionModelFactory.create(functionDto);

                writer.write(functionName, functionPath, functionModel);
            } catch (FileAlreadyExistsException e) {
                log.error("Error exporting flow with code '{}' - file already exists. Possible cause: another existing flow with first different code segment differing only by letter case", function.getDto().getCode(), e);
            }
        }
    }
}
