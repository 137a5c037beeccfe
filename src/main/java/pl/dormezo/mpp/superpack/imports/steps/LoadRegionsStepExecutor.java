/*
 * Runs the region-loading step. It takes the first entry of the step's zip and copies it into the
 * temp work directory. The file is checked with the region Excel validator, MassRegionImporter
 * runs over it, and the base class turns the importer's outcome into the step status. JAXB and I/O
 * problems are logged and reported as system errors, while MissingRightsException marks the step
 * as lacking rights.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Node;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.region.MassRegionImporter;
import pl.dormezo.mpp.imports.region.RegionExcelReader;
import pl.dormezo.mpp.imports.region.RegionExcelValidator;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * @see pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.LoadRegions
 */
@Slf4j
public class LoadRegionsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadRegions> {

    public static final String STEP_NAME = "loadRegions";

    LoadRegionsStepExecutor(ServiceProvider serviceProvider,
            ProgressListener progressListener,
            IntegerProgressListener detailProgressListener,
            String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void execute(Node node) {
        // The whole spreadsheet counts as one unit of work, whatever it contains.
        this.spImportStatus.setHowManyToExecute(1);

        try (ZipFile zipFile = this.readNodeAndOpenZip(node, MppPack.LoadRegions.class)) {
            // Only the first entry is used; any further entries in the zip are not read.
            ZipEntry entry = zipFile.entries().nextElement();
            File outFile = resolveInTmpDir(entry.getName());
            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);

            // The import below runs only if this call returns, since a validation failure is
            // handed to business-error handling.
            validateFile(outFile);

            MassRegionImporter importer = initMassRegionImporter(outFile);
            importer.processUploadedFile();

            this.resolveImportStatus(importer, STEP_NAME, this.nodeObject.getOnBusinessError());
        } catch (JAXBException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME,
                    message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            this.breakOrOnlyRegisterWithSystemException(this.nodeObject.getOnSystemError(), STEP_NAME,
                    message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage())
            );
        } catch (MissingRightsException e) {
            this.markNoRights(LoadRegionsStepExecutor.STEP_NAME);
        }
    }

    /**
     * The entry name is appended directly to TMP_DIR, and both paths are canonicalized before
     * comparing. Example: a name with "../" segments that leaves the temp directory makes the
     * check fail. The IOException is then reported through the zip-error message, and nothing is
     * written.
     */
    private static File resolveInTmpDir(String entryName) throws IOException {
        File baseDir = new File(WorkDirUtils.TMP_DIR).getCanonicalFile();
        File outFile = new File(WorkDirUtils.TMP_DIR + entryName);
        if (!outFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return outFile;
    }

    private void validateFile(File regionExcelFile) throws IOException {
        RegionExcelValidator validator = new RegionExcelValidator();
        try (InputStream xlsInputStream = new FileInputStream(regionExcelFile)) {
            if (!validator.isFileCorrect(xlsInputStream)) {
                this.breakOrOnlyRegisterWithBusinessException(this.nodeObject.getOnBusinessError(), STEP_NAME,
                        message("superpack.loadRegions.validationError"));
            }
        }
    }

    /**
     * The node stores "don't override" flags, so each is inverted here. Example:
     * isDontOverrideRegions() true passes false for overriding regions.
     */
    private MassRegionImporter initMassRegionImporter(File outFile) {
        MassRegionImporter.Configuration configuration = MassRegionImporter.Configuration.createConfiguration(
                outFile.getAbsolutePath(), new RegionExcelReader(), null, !this.nodeObject.isDontOverrideRegions(),
                !this.nodeObject.isDontOverrideVersions());
        MassRegionImporter importer = new MassRegionImporter(
                configuration, this.serviceProvider.getMassRegionImportService());
        importer.setProgressListener(this.progressListener);
        return importer;
    }

}
