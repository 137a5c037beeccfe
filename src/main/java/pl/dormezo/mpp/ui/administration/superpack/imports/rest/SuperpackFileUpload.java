/*
 * Receives a superpack zip over REST, stores it in a new work directory and runs the shared
 * superpack import with no user interface, then turns the resulting import status into a
 * plain-text report. A request flows from upload through importFiles, saveFiles,
 * checkIfCorrectAndSave and importSuperpack. That last step builds the nested importer, which
 * keeps AbstractSuperpackGuiImporter's flow but ignores progress and throws wherever the GUI would
 * ask the user something. The importer keeps the PackNodes it executed, so the caller reads them
 * back after importSuperpack() returns.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports.rest;

import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.integration.controller.SuperpackController;
import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.PropertiesController;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnSystemErrorException;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.imports.AbstractSuperpackGuiImporter;
import pl.dormezo.mpp.ui.administration.superpack.export.rest.SuperPackFileDownload;
import pl.dormezo.mpp.ui.administration.superpack.imports.GuiServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * REST entry point of /superpack (SuperpackController): import here, export in SuperPackFileDownload.
 * The same import the GUI runs is driven here without dialogs, and the outcome goes back as a
 * plain-text response.
 */
@Slf4j
@RestController
public class SuperpackFileUpload implements SuperpackController {

    /**
     * Handed to every RestSuperpackImporter this class creates; the qualifier in the constructor
     * selects the bean named guiServiceProvider.
     */
    private final GuiServiceProvider guiServiceProvider;
    /**
     * Export requests are passed to this bean unchanged.
     */
    private final SuperPackFileDownload superPackFileDownload;


    @Autowired
    public SuperpackFileUpload(@Qualifier("guiServiceProvider") GuiServiceProvider guiServiceProvider,
                               SuperPackFileDownload superPackFileDownload) {
        this.guiServiceProvider = guiServiceProvider;
        this.superPackFileDownload = superPackFileDownload;
    }

    @Override
    public ResponseEntity<?> download(MultipartFile file) {
        // The whole download response, status and body, comes from SuperPackFileDownload.
        return superPackFileDownload.download(file);
    }

    public ResponseEntity<String> upload(@ApiParam(value = "superpack zip file", required = true)
                                         @RequestParam("file") MultipartFile inputFile) {

        // The work directory is created before the upload is checked, so it exists even when the
        // request is then rejected as empty or not a zip.
        String tmpDir = WorkDirUtils.createNewWorkDirectory();
        return importFiles(tmpDir, inputFile);
    }

    /**
     * User and system interruptions both map to 500; otherwise 200 with a per-step report. IO
     * failures and OblevikRuntimeException (missing file, non-zip name, properties requests)
     * become 500 with the exception message as the body.
     */
    private ResponseEntity<String> importFiles(String tmpDir, MultipartFile inputFile) {
        try {
            var nodes = saveFiles(tmpDir, inputFile);
            var result = nodes.getImportStatus();
            HttpStatus status;
            var msg = new StringBuilder();
            // System interruption wins over user interruption when choosing the text, and only the
            // system case appends getSystemMessage after a space.
            if (result.isInterruptedBySystem() || result.isInterruptedByUser()) {
                status = HttpStatus.INTERNAL_SERVER_ERROR;
                msg.append(Messages.message("superpack.dialog.result.processInterrupted",
                        result.isInterruptedBySystem() ?
                                (Messages.message("superpack.dialog.result.systemInterruption") + " " + result.getSystemMessage()) :
                                Messages.message("superpack.dialog.result.userInterruption")));
            } else {
                status = HttpStatus.OK;
            }
            // The report is built the same way for both statuses, e.g. "\n Steps:2\n Executed:2\n
            // Steps results:\nA: OK\nB: ERR - <problems>", appended after any interruption text.
            msg.append("\n Steps:").append(result.getHowManySteps());
            msg.append("\n Executed:").append(result.getHowManyExecuted());
            msg.append("\n Steps results:");
            for (PackImportStatus.StepStatus stepStatus : result.getStatuses()) {
                // A failed step shows "ERR - " followed by its problems string; a successful one
                // shows only "OK".
                msg.append("\n").append(stepStatus.getStepName()).append(": ").append(stepStatus.isSucceed() ? "OK" : "ERR - " + stepStatus.getProblemsString());
            }
            ResponseEntity<String> response = new ResponseEntity<>(msg.toString(), status);
            // The status and the full report body are logged on separate lines.
            log.info("response code:{}", response.getStatusCode());
            log.info(response.getBody());
            return response;
        } catch (IOException | OblevikRuntimeException e) {
            // The stack trace goes only to the log; the client receives just the exception
            // message.
            log.error("", e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private PackNodes saveFiles(String tmpDir, MultipartFile inputFile) throws IOException {
        // A null or zero-length part is rejected before anything is written to disk.
        if (inputFile == null || inputFile.isEmpty()) {
            throw new OblevikRuntimeException("'file' header element must define imported superpack");
        }
        // The client-supplied original file name decides both the zip check and the stored file
        // name.
        return checkIfCorrectAndSave(tmpDir, inputFile.getOriginalFilename(), inputFile);
    }

    private PackNodes checkIfCorrectAndSave(String tmpDir, String fileName, MultipartFile inputFile) throws IOException {
        // The check is a case-sensitive suffix match, so "pack.zip" passes and "pack.ZIP" is
        // rejected.
        if (fileName.endsWith(".zip")) {
            // only the bare file name is used, so the upload stays inside the work directory
            Path path = Paths.get(tmpDir, FilenameUtils.getName(fileName));
            // commons-io creates missing parent directories and overwrites an existing file of the
            // same name.
            FileUtils.copyInputStreamToFile(inputFile.getInputStream(), path.toFile());
            log.info("File uploaded to {}", path.toAbsolutePath());
            return importSuperpack(path.toAbsolutePath());
        } else {
            throw new OblevikRuntimeException("Incorrect file - must be zip");
        }
    }

    private PackNodes importSuperpack(Path absolutePath) {
        // A new importer is built for each upload, so no node state is shared between requests.
        var importer = new RestSuperpackImporter(new SuperpackFile(absolutePath.toString()), guiServiceProvider);
        importer.importSuperpack();
        return importer.getNodes();
    }


    /**
     * Headless variant of the GUI importer: dialogs become exceptions, progress callbacks do
     * nothing, and execute records the outcome on the PackNodes.
     */
    private static final class RestSuperpackImporter extends AbstractSuperpackGuiImporter {

        private PackNodes nodes;

        private RestSuperpackImporter(SuperpackFile superpackFile, GuiServiceProvider guiServiceProvider) {
            super(superpackFile, guiServiceProvider);
        }

        PackNodes getNodes() {
            return nodes;
        }

        /**
         * A superpack that needs properties input cannot be completed here; throwing stops the
         * import with this message.
         */
        public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController propertiesController) {
            throw new OblevikRuntimeException("Properties cannot be used in this import way");
        }

        public void presentPropertiesErrors(List<String> problems) {
            throw new OblevikRuntimeException("Properties cannot be used in this import way");
        }

        @Override
        public void presentProblemMessageAndStop(String message) {
            // The problem text becomes the exception message instead of being shown in a dialog.
            throw new OblevikRuntimeException(message);
        }

        @Override
        protected ProgressListener initProgressListener() {
            // Both file-progress callbacks are empty because there is no window to update.
            return new ProgressListener() {
                @Override
                public void nextFile(String filename, int totalFiles) {
                }

                @Override
                public void nextFile(String filename) {
                }
            };
        }

        @Override
        protected IntegerProgressListener initDetailProgressListener() {
            // Detail progress (current, overall) is discarded for the same reason.
            return (current, overall) -> {
            };
        }


        protected void execute(PackNodes packNodes) {
            try {
                // The nodes are stored before execution, so getNodes can return them with their
                // interruption or error flags even when execute fails.
                this.nodes = packNodes;
                packNodes.execute(superpackFile);
            } catch (PackImportOnSystemErrorException e) {
                // A system error is recorded as a system interruption, which importFiles reports
                // as 500 with this message.
                packNodes.setInterruptedBySystem(e.getMessage());

            } catch (PackImportOnBusinessException e) {
                // A business error is recorded on the pack instead of being thrown.
                packNodes.setBusinessErrorOnPack(e.getMessage());
            } catch (Exception e) {
                // The two specific catches must stay above this one; any other failure is rethrown
                // as HyperonException carrying the localized process-problem message.
                throw new HyperonException(Messages.message("superpack.dialog.processProblem", e.getMessage()));
            }
        }
    }


}
