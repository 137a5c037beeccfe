/*
 * Superpack step that imports a domain definition from the first entry of a zip named by the step
 * node. execute sets the expected count to 1 and opens the zip, which also fills nodeObject. It
 * checks the profile's write right and copies the entry to a temporary file, which DomainXMLUtils
 * parses from its path. The parsed domain and an ImportConfiguration go to the domain importer
 * through tryImportDomain, and the result is mapped onto spImportStatus as done, skipped or
 * failed. Failure details pass through presentValidationErrorMessages and
 * presentValidationWarningMessages. The temporary file is deleted in the finally block on every
 * path.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.ImportException;
import pl.dormezo.mpp.imports.domain.xml.DomainXMLUtils;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.WorkDirUtils;

public class LoadDomainStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadDomain> {

   private static final Logger log = LoggerFactory.getLogger(LoadDomainStepExecutor.class);

   public static final String STEP_NAME = "loadDomain";

   public LoadDomainStepExecutor(ServiceProvider serviceProvider,
                                 ProgressListener progressListener,
                                 IntegerProgressListener detailProgressListener,
                                 String currentProfileCode) {
      super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
   }

   @Override
   public void execute(Node node) {
      // Set first so the status expects this step even if it stops early; only a completed run
      // raises the executed count.
      spImportStatus.setHowManyToExecute(1);
      // Declared outside the try so the finally block can delete the file. It stays null if the
      // step fails before the file is created.
      File outFile = null;
      try(ZipFile zipFile = readNodeAndOpenZip(node, MppPack.LoadDomain.class)) {
         AccessByProfileService accessService = serviceProvider.getAccessService();
         if (!accessService.isWriteRight(getCurrentProfileCode())) {
            markNoRights(STEP_NAME);
            return;
         }
         controlProfile(STEP_NAME);
         Enumeration<? extends ZipEntry> entries = zipFile.entries();
         ZipEntry entry = entries.nextElement();
         // only the base name of the entry is used, so the temp file stays inside the work dir
         outFile = new File(WorkDirUtils.TMP_DIR + new File(entry.getName()).getName() + "-" + System.currentTimeMillis());
         // The entry is written to disk because DomainXMLUtils.getDomain reads from a Path, not
         // from a stream.
         FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);
         // The configuration carries removeNotInFile and the profile code, so the import runs
         // under the same profile that passed the rights check.
         DomainImportContext domainImportContext = DomainImportContext.of(DomainXMLUtils.getDomain(Paths.get(outFile.getAbsolutePath())),
				 new ImportConfiguration(nodeObject.isRemoveNotInFile(), getCurrentProfileCode())
						 .withProgressListener(progressListener));
         // tryImportDomain turns any exception into an ERROR result, so control always reaches the
         // status branches below.
         DomainImportResult importResult = tryImportDomain(domainImportContext);
         if (importResult.getImportStatus().isOk()) {
            spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(STEP_NAME,""));
         } else if(importResult.getImportStatus().isSkipped()) {
            spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(STEP_NAME,null, importResult.getMessage()));
         } else {
            // A result message takes precedence over validation errors; validation warnings are
            // logged either way before the failure is routed with the onSystemError setting and an
            // empty text.
            if(importResult.getMessage() != null) {
               spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(STEP_NAME,"", importResult.getMessage()));
            } else if(importResult.isValidationError()) {
               presentValidationErrorMessages(importResult.getValidationResult().getValidationMessages());
            }
            if(importResult.isValidationWarning()) {
               presentValidationWarningMessages(importResult.getValidationResult().getValidationMessages());
            }
            breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, "");
         }
         // Collects every error registered for this step so far, including any added above, and
         // reports a non-blank text with the onBusinessError setting.
         final String error = spImportStatus.getErrors(STEP_NAME);
         if (StringUtils.isNotBlank(error)) {
            breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(), STEP_NAME, Messages.message("superpack.loadDomain.validationError", error));
         }
         markFinished(STEP_NAME);
         spImportStatus.incrementHowManyExecuted();
      } catch (ImportException e) {
         log.error("", e);
         breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, e.getMessage());
      } catch (JAXBException e) {
         log.error("", e);
         breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
      } catch (IOException e) {
         log.error("", e);
         breakOrOnlyRegisterWithSystemException(nodeObject.getOnSystemError(), STEP_NAME, Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
      } finally {
         // deleteQuietly accepts null and swallows failures, so cleanup itself cannot throw here.
         FileUtils.deleteQuietly(outFile);
      }
   }

   private DomainImportResult tryImportDomain(DomainImportContext domainImportContext) {
      try {
         return serviceProvider.getDomainImporter().importDomain(domainImportContext);
      } catch (Exception e) {
         log.error(e.getMessage(), e);
         return new DomainImportResult(GeneralImportStatus.ERROR, e.getMessage());
      }
   }

   private void presentValidationErrorMessages(Set<ValidationMessage> validationMessages) {
      // Only entries flagged as errors are kept; if there are none, nothing is registered.
      final List<ValidationMessage> criticalErrors = validationMessages.stream()
                                                                       .filter(ValidationMessage::isError)
                                                                       .collect(Collectors.toList());
      if (criticalErrors.isEmpty()) {
         return;
      }
      final StringBuilder errors = new StringBuilder();
      for (final ValidationMessage msg : criticalErrors) {
         log.warn(msg.toString());
         // Entries are joined with <br>, each written as status-level-message; two errors give
         // "S1-L1-M1<br>S2-L2-M2".
         if (errors.length() > 0) {
            errors.append("<br>");
         }
         errors.append(msg.getStatus())
               .append('-').append(msg.getLevel())
               .append('-').append(msg.getMessage());
      }
      // The summary holds the error count and the detail holds the joined list.
      breakOrOnlyRegisterWithBusinessException(nodeObject.getOnBusinessError(),
                                               STEP_NAME,
                                               Messages.message("superpack.loadDomain.errors", criticalErrors.size()),
                                               errors.toString());
   }

   private void presentValidationWarningMessages(Set<ValidationMessage> validationMessages) {

      // Warnings are only logged; they are not added to the import status.
      final List<ValidationMessage> warningMessages = validationMessages.stream()
                                                                        .filter(ValidationMessage::isWarning)
                                                                        .collect(Collectors.toList());
      if (warningMessages.isEmpty()) {
         return;
      }
      for (final ValidationMessage msg : warningMessages) {
         log.warn(msg.toString());
      }
   }
}
