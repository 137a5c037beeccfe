/*
 * Runs the tag step of a snapshot import. importElements reads every entry of the two tag
 * directories under the job root. Each entry goes to SnapshotImportTagService with the
 * access-control flag of its directory, and each returned result is added to one shared
 * TagJobResult. A directory that is missing or is not a directory is skipped, not treated as an
 * error.
 */
package pl.dormezo.mpp.snapshot.job.imp.tag;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.imp.ImportJob;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.TagJobResult;

/**
 * Imports tags from two snapshot directories, access-controlled first and then basic, and collects
 * all results into one TagJobResult.
 */
public class TagImportJob extends ImportJob {

    /**
     * These flags are passed to the service, and they also pick the directory: TAG_ACCESS for
     * true, TAG_BASIC for false.
     */
    private static final boolean ACCESS_CONTROL = true;
    private static final boolean BASIC = false;

    private final SnapshotImportTagService tagService;
    private final ElementConfiguration configuration;

    public TagImportJob(SnapshotImportTagService tagService, ElementConfiguration configuration, Path rootJobDirectoryPath, SecurityContext securityContext) {
        super(rootJobDirectoryPath, securityContext);
        this.tagService = tagService;
        this.configuration = configuration;
    }

    @Override
    public SnapshotElement getJobName() {
        return SnapshotElement.TAG;
    }

    @Override
    public ImportJobResult<? extends ImportResult> importElements() {
        TagJobResult jobResult = new TagJobResult();
        // An exception in the first directory skips the second. Results added before it stay in
        // jobResult next to the error message.
        try {
            importTags(jobResult, ACCESS_CONTROL, configuration);
            importTags(jobResult, BASIC, configuration);
        } catch (Exception e) {
            log.error("Error importing tags snapshot", e);
            jobResult.setError(e.getMessage());
        }
        return jobResult;
    }

    private void importTags(TagJobResult jobResult, boolean accessControl, ElementConfiguration configuration) throws IOException {
        Path path = rootJobDirectoryPath.resolve(accessControl ? SnapshotPath.TAG_ACCESS.getPath() : SnapshotPath.TAG_BASIC.getPath());
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path file : stream) {
                // Entries are not filtered here. A name without ".tag" comes back from the service
                // as an ERROR result, and the loop goes on with the next entry.
                jobResult.addImportResult(tagService.importTag(file, accessControl, configuration));
            }
        } catch (NotDirectoryException | NoSuchFileException e) {
            // The catch also covers the loop. If one of these exceptions is thrown while a file is
            // imported, it quietly ends this directory, and the results added so far are kept.
            log.debug("Skipping path:{}", path);
        }
    }
}
