/*
 * Turns a snapshot import into stored history and reads it back. convertFromImportResult fills the
 * ImportHistory header: user, current time, auto-commit flag, file name and status. convert writes
 * each per-element job result as JSON into an ImportHistoryElement tagged with its
 * SnapshotElement. convertFromHistoryToJobResults reads those strings back into job-result
 * classes. Both directions use the same ObjectMapper, and the type stored on an element decides
 * which class its JSON is read into.
 */
package pl.dormezo.mpp.mp.service.converter.history;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.domain.history.ImportHistory;
import pl.dormezo.mpp.domain.history.ImportHistoryElement;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.FunctionJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ParameterJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ProfileJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.TagJobResult;
import pl.dormezo.mpp.snapshot.job.imp.test.TestJobResult;
import pl.dormezo.mpp.snapshot.job.imp.testpackage.TestPackageJobResult;

public class SnapshotImportResultConverter {

    private static final Logger log = LoggerFactory.getLogger(SnapshotImportResultConverter.class);

    /**
     * Jdk8Module lets the mapper write and read JDK 8 types such as java.util.Optional inside job
     * results.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new Jdk8Module());


    /**
     * Fills only the header fields. The history elements are not set here;
     * convert(SnapshotImportResult) builds them separately.
     */
    public ImportHistory convertFromImportResult(SnapshotImportResult importResult, boolean isAutoCommitEnabled, String path, String message) {
        ImportHistory importHistory = new ImportHistory();
        importHistory.setUsername(getUsernameFromSecurity());
        importHistory.setImportDate(LocalDateTime.now());
        importHistory.setAutoCommit(isAutoCommitEnabled);
        // A null path is stored as " - ". Otherwise only the part after the last separator is
        // kept, e.g. "/tmp/in/snap.zip" gives "snap.zip" on Unix. A path with no separator is
        // kept as it is.
        importHistory.setFileName(path == null ? " - " : retrieveSnapshotFileName(path));
        importHistory.setStatus(importResult.getImportStatus());
        return importHistory;
    }

    private String getUsernameFromSecurity() {
        // Expects an authentication to be present in the current security context. A null user
        // name is stored as " - ".
        String username = SecurityHelper.getSecurityContext().getAuthentication().getName();
        return username == null ? " - " : username;
    }

    private String retrieveSnapshotFileName(String fullPath) {
        // File.separator belongs to the platform. On Windows it is a backslash, so
        // "/tmp/in/snap.zip" contains no separator there and is kept whole.
        return fullPath.contains(File.separator) ? StringUtils.substringAfterLast(fullPath, File.separator) : fullPath;
    }

    /**
     * A null or empty element list gives an empty result and logs a warning. Otherwise results
     * come out in the same order as the elements.
     */
    public List<ImportJobResult<? extends ImportResult>> convertFromHistoryToJobResults(ImportHistory importHistory) {
        List<ImportJobResult<? extends ImportResult>> importJobResults = new ArrayList<>();
        if (importHistory.getHistoryElements() != null && !importHistory.getHistoryElements().isEmpty()) {
            // An unreadable JSON is logged and that element is skipped; the other elements are
            // still read.
            for (ImportHistoryElement element : importHistory.getHistoryElements()) {
                try {
                    // Each of the seven SnapshotElement types is read into its own job-result
                    // class. An element with any other type, or a null type, adds nothing to the
                    // result.
                    if (element.getType() == SnapshotElement.DOMAIN) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), DomainJobResult.class));
                    } else if (element.getType() == SnapshotElement.TAG) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), TagJobResult.class));
                    } else if (element.getType() == SnapshotElement.PROFILE) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), ProfileJobResult.class));
                    } else if (element.getType() == SnapshotElement.PARAM) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), ParameterJobResult.class));
                    } else if (element.getType() == SnapshotElement.FUNCTION) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), FunctionJobResult.class));
                    } else if (element.getType() == SnapshotElement.TEST) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), TestJobResult.class));
                    } else if (element.getType() == SnapshotElement.TEST_PACKAGE) {
                        importJobResults.add(objectMapper.readValue(element.getJson(), TestPackageJobResult.class));
                    }
                } catch (JsonProcessingException e) {
                    log.error("Error while processing JSON to JobResults", e);
                }
            }
        } else {
            log.warn("ImportHistory with id {} has no history elements", importHistory.getId());
        }
        return importJobResults;
    }

    public List<ImportHistoryElement> convert(SnapshotImportResult importResult) {
        List<ImportHistoryElement> elements = new ArrayList<>();
        // Produces one history element per entry of the job-result map, in the map's iteration
        // order.
        importResult.getJobResults().forEach((key, value) -> elements.add(convert(key, value)));
        return elements;
    }

    private ImportHistoryElement convert(SnapshotElement element, ImportJobResult importJobResult) {
        ImportHistoryElement historyElement = new ImportHistoryElement();

        try {
            // The type is set only after the JSON has been written, so a returned element has
            // either both fields set or neither.
            String json = objectMapper.writeValueAsString(importJobResult);
            historyElement.setJson(json);
            historyElement.setType(element);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return historyElement;
    }

}
