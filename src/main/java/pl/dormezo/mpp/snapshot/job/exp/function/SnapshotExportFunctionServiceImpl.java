/*
 * Exports functions into a snapshot directory. Functions selected by the element configuration are
 * grouped by profile, region and region version, with global ones under one shared key, then
 * written beneath a functions root. Profile functions go through a path-creating visitor run over
 * each profile, and global ones are written file by file with FunctionBodyWriter. The stopper is
 * checked before each phase and before each profile or global function. IOExceptions become
 * ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.function;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.PathUtils;

import javax.transaction.Transactional;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Collection;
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
import pl.dormezo.mpp.snapshot.job.exp.ExportParameterizationDataProvider;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;
import pl.dormezo.mpp.snapshot.job.exp.RegionVersionKey;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotProfileModelService;
import pl.dormezo.mpp.snapshot.model.FunctionDtoAdapter;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.visitor.FunctionProfilePathCallback;
import pl.dormezo.mpp.snapshot.model.visitor.ProfilePathCreationVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;
import pl.dormezo.mpp.snapshot.model.visitor.RelativeProfilePathCreationStrategy;

@Service
public class SnapshotExportFunctionServiceImpl implements SnapshotExportFunctionService {
    private static final Logger log = LoggerFactory.getLogger(SnapshotExportFunctionServiceImpl.class);
    private final ParameterizationService<FunctionDto> functionService;
    private final SnapshotProfileModelService snapshotModelService;

    public SnapshotExportFunctionServiceImpl(ParameterizationService<FunctionDto> functionService,
                                             SnapshotProfileModelService snapshotModelService) {
        this.functionService = functionService;
        this.snapshotModelService = snapshotModelService;
    }

    @Override
    @Transactional
    public Path process(Path rootPath, ElementConfiguration elementConfiguration, JobStopper jobStopper) {
        Stream<FunctionDto> functions = ExportParameterizationDataProvider.getData(functionService, elementConfiguration);
        Multimap<RegionVersionKey, FunctionDtoAdapter> groupedFunctions = groupByRegionVersion(functions);

        if (groupedFunctions.isEmpty() || jobStopper.isStopped()) {
            return null;
        }

        try {
            Path functionsPath = PathUtils.createPath(rootPath, SnapshotElement.FUNCTION.getRootDirectory());
            createProfileFunctions(functionsPath, groupedFunctions, elementConfiguration, jobStopper);
            // Guava's get never returns null: without global functions it yields an empty
            // collection, which createGlobalFunctions skips. Profile functions are always written
            // first.
            createGlobalFunctions(functionsPath, groupedFunctions.get(RegionVersionKey.GLOBAL), jobStopper);
            return functionsPath;
        } catch (IOException e) {
            log.error("Error exporting function snapshot", e);
            throw new ExportSnapshotException("Error exporting function snapshot", e);
        }
    }

    /**
     * ArrayListMultimap keeps functions in stream order within each key and allows several
     * functions per key.
     */
    private Multimap<RegionVersionKey, FunctionDtoAdapter> groupByRegionVersion(Stream<FunctionDto> functions) {
        Multimap<RegionVersionKey, FunctionDtoAdapter> result = ArrayListMultimap.create();
        functions.forEach(function -> {
            result.put(getRegionVersionKey(function), new FunctionDtoAdapter(function));
        });
        return result;
    }

    /**
     * Global functions share the GLOBAL constant; all others are keyed by profile code, region
     * code and region version number.
     */
    private RegionVersionKey getRegionVersionKey(FunctionDto function) {
        if (function.isGlobalFunction()) {
            return RegionVersionKey.GLOBAL;
        } else {
            return new RegionVersionKey(
                    function.getProfileCode(),
                    function.getRegionCode(),
                    function.getRegionVersionNumber()
            );
        }
    }

    private void createProfileFunctions(Path functionsPath,
                                        Multimap<RegionVersionKey, FunctionDtoAdapter> functions,
                                        ElementConfiguration elementConfiguration,
                                        JobStopper jobStopper) throws IOException {
        Set<ProfileModel> profiles = snapshotModelService.getSnapshotProfileModel(false, elementConfiguration);

        if (CollectionUtils.isEmpty(profiles) || jobStopper.isStopped()) {
            return;
        }

        // The visitor is rooted at the profiles directory, and its callback receives the whole
        // grouped map, GLOBAL entries included.
        ProfileVisitor visitor = new ProfilePathCreationVisitor(
            PathUtils.createPath(functionsPath, SnapshotPath.PROFILES.getPath()),
            new RelativeProfilePathCreationStrategy(),
            new FunctionProfilePathCallback(functions)
        );

        for (ProfileModel profile : profiles) {
            // Checked between profiles only, so a profile already being visited is finished.
            if (jobStopper.isStopped()) {
                break;
            }
            profile.accept(visitor);
        }
    }

    private void createGlobalFunctions(Path functionsPath, Collection<FunctionDtoAdapter> functions, JobStopper jobStopper) throws IOException {
        if (CollectionUtils.isEmpty(functions) || jobStopper.isStopped()) {
            return;
        }

        Path globalFunctionPath = PathUtils.createPath(functionsPath, SnapshotPath.GLOBAL.getPath());
        FunctionBodyWriter writer = new FunctionBodyWriter();

        for (FunctionDtoAdapter function : functions) {
            if (jobStopper.isStopped()) {
                break;
            }
            // Each function has its own try block, so a FileAlreadyExistsException from createFile
            // skips only that function. Any other IOException leaves the loop and reaches process,
            // which aborts the export.
            try {
                FunctionDto functionDto = function.getFunction();
                String functionName = functionDto.getName();
                Path functionPath = PathUtils.createFile(function.getPath(globalFunctionPath));

                FunctionModel functionModel = FunctionModelFactory.create(functionDto);
                writer.write(functionName, functionPath, functionModel);
            } catch (FileAlreadyExistsException e) {
                // NOTE: only log the error, continue execution
                log.error("Error exporting function with code '{}' - file already exists. Possible cause: another existing function with " +
                          "first different code segment differing only by letter case",
                    function.getFunction().getCode(), e
                );
            }
        }
    }
}
