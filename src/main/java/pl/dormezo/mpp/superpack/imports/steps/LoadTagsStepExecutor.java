/*
 * Runs the tag-loading step. It takes the first entry of the step's zip, copies it into the temp
 * work directory, and runs MassTagImporter over it with the tag import facade. The base class then
 * turns the importer's result into the step status, using the node's business-error setting. JAXB
 * and I/O failures are logged and reported as system errors, and MissingRightsException marks the
 * step as lacking rights.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import javax.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Node;

import pl.dormezo.mpp.exception.rights.MissingRightsException;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.imports.tag.MassTagImporter;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.WorkDirUtils;

/**
 * @see pl.dormezo.mpp.ui.administration.superpack.xml.MppPack.LoadTags
 */
@Slf4j
public class LoadTagsStepExecutor extends AbstractLoadsStepExecutor<MppPack.LoadTags> {

    public static final String STEP_NAME = "loadTags";

    public LoadTagsStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
            IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    @Override
    protected void execute(Node node) {
        // The whole file counts as one unit of work.
        this.spImportStatus.setHowManyToExecute(1);

        try (ZipFile zipFile = this.readNodeAndOpenZip(node, MppPack.LoadTags.class)) {
            // Only the first entry is used; any further entries are ignored.
            ZipEntry entry = zipFile.entries().nextElement();
            // The entry path is checked before any file is written.
            File outFile = resolveInTmpDir(entry.getName());

            FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), outFile);
            MassTagImporter importer = initMassTagImporter(outFile);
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
            this.markNoRights(LoadTagsStepExecutor.STEP_NAME);
        }
    }

    /**
     * The entry name is appended to TMP_DIR, and the canonical result must start with the
     * canonical temp directory. Otherwise an IOException goes to the zip-error handling above.
     */
    private static File resolveInTmpDir(String entryName) throws IOException {
        File baseDir = new File(WorkDirUtils.TMP_DIR).getCanonicalFile();
        File outFile = new File(WorkDirUtils.TMP_DIR + entryName);
        if (!outFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return outFile;
    }

    /**
     * The importer reports progress straight to the step's listener, with no filtering as in the
     * roles step.
     */
    private MassTagImporter initMassTagImporter(File outFile) {
        MassTagImporter importer = new MassTagImporter(outFile.getAbsolutePath(), this.serviceProvider.getTagImportFacade(), null);
        importer.setProgressListener(this.progressListener);
        return importer;
    }

}
