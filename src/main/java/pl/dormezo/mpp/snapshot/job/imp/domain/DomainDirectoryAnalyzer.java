/*
 * Reads a snapshot domain directory and extracts directory names from it. getSubDirNames lists
 * plain subdirectories. getNamesFromRegionVersionDirectory locates the regions subdirectory and
 * turns each directory three levels below it into an element with a region code and a version.
 * Both methods only read the file system and rely on the injected helper for directory tests and
 * names.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.DomainSupportedFiles;

@Slf4j
public class DomainDirectoryAnalyzer {

    private final SnapshotFileHelper fileHelper;

    public DomainDirectoryAnalyzer(SnapshotFileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }

    /**
     * Returns an empty list when dir has no regions subdirectory. Take the tree regions/R1/V2/E:
     * the walk yields regions, regions/R1, regions/R1/V2 and regions/R1/V2/E. The three name
     * filters drop the first three, because the path, its parent or its grandparent is named
     * regions, so only E survives, with region R1 and version V2.
     */
    public List<ElementWithRegionVersion> getNamesFromRegionVersionDirectory(Path dir) throws IOException {
        Optional<Path> regionDir = getRegionDir(dir);
        if (!regionDir.isPresent()) {
            return Collections.emptyList();
        }
        List<Path> walk = getChildrenUpToThirdLevel(regionDir.get());
        return walk
            .stream()
            .filter(this::isNotRegionDir)
            .filter(path -> isNotRegionDir(getVersion(path)))
            .filter(path -> isNotRegionDir(getRegionCodeDir(path)))
            .filter(fileHelper::isDirectory)
            .map(path -> {
                    String regionCode = fileHelper.getDirectoryName(getRegionCodeDir(path));
                    String version = fileHelper.getDirectoryName(getVersion(path));
                    String elementName = fileHelper.getDirectoryName(path);
                    return new ElementWithRegionVersion(elementName, regionCode, version);
                }
            )
            .collect(Collectors.toList());

    }

    private Path getVersion(Path path) {
        return path.getParent();
    }

    private Path getRegionCodeDir(Path path) {
        return path.getParent().getParent();
    }


    /**
     * Lists the immediate subdirectories of dir, skipping the regions one and any that hold the
     * reference file, and returns their names. The listing stream is closed by try-with-resources.
     */
    public List<String> getSubDirNames(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                .filter(fileHelper::isDirectory)
                .filter(subDir -> !subDir.endsWith(SnapshotPath.REGIONS_WITH_SEPARATOR.getPath()))
                .filter(subDir -> !PathUtils.hasFile(subDir, DomainSupportedFiles.REFERENCE.getFileName()))
                .map(fileHelper::getDirectoryName)
                .collect(Collectors.toList());
        }
    }

    private boolean isNotRegionDir(Path pathToCheck) {
        return !fileHelper.getDirectoryName(pathToCheck).equals(SnapshotPath.REGIONS.getPath());
    }

    /**
     * The match is taken inside the try block because the directory stream is closed when the
     * block exits.
     */
    private Optional<Path> getRegionDir(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                .filter(fileHelper::isDirectory)
                .filter(subDir -> subDir.endsWith(SnapshotPath.REGIONS_WITH_SEPARATOR.getPath()))
                .findFirst();
        }
    }


    /**
     * Depth 3 counts the start directory as depth 0, so the list runs from the regions directory
     * down to the element directories. It is collected before the walk stream is closed.
     */
    private List<Path> getChildrenUpToThirdLevel(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir, 3)) {
            return walk.collect(Collectors.toList());
        }
    }


}
