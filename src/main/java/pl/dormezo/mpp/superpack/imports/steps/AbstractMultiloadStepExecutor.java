/*
 * Runs a step that loads several files, each against its own version of a single region. execute
 * reads the step from an XML node, remembers the region version that is current for the profile,
 * and checks read rights and the region. It then walks the files and versions arrays in pairs,
 * setting each version unless it is already active and calling the subclass's executeLoad. When a
 * current version was found, the finally block sets it again, so the region returns to the version
 * the step started from. Read and zip failures go to the system-error handler, and missing regions
 * or versions go to the business-error handler.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import pl.dormezo.mpp.utils.Messages;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.xml.transform.dom.DOMResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;

public abstract class AbstractMultiloadStepExecutor<T> extends AbstractLoadsStepExecutor<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractMultiloadStepExecutor.class);
    static final String PATH_SEPARATOR = "/";
    /**
     * Set from outside through setFullPath and available to subclasses.
     */
    protected String fullPath;

    AbstractMultiloadStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener,
                                  IntegerProgressListener detailProgressListener, String currentProfileCode) {
        super(serviceProvider, progressListener, detailProgressListener, currentProfileCode);
    }

    protected abstract void nodeToObject(Node node) throws JAXBException;

    protected abstract ErrorType getOnSystemError();

    protected abstract ErrorType getOnBusinessError();

    protected abstract String getRegion();

    protected abstract String getName();

    protected abstract String[] getFiles();

    protected abstract String[] getVersions();

    protected abstract void executeLoad(String file) throws JAXBException, IOException;

    @Override
    public void execute(Node node) {
        RegionService regionService = serviceProvider.getRegionService();
        // Starts empty so that, if nodeToObject throws before the current version is looked up,
        // the finally block has nothing to restore.
        Optional<RegionVersionDto> current = Optional.empty();
        try {
            nodeToObject(node);
            current = PackUtils.getCurrentVersion(regionService, getRegion(), getCurrentProfileCode());
            AccessByProfileService accessService = serviceProvider.getAccessService();
            // Without read rights the step is marked as such and returns early; the finally block
            // still runs and sets the remembered version back.
            if (accessService.isNoReadRight(getCurrentProfileCode())) {
                markNoRights(getName());
                return;
            }
            RegionDto currentRegion = regionService.getByCode(getRegion(), getCurrentProfileCode());
            if (Objects.isNull(currentRegion)) {
                breakOrOnlyRegisterWithBusinessException(getOnBusinessError(), getName(), Messages.message("superpack.setVersion.noRegion", getRegion()));
            } else {
                checkAndSetVersion(regionService, currentRegion);
            }

        } catch (JAXBException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(getOnSystemError(), getName(), Messages.message("superpack.commonStep.readStep", node.getNodeName(), e.getMessage()));
        } catch (IOException e) {
            log.error("", e);
            breakOrOnlyRegisterWithSystemException(getOnSystemError(), getName(), Messages.message("superpack.laodSteps.zipError", node.getNodeName(), e.getMessage()));
        } finally {
            current.ifPresent(version -> PackUtils.setVersion(regionService, version));
        }

    }

    private void checkAndSetVersion(RegionService regionService, RegionDto currentRegion) throws JAXBException, IOException {
        String[] files = getFiles();
        String[] versions = getVersions();

        // The progress total is the number of files. versions is indexed by the same i, so it must
        // have at least as many entries as files.
        spImportStatus.setHowManyToExecute(files.length);
        for (int i = 0; i < files.length; i++) {
            RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), versions[i]);
            // A missing version skips that file's load but still counts as executed; for example,
            // files {a, b} with only b's version found loads b and ends with two executed.
            if (version == null) {
                breakOrOnlyRegisterWithBusinessException(getOnBusinessError(), getName(), Messages.message("superpack.setVersion.noVersion", versions[i]));
            } else {
                checkIfNotActiveAndSet(regionService, version, files[i]);
            }
            spImportStatus.incrementHowManyExecuted();

        }
        // Reached only when the loop over all pairs completes.
        markFinished(getName());

    }

    private void checkIfNotActiveAndSet(RegionService regionService, RegionVersionDto version, String file) throws JAXBException, IOException {
        // Only a version that is not yet active for the logged-in user is switched to; an already
        // active one gets an ERROR status instead, yet executeLoad still runs for the file in both
        // cases.
        if (regionService.isNotActiveVersionForUser(version.getId(), LoginHelper.getCurrentUserName())) {

            PackUtils.setVersion(regionService, version);
        } else {
            spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(getName(),
                    Messages.message("superpack.setVersion.isActive", version.getNumber()), false,
                    ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));

        }
        executeLoad(file);
    }

    Node objectToNode(Object element) {
        // A DOMResult created without a node receives a new document from the marshaller, and
        // getNode returns that document.
        DOMResult res = new DOMResult();
        JAXB.marshal(element, res);
        return res.getNode();
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }
}
