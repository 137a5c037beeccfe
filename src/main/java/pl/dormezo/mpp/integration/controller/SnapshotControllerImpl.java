/*
 * Exposes snapshot export and import over HTTP through SnapshotFacade, blocking until each
 * asynchronous facade call completes. Export converts the request configuration and passes it to
 * the facade together with the caller's security context and profile code. On success it streams
 * the produced zip as an attachment; otherwise it returns a bare 500. Import first saves the
 * upload as snapshot.zip in a fresh temporary directory, then starts the import with a default
 * configuration adjusted by the two flags. The file and its directory are deleted when the import
 * finishes, and the result is converted, with an ERROR status mapped to 500.
 */
package pl.dormezo.mpp.integration.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.integration.controller.converter.SnapshotExportConfigRequestConverter;
import pl.dormezo.mpp.integration.model.snapshot.export.SnapshotExportConfigRequestDto;
import pl.dormezo.mpp.integration.model.snapshot.imp.SnapshotImportResultDto;
import pl.dormezo.mpp.integration.snapshot.ImportResultConverter;
import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.TmpDirResolver;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;

@RestController
public class SnapshotControllerImpl implements SnapshotController {
   private static final Logger log = LoggerFactory.getLogger(SnapshotControllerImpl.class);
   /**
    * Each import gets its own subdirectory here, named by the current time in milliseconds and a random UUID.
    */
   private static final Path SNAPSHOT_IMPORT_TMP_PATH = TmpDirResolver.TMP_DIR
         .resolve("snapshot")
         .resolve("import");
   /**
    * Every upload gets this same name, but inside its own unique directory, so concurrent imports
    * do not overwrite each other.
    */
   private static final String SNAPSHOT_FILENAME = "snapshot.zip";

   private final SnapshotFacade snapshot;
   private final ImportResultConverter importResultConverter;
   private final SnapshotExportConfigRequestConverter requestConverter;

   @Autowired
   public SnapshotControllerImpl(SnapshotFacade snapshot, ImportResultConverter importResultConverter,
                                 SnapshotExportConfigRequestConverter requestConverter) {
      this.snapshot = snapshot;
      this.importResultConverter = importResultConverter;
      this.requestConverter = requestConverter;
   }

   @Override
   public ResponseEntity<Resource> exportSnapshot(SnapshotExportConfigRequestDto requestConfig) throws Exception {
      log.debug("Export for config: {}", requestConfig);
      // Blocks the request thread until the export future completes; a failure inside the export
      // propagates out of this method.
      SnapshotExportResult snapshotExportResult = getSnapshotExportResult(requestConfig);
      if (snapshotExportResult.isExportSuccessful()) {
         Path snapshotZipPath = snapshotExportResult.getSnapshotZipPath();
         HttpHeaders headers = buildHeadersForSnapshotFile(snapshotZipPath);
         FileSystemResource resource = new FileSystemResource(snapshotZipPath.toFile());

         return new ResponseEntity<>(resource, headers, HttpStatus.OK);
      } else {
         // A failed export produces a 500 with no body.
         return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   private HttpHeaders buildHeadersForSnapshotFile(Path snapshotZipPath) throws IOException {
      HttpHeaders headers = new HttpHeaders();
      // The download name is the last path segment of the zip produced by the export.
      headers.add("Content-Disposition", String.format("attachment; filename=%s", snapshotZipPath.getFileName()));
      headers.add("Content-Type", "application/zip");
      // The size is read from disk when the headers are built; an IOException here propagates to
      // the caller.
      headers.add("Content-Length", String.valueOf(Files.size(snapshotZipPath)));
      return headers;
   }

   private SnapshotExportResult getSnapshotExportResult(SnapshotExportConfigRequestDto requestConfig)
         throws Exception {
      // The facade receives the calling thread's security context and profile code as arguments,
      // together with a stopper from JobStopper.working(). get() waits for and unwraps the result.
      return snapshot.exportSnapshot(getSnapshotConfiguration(requestConfig), SecurityHelper.getSecurityContext(),
               LoginHelper.getCurrentProfileCode(), JobStopper.working())
            .get();
   }

   @Override
   public ResponseEntity<SnapshotImportResultDto> importSnapshot(MultipartFile snapshotFile, boolean autocommit,
                                                                 boolean considerConfigFile)
         throws ExecutionException, InterruptedException {
      // The upload is saved before the import starts. If saving fails, an IllegalArgumentException
      // is thrown and no import is launched.
      Path snapshotFilePath = convertToZipFile(snapshotFile);
      // Blocks until the import finishes. The temporary file and directory are deleted once the
      // import completes, whether or not it succeeds.
      ResponseEntity<SnapshotImportResultDto> response = launchImportSnapshot(snapshotFilePath, autocommit, considerConfigFile)
            .whenComplete((result, error) -> deleteTempDirectories(snapshotFilePath))
            .thenApply(importResultConverter)
            .thenApply(this::wrapToResponse)
            .get();

      // Reached only when the whole chain completes normally. A failed import skips the conversion
      // steps, and a deletion error thrown inside whenComplete fails the stage. Either case makes
      // get() throw ExecutionException instead.
      return response;
   }

   private ResponseEntity<SnapshotImportResultDto> wrapToResponse(SnapshotImportResultDto dto) {
      // The HTTP status follows the converted import status, while the body is returned in both
      // cases.
      return new ResponseEntity<>(dto, getResponseHttpCode(dto.getImportStatus()));
   }

   private Path convertToZipFile(MultipartFile snapshotFile) {
      // Each call builds a new unique directory, so this path must be computed once and reused for
      // both saving and deleting.
      Path snapshotFilePath = getSnapshotImportFilePath();
      try {
         // createDirectories also creates the snapshot/import parents when they are missing.
         Files.createDirectories(snapshotFilePath.getParent());
         log.info("Imported file with name: {} will be transferred to: {}", snapshotFile.getOriginalFilename(), snapshotFilePath);
         snapshotFile.transferTo(snapshotFilePath.toFile());
         return snapshotFilePath;
      } catch (IOException e) {
         // Checked I/O failures are rethrown unchecked, so callers see them as
         // IllegalArgumentException.
         throw new IllegalArgumentException(e);
      }
   }

   private Path getSnapshotImportFilePath() {
      return getUniqueImportTmpDirectory().resolve(SNAPSHOT_FILENAME);
   }

   private Path getUniqueImportTmpDirectory() {
      // The directory name is the current time in milliseconds, an underscore and a random UUID.
      // Two uploads in the same millisecond still differ by UUID.
      return SNAPSHOT_IMPORT_TMP_PATH.resolve(System.currentTimeMillis() + "_" + UUID.randomUUID());
   }

   private CompletableFuture<SnapshotImportResult> launchImportSnapshot(Path zipFilePath, boolean autocommit,
                                                                        boolean considerConfigFile) {
      // Starts from the default configuration for this zip path and overrides only the two request
      // flags.
      ImportConfiguration defaultImportConfiguration = getImportConfiguration(zipFilePath, autocommit, considerConfigFile);
      return snapshot.importSnapshot(defaultImportConfiguration, SecurityHelper.getSecurityContext(),
            LoginHelper.getCurrentProfileCode(), zipFilePath.toString());
   }

   private ImportConfiguration getImportConfiguration(Path zipFilePath, boolean autocommit,
                                                      boolean considerConfigFile) {
      ImportConfiguration defaultImportConfiguration = ImportConfiguration.createDefaultImportConfiguration(zipFilePath);
      defaultImportConfiguration.setConsiderConfigFile(considerConfigFile);
      defaultImportConfiguration.setAutocommitEnabled(autocommit);
      return defaultImportConfiguration;
   }

   private void deleteTempDirectories(Path snapshotFilePath) {
      try {
         // The file must go first, because Files.delete fails on a directory that still has
         // entries. Any other file left in the directory makes the second delete throw.
         Files.delete(snapshotFilePath);
         Files.delete(snapshotFilePath.getParent());
      } catch (IOException e) {
         throw new IllegalArgumentException(e);
      }
   }

   private HttpStatus getResponseHttpCode(GeneralImportStatus importStatus) {
      // Only ERROR maps to 500; every other import status returns 200.
      return importStatus == GeneralImportStatus.ERROR ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK;
   }

   private SnapshotConfiguration getSnapshotConfiguration(SnapshotExportConfigRequestDto requestConfig) {
      // The mapping from request fields to the export configuration lives entirely in the injected
      // converter.
      return requestConverter.getSnapshotConfiguration(requestConfig);
   }
}
