/*
 * Imports parameter or function elements from a snapshot folder tree by walking it with a chain of
 * folder states that track the current profile, region, version and nested element folders. Each
 * folder that may hold files collects them, groups them by base name into one element per name,
 * and builds a dotted code from the enclosing element folders. A walk runs twice: first only for
 * elements whose def file is listed in the priorities file, then for every other element. Elements
 * the element importer asks to postpone are queued and imported when the root folder finishes each
 * walk.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import static pl.dormezo.mpp.snapshot.constants.SnapshotPath.GLOBAL;
import static pl.dormezo.mpp.snapshot.constants.SnapshotPath.PRIORITIES;
import static pl.dormezo.mpp.snapshot.constants.SnapshotPath.PROFILES;
import static pl.dormezo.mpp.snapshot.constants.SnapshotPath.REGIONS;
import static pl.dormezo.mpp.snapshot.PathUtils.getLastElement;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.io.FilenameUtils.getBaseName;
import static org.apache.commons.io.FilenameUtils.getExtension;
import static pl.dormezo.mpp.utils.files.FolderState.createAccept1NameMapper;
import static pl.dormezo.mpp.utils.files.FolderState.createAccept2NamesMapper;

import com.google.common.collect.HashMultimap;

import pl.dormezo.mpp.snapshot.constants.FileSystemSnapshotHelper;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.utils.functional.Doable;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;
import pl.dormezo.mpp.snapshot.model.ParamOrFuncPrioritiesModel;
import pl.dormezo.mpp.snapshot.util.JsonFileUtil;
import pl.dormezo.mpp.utils.files.FolderState;

/**
 * Call importElements before getImportResults; the walk state in the fields below is reset at the
 * start of each import and shared by all folder states.
 */
public class ParFunImporter<T extends ImportResult> {

    private static final Logger log = LoggerFactory.getLogger(ParFunImporter.class);

    private static final String DEF_EXTENSION = "def";
    private ParFunElementImporter<T> importer;
    private String profile;
    private String currentProfileCode;
    private String region;
    private String version;
    /**
     * Names of the element folders currently open, outermost first; a folder's name is pushed when
     * it is entered and removed when it is left.
     */
    private Deque<String> elementCodeSegments;
    private List<T> importResults;
    /**
     * Elements queued during a walk and imported at the root's postVisit, then cleared, so a
     * queued element is imported only once.
     */
    private Collection<ParFunImportDto> postponedImports;
    private Path rootPath;
    /**
     * True during the prioritized walk and false during the remaining walk; it decides which of
     * the two checks in FolderWithFilesState lets an element through.
     */
    private boolean prioritiesMode;
    /**
     * Path strings from the priorities file, matched by equality against the toString of each
     * element's def file.
     */
    private Set<String> prioritizedPaths;
    private FileSystemSnapshotHelper snapshotFileHelper;
    private DictionaryService dictionaryService;

    /**
     * Leaves dictionaryService null, so no dictionary is ever added after an import.
     */
    public ParFunImporter(ParFunElementImporter<T> importer, String currentProfileCode, Path rootPath) {
        this(importer, currentProfileCode, rootPath, null);
    }

    public ParFunImporter(ParFunElementImporter<T> importer, String currentProfileCode, Path rootPath,
            DictionaryService dictionaryService) {
        this.importer = importer;
        this.currentProfileCode = currentProfileCode;
        this.rootPath = rootPath;
        this.snapshotFileHelper = new FileSystemSnapshotHelper();
        this.dictionaryService = dictionaryService;

        // rootDir is set by its field initializer before this constructor body runs, so it is
        // already non-null when setupFileWalk wires its state change function.
        setupFileWalk();
    }

    /**
     * Replaces the result list, so results from an earlier call are dropped.
     */
    public void importElements() throws IOException {
        this.postponedImports = new ArrayList<>();
        this.importResults = new ArrayList<>();
        this.elementCodeSegments = new ArrayDeque<>();
        this.prioritizedPaths = getPrioritizedPaths();

        // The prioritized walk must come first, so its elements and their dictionaries are
        // imported before the rest.
        walkPrioritizedFiles();
        walkRemainingFiles();
    }

    /**
     * With an empty set the prioritized walk is skipped, and prioritiesMode stays false for the
     * single remaining walk.
     */
    private void walkPrioritizedFiles() throws IOException {
        if (prioritizedPaths.isEmpty()) {
            return;
        }
        prioritiesMode = true;
        walkFileTree();
    }

    private void walkRemainingFiles() throws IOException {
        prioritiesMode = false;
        walkFileTree();
    }

    private void walkFileTree() throws IOException {
        // A new visitor per walk starts at rootDir each time, while the folder state objects are
        // shared by both walks.
        ParFunFileVisitor visitor = new ParFunFileVisitor(rootDir, rootPath);
        Files.walkFileTree(rootPath, visitor);
    }

    private Set<String> getPrioritizedPaths() {
        Optional<ParamOrFuncPrioritiesModel> prioritiesModel = getPrioritiesModel();
        return prioritiesModel
                .map(ParamOrFuncPrioritiesModel::getPriorities)
                .orElse(Collections.emptySet());
    }

    /**
     * A missing or unreadable priorities file is only logged at debug level; the empty result
     * leaves every element to the remaining walk.
     */
    private Optional<ParamOrFuncPrioritiesModel> getPrioritiesModel() {
        try {
            Path priorities = rootPath.resolve(PRIORITIES.getPath());
            return JsonFileUtil.readFile(ParamOrFuncPrioritiesModel.class, priorities);
        } catch (IOException e) {
            log.debug(PRIORITIES.getPath() + "file not found.");
        }
        return Optional.empty();
    }

    // Wires the folder states: root -> (global | profiles -> profile -> regions -> region -> version) -> element dirs
    private void setupFileWalk() {
        FolderState globalDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                // Resetting profile here makes elements under the global folder take the global
                // import path, even if a profile folder was walked earlier.
                profile = null;
                return super.preVisit(path);
            }
        };
        FolderState profilesDir = new FolderWithoutFilesState();
        FolderState currentProfileDir = new FolderWithoutFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> profile = getLastElement(path));
            }
        };
        FolderState regionsDir = new FolderWithoutFilesState();
        FolderState currentRegionDir = new FolderWithoutFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> region = getLastElement(path));
            }
        };
        FolderState currentVersionDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                return executeIfResultIsContinue(super.preVisit(path), () -> version = getLastElement(path));
            }
        };
        FolderState elementDir = new FolderWithFilesState() {
            @Override
            protected FileVisitResult preVisit(Path path) {
                // The side effect runs only when the folder is not skipped, so the segment is
                // pushed only for folders whose subtree is walked.
                return executeIfResultIsContinue(super.preVisit(path), () -> elementCodeSegments.addLast(getLastElement(path)));
            }

            @Override
            protected FileVisitResult postVisit(Path path) {
                // The parent's postVisit imports this folder's elements before the segment is
                // removed, because the code prefix must still include this folder's own name.
                FileVisitResult result = super.postVisit(path);
                elementCodeSegments.removeLast();
                return result;
            }
        };

        // A single element state serves every depth, so nested element folders use the same state
        // object and rely on its per-folder stacks.
        Function<Path, FolderState> returnElementDir = dir -> elementDir;

        // Children of the root whose names match the global or profiles path get the matching
        // state; the profile, region and version levels below accept any folder name.
        rootDir.setStateChangeFunction(createAccept2NamesMapper(GLOBAL.getPath(), globalDir,
                PROFILES.getPath(), profilesDir));
        globalDir.setStateChangeFunction(returnElementDir);
        profilesDir.setStateChangeFunction(dir -> currentProfileDir);
        currentProfileDir.setStateChangeFunction(createAccept1NameMapper(
                REGIONS.getPath(), regionsDir));
        regionsDir.setStateChangeFunction(dir -> currentRegionDir);
        currentRegionDir.setStateChangeFunction(dir -> currentVersionDir);
        currentVersionDir.setStateChangeFunction(returnElementDir);
        elementDir.setStateChangeFunction(returnElementDir);
    }

    /**
     * Returns the visit result unchanged and runs the action only when the folder is entered, so
     * skipped folders leave profile, region, version and the segments untouched.
     */
    private FileVisitResult executeIfResultIsContinue(
            FileVisitResult result,
            Doable doable
    ) {
        if (result == FileVisitResult.CONTINUE) {
            doable.execute();
        }
        return result;
    }

    // Imports the postponed elements once the whole tree has been walked
    private final FolderState rootDir = new FolderWithoutFilesState() {
        @Override
        protected FileVisitResult postVisit(Path path) {
            // Each entry is imported by its region info: null marks an element from the global
            // folder, anything else one from a profile's version folder.
            for (ParFunImportDto importData : postponedImports) {
                String code = importData.getCode();
                ParFunRegionInfoModel regionInfo = importData.getRegionInfo();
                Map<String, Path> filesByExtension = importData.getSameBaseNameByExtension();
                if (regionInfo == null) {
                    importResults.add(importer.importGlobalElement(code, filesByExtension, currentProfileCode));
                } else {
                    importResults.add(importer.importRegionParamElement(code, regionInfo, filesByExtension, currentProfileCode));
                }
            }
            postponedImports.clear();
            return super.postVisit(path);
        }
    };

    /**
     * Used for structural folders that should hold no element files.
     */
    private class FolderWithoutFilesState extends FolderState {

        @Override
        protected FileVisitResult preVisit(Path path) {
            try {
                // toString only probes whether the name can be decoded; when it throws, the whole
                // folder is skipped.
                path.toString();
            } catch (Exception e) {
                log.warn("Encountered Zip directory with unreadable name. Possible cause: directory name is not UTF-8" +
                        " encoded. Skipping directory. See stack trace:", e);
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            // Both branches continue the walk; the only difference is that the priorities file is
            // passed over without a warning when its parent folder's last name element is
            // "@params".
            if (ignorePrioritiesJsonFile(path)) {
                return FileVisitResult.CONTINUE;
            }
            log.warn("Folder '{}' should not contain any files. Skipping file '{}'", path.getParent(), path.getFileName());
            return FileVisitResult.CONTINUE;
        }

        private boolean ignorePrioritiesJsonFile(Path path) {
            return path.getParent().endsWith("@params") && path.getFileName().endsWith(PRIORITIES.getPath());
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * One instance can be entered again for a nested folder before the outer folder is finished,
     * so files are kept on a stack with one list per open folder.
     */
    private class FolderWithFilesState extends FolderState {
        private Deque<List<Path>> files = new ArrayDeque<>();

        @Override
        protected FileVisitResult preVisit(Path path) {
            try {
                path.toString();
            } catch (Exception e) {
                log.warn("Encountered Zip directory with unreadable name. Possible cause: directory name is not UTF-8" +
                        " encoded. Skipping directory. See stack trace:", e);
                return FileVisitResult.SKIP_SUBTREE;
            }
            // The list pushed here is the one visitFile fills and postVisit pops for this same
            // folder.
            files.push(new ArrayList<>());
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult visitFile(Path path) {
            // An empty stack means a file arrived without this state having entered its folder,
            // which is treated as a broken walk.
            List<Path> filesInDir = files.peek();
            if (filesInDir == null) {
                log.error("List of files for folder '{}' is missing from stack", path.getParent());
                throw new IllegalStateException("List of files for folder is missing from stack");
            }
            filesInDir.add(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        protected FileVisitResult postVisit(Path path) {
            // Grouping by base name joins files such as rate.def and rate.xml into one element
            // "rate"; a file whose name cannot be processed is logged and left out.
            HashMultimap<String, Path> filesByName = HashMultimap.create();
            files.pop().forEach(file -> {
                try {
                    String filename = file.toString();
                    String fileBaseName = getBaseName(filename);
                    filesByName.put(fileBaseName, file);
                } catch (IllegalArgumentException e) {
                    log.warn("Can't process name of file in Zip directory '{}'. Possible cause: file name is not UTF-8" +
                            " encoded. Skipping file. See stack trace:", path, e);
                }
            });

            // With open segments "tax" and "rates", a file base name "vat" gives the code
            // "tax.rates.vat"; in the global or version folder itself the code is just the base
            // name.
            String codePrefix = elementCodeSegments.isEmpty()
                    ? ""
                    : String.join(".", elementCodeSegments) + ".";
            for (String baseName : filesByName.keySet()) {
                String code = codePrefix + baseName;
                // The extension becomes the key, so each element maps from "def" or another
                // extension to its file.
                Map<String, Path> filesByExtension = filesByName.get(baseName).stream()
                        .collect(toMap(f -> getExtension(f.toString()), Function.identity()));

                Path fileByDefExtension = filesByExtension.get(DEF_EXTENSION);
                // In the prioritized walk only elements listed by their def file path pass; in the
                // remaining walk only unlisted ones pass, so an element is imported in only one
                // walk.
                if (shouldImportAsPrioritizedElement(fileByDefExtension)) {
                    importElement(code, filesByExtension);
                    // The dictionary is updated only when a dictionaryService was given to the
                    // four-argument constructor.
                    updateDictionaryAfterImport(code);
                }
                if (shouldImportAsRemainingElement(fileByDefExtension)) {
                    importElement(code, filesByExtension);
                }
            }
            return FileVisitResult.CONTINUE;
        }

        private boolean shouldImportAsPrioritizedElement(Path path) {
            String pathString = nonNull(path) ? path.toString() : null;
            return prioritiesMode && prioritizedPaths.contains(pathString);
        }

        private void updateDictionaryAfterImport(String code) {
            if (dictionaryService == null) {
                return;
            }
            Optional
                    .ofNullable(dictionaryService.findDictionary(code))
                    .ifPresent(dictionary -> importer.addDictionary(code, dictionary.getValues()));
        }

        private boolean shouldImportAsRemainingElement(Path path) {
            String pathString = nonNull(path) ? path.toString() : null;
            return !prioritiesMode && !prioritizedPaths.contains(pathString);
        }

        /**
         * profile is null only under the global folder, so its elements are imported as global;
         * otherwise profile, region and version from the enclosing folders form the region info.
         */
        private void importElement(String code, Map<String, Path> filesByExtension) {
            if (profile == null) {
                if (importer.shouldPostponeImport(code, filesByExtension)) {
                    postponedImports.add(new ParFunImportDto(code, filesByExtension));
                } else {
                    importResults.add(importer.importGlobalElement(code, filesByExtension, currentProfileCode));
                }
            } else {
                ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, region, version);
                if (importer.shouldPostponeImport(code, regionInfo, filesByExtension)) {
                    postponedImports.add(new ParFunImportDto(code, regionInfo, filesByExtension));
                } else {
                    importResults.add(importer.importRegionParamElement(code, regionInfo, filesByExtension, currentProfileCode));
                }
            }
        }
    }

    /**
     * Holds null until importElements has been called; postponed elements are added when each walk
     * completes, at the root's postVisit.
     */
    public List<T> getImportResults() {
        return importResults;
    }
}
