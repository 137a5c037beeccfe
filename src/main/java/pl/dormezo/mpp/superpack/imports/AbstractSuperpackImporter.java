/*
 * Drives the import of a superpack archive. It first checks the current user's import right, then
 * the archive format and configuration through SuperpackFile, and then either shows properties to
 * define or processes the pack. Pack processing runs in a fixed order: it validates the process
 * XML against a schema, builds PackNodes, collects the step elements, and checks that every file
 * an import step references is in the archive. Only then does it pass the nodes to the subclass's
 * execute. Subclasses decide how problems, properties errors and the properties window are
 * presented, and they supply the two progress listeners that PackNodes receives.
 */
package pl.dormezo.mpp.superpack.imports;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.exceptions.PackValidationException;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.xml.XMLValidator;

public abstract class AbstractSuperpackImporter {
    private static final Logger log = LoggerFactory.getLogger(AbstractSuperpackImporter.class);

    protected final SuperpackFile superpackFile;
    protected final ServiceProvider serviceProvider;

    public AbstractSuperpackImporter(SuperpackFile superpackFile, ServiceProvider serviceProvider) {
        this.superpackFile = superpackFile;
        this.serviceProvider = serviceProvider;
    }

    public void importSuperpack() {
        // Takes the profile code from LoginHelper; the overload below lets a caller pass it
        // explicitly.
        importSuperpack(LoginHelper.getCurrentProfileCode());
    }

    public void importSuperpack(String currentProfileCode) {
        // The checks run in order and the first failure ends the import; a missing right is only
        // logged, and presentProblemMessageAndStop is not called for it.
        if (!UserRoleChecker.hasRight(SystemRights.SUPERPACK_IMPORT)) {
            log.warn("Logged user doesn't have permission to import Superpack.");
        } else if (!superpackFile.isCorrectFileFormat()) {
            presentProblemMessageAndStop(Messages.message("superpack.validation.noZip"));
        } else if (!superpackFile.isCorrectConfiguration()) {
            presentProblemMessageAndStop(Messages.message("superpack.validation.noConfigFile"));
        } else {
            executeProcess(currentProfileCode);
        }
    }

    private void executeProcess(String currentProfileCode) {
        try {
            // PackValidationException from either branch is logged and reported with its own
            // message.
            processPropertiesOrPack(superpackFile.isPropertiesToDefine(), currentProfileCode);
        } catch (PackValidationException e) {
            log.error("", e);
            presentProblemMessageAndStop(e.getMessage());
        }
    }

    public abstract void presentProblemMessageAndStop(String message);

    private void processPropertiesOrPack(boolean properties, String currentProfileCode) {
        if (properties) {
            processProperties();
        } else {
            processPack(currentProfileCode);
        }
    }

    public void processPack() {
        processPack(LoginHelper.getCurrentProfileCode());
    }

    /**
     * The steps run in order: validate the schema, build the nodes, collect the step elements,
     * check the files, execute; any Exception from these, execute included, is logged and reported
     * as an incorrect file with the exception's message.
     */
    public void processPack(String currentProfileCode) {
        try {
            validateProcessFile();

            PackNodes packNodes = createPackNodes(currentProfileCode);
            // A true result means stop; the problem has already been presented inside
            // checkNodesToProcess.
            if (checkNodesToProcess(packNodes)) return;
            // Problems collected by PackNodes during the file check go to presentPropertiesErrors
            // rather than to the single-message path.
            if (!packNodes.allLoadsWithCorrectFiles(superpackFile.getFilenamesToLoad())) {
                presentPropertiesErrors(packNodes.getProblems());
                return;
            }
            execute(packNodes);
        } catch (Exception e) {
            log.error("", e);
            presentProblemMessageAndStop(Messages.message("superpack.validation.incorrectFile", e.getMessage()));
        }
    }

    /**
     * Opens a new stream on the process file because validateProcessFile consumed and closed its
     * own; the inverted return value lets processPack return early on true.
     */
    private boolean checkNodesToProcess(PackNodes packNodes) throws Exception {
        try (InputStream inputStream = new FileInputStream(superpackFile.getProcessFile())) {
            if (!packNodes.hasNodesToProcess(inputStream)) {
                presentProblemMessageAndStop(Messages.message("superpack.validation.noValidSteps"));
                return true;
            }
        }
        return false;
    }

    private void validateProcessFile() throws SAXException, IOException {
        try (InputStream inputStream = new FileInputStream(superpackFile.getProcessFile())) {
            XMLValidator.validate(inputStream, "schema/mpp-pack.xsd");
        }
    }

    /**
     * Creates fresh listeners on every call through the abstract factory methods; it is protected
     * so subclasses can supply their own PackNodes.
     */
    protected PackNodes createPackNodes(String currentProfileCode) {
        return new PackNodes(initProgressListener(), initDetailProgressListener(), serviceProvider, superpackFile.getUploadedFilename(), currentProfileCode);
    }

    protected abstract void execute(PackNodes packNodes);

    protected abstract IntegerProgressListener initDetailProgressListener();

    protected abstract ProgressListener initProgressListener();

    private void processProperties() {
        //wyświetlanie propertiesów, jeżeli nie ma błędów
        try (InputStream inputStream = new FileInputStream(superpackFile.getPropertiesFile())) {
            // Schema validation comes before the controller reads the file, so a malformed file is
            // reported through the catch below instead of reaching PropertiesController.
            XMLValidator.validate(inputStream, "schema/properties.xsd");

            PropertiesController propertiesController = new PropertiesController(superpackFile);
            if (propertiesController.isValid()) {
                showPropertiesWindow(propertiesController.getProperties(), propertiesController);
            } else {
                presentPropertiesErrors(propertiesController.getProblems());
            }

        } catch (SAXException | JAXBException | IOException e) {
            log.error("", e);
            presentProblemMessageAndStop(Messages.message("superpack.validation.incorrectProperties", e.getMessage()));
        }
    }

    public abstract void presentPropertiesErrors(List<String> problems);

    public abstract void showPropertiesWindow(List<Properties.Property> properties, PropertiesController propertiesController);
}
