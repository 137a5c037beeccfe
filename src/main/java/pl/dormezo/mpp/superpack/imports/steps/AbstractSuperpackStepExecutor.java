/*
 * Runs one superpack import step in a fixed order through executeStep. It logs the step node's
 * attributes and copies pack-level error policies onto the node when the step declares none. It
 * then resets the progress counters and calls the subclass's execute on that node, and always logs
 * the elapsed time, even when execute throws. Subclasses report outcomes into the shared
 * ImportStatus given by setImportStatus, using the mark and register helpers. breakOrOnlyRegister
 * decides whether an error is only recorded or also aborts the step with an exception.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import static pl.dormezo.mpp.utils.Messages.message;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.PackStepXMLUtils;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnSystemErrorException;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.utils.xml.AbstractXmlElement;

public abstract class AbstractSuperpackStepExecutor<T> extends AbstractXmlElement<T> {


    private static final Logger log = LoggerFactory.getLogger(AbstractSuperpackStepExecutor.class);

    /**
     * Attribute names for the business and system error policies; processAttr looks for these on
     * the step node and writes them onto it when they are missing.
     */
    private static final String ON_BUSINESS_ERROR_CODE = "onBusinessError";
    private static final String ON_SYSTEM_ERROR_CODE = "onSystemError";

    private static final String EQUALS_CHAR = " = ";
    private static final String COMMA_SEPARATOR = " ,";
    private static final String NEXT_LINE_SEPARATOR = "<br>";


    protected final ServiceProvider serviceProvider;
    protected final ProgressListener progressListener;
    protected final IntegerProgressListener detailProgressListener;
    /**
     * Shared report that every helper below writes into without a null check, so setImportStatus
     * must be called before a step reports anything.
     */
    protected ImportStatus spImportStatus;
    protected long start;

    /**
     * DEFAULT until processAttr finds the matching attribute on the step node; it then becomes
     * ON_STEP, which stops the pack-level value from overriding it.
     */
    private ErrorStatus businessErrorStatus;

    private ErrorStatus systemErrorStatus;

    public AbstractSuperpackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        this(serviceProvider, progressListener, detailProgressListener, null);
    }

    public AbstractSuperpackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener,
                                         String currentProfileCode) {
        this.serviceProvider = serviceProvider;
        this.progressListener = progressListener;
        this.detailProgressListener = detailProgressListener;
    }

    protected abstract void execute(Node node);


    /**
     * Public entry point for a step: logging, policy defaults and counter reset must all happen
     * before execute, because execute reads the node that logStart may have changed.
     */
    public void executeStep(Node node, String businessErrorOnPack, String systemErrorOnPack) {

        // Reset on every call so that ON_STEP flags left by a previous node do not block the pack
        // defaults for this one.
        businessErrorStatus = ErrorStatus.DEFAULT;
        systemErrorStatus = ErrorStatus.DEFAULT;
        try {
            logStart(node, businessErrorOnPack, systemErrorOnPack);
            start = System.currentTimeMillis();
            resetCounters();
            execute(node);
        } finally {
            logStop(node.getNodeName());
        }
    }

    /**
     * Does nothing if no ImportStatus has been set yet.
     */
    private void resetCounters() {
        if (this.spImportStatus != null) {
            this.spImportStatus.resetHowManyExecuted();
            this.spImportStatus.resetHowManyToExecute();
        }
    }

    private void logStop(String nodeName) {
        log.info("step [{}] ends - execution time {} ms", nodeName, System.currentTimeMillis() - start);
    }

    private void logStart(Node node, String businessErrorOnPack, String systemErrorOnPack) {
        String attributes = processAttr(node, businessErrorOnPack, systemErrorOnPack);
        if (attributes.length() > 0) {
            log.info("step [{}] begins with attributes {}", node.getNodeName(), attributes);
        } else log.info("step [{}] begins - no attributes", node.getNodeName());
    }

    /**
     * Builds the log text and also changes the node: when the step has no onSystemError or
     * onBusinessError attribute and the pack passes a non-null value, that value is set as an
     * attribute. The node must then be an Element. Pack-level values only fill gaps and never
     * override what the step declares.
     */
    private String processAttr(Node node, String businessErrorOnPack, String systemErrorOnPack) {


        StringBuilder attrNameValue = new StringBuilder();
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attrData = attributes.item(i);
            updateString(attrNameValue, attrData.getNodeName(), attrData.getNodeValue(), COMMA_SEPARATOR);
            if (ON_BUSINESS_ERROR_CODE.equals(attrData.getNodeName())) {
                businessErrorStatus = ErrorStatus.ON_STEP;
            }
            if (ON_SYSTEM_ERROR_CODE.equals(attrData.getNodeName())) {
                systemErrorStatus = ErrorStatus.ON_STEP;
            }

        }

        if (systemErrorStatus == ErrorStatus.DEFAULT) {
            if (systemErrorOnPack != null) {
                ((Element) node).setAttribute(ON_SYSTEM_ERROR_CODE, systemErrorOnPack);

                // Pack-inherited entries use the pack default key as their separator, so the log
                // shows which values came from the pack rather than from the step.
                updateString(attrNameValue, ON_SYSTEM_ERROR_CODE, systemErrorOnPack, PackStepXMLUtils.getPackDefaultKey());
            }
        }

        if (businessErrorStatus == ErrorStatus.DEFAULT) {
            if (businessErrorOnPack != null) {
                ((Element) node).setAttribute(ON_BUSINESS_ERROR_CODE, businessErrorOnPack);

                updateString(attrNameValue, ON_BUSINESS_ERROR_CODE, businessErrorOnPack, PackStepXMLUtils.getPackDefaultKey());
            }
        }


        return attrNameValue.toString();
    }

    /**
     * Puts the separator, wrapped as " , %s ", between entries but not before the first, then
     * appends "name = value".
     */
    private void updateString(StringBuilder attrNameValue, String attrName, String attrValue, String separator) {
        if (attrNameValue.length() > 0) {
            attrNameValue.append(String.format(" , %s ", separator));
        }
        attrNameValue.append(attrName).append(EQUALS_CHAR).append(attrValue);
    }

    public void setImportStatus(ImportStatus importStatus) {
        this.spImportStatus = importStatus;
    }

    /**
     * Records dataMsg as an IMPORT error when it is not blank, and throws
     * PackImportOnBusinessException only when errorType is STOP.
     */
    protected void breakOrOnlyRegisterWithBusinessException(ErrorType errorType, String step, String dataMsg, String... messagesToLogWhileStop) {
        breakOrOnlyRegister(PackImportOnBusinessException::new, errorType, step, dataMsg, messagesToLogWhileStop);
    }

    protected void breakOrOnlyRegisterWithSystemException(ErrorType errorType, String step, String dataMsg, String... messagesToLogWhileStop) {
        breakOrOnlyRegister(PackImportOnSystemErrorException::new, errorType, step, dataMsg, messagesToLogWhileStop);
    }

    /**
     * With any policy other than STOP, this only records the error and returns, so callers keep
     * running after it.
     */
    private void breakOrOnlyRegister(Function<String, HyperonException> mpExceptionSupplier, ErrorType errorType, String step, String dataMsg, String... messagesToLogWhileStop) {
        if (StringUtils.isNotBlank(dataMsg)) {
            spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, dataMsg, false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        }

        if (errorType == ErrorType.STOP) {
            if (messagesToLogWhileStop.length > 0) {
                // Extra messages are added only on STOP, joined with "<br>" into one
                // VALIDATION-phase entry.
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, StringUtils.join(messagesToLogWhileStop, NEXT_LINE_SEPARATOR), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            }

            // For example, step "createRegion" with dataMsg "R1 exists" gives "(createRegion).R1
            // exists" followed by the localized skip text.
            throw mpExceptionSupplier.apply(String.format("(%s).%s %s", step, dataMsg, message("superpack.common.skip")));
        }
    }

    /**
     * Warnings always go to the IMPORT phase and never stop the step.
     */
    void registerWarningStatus(String step, String dataMsg) {
        spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, dataMsg, false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.WARNING));
    }

    protected void markNoRights(String step) {
        spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, message("superpack.common.noRights"), false,
                ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
    }

    protected void markFinished(String step) {
        spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createDoneImport(step, ""));
    }

    protected void markSkipped(String stepName, String code) {
        spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createSkipped(stepName,code, ""));
    }


    /**
     * Throws whenever the profile is missing. The failure entry is recorded first; the blank
     * dataMsg keeps breakOrOnlyRegister from adding a second IMPORT error.
     */
    void controlProfile(String stepName) {
        if (isProfileNotChosen()) {
            spImportStatus.addFileStatus(ImportStatus.FileImportStatus.createFailedImport(stepName, "", message("superpack.common.noProfile")));
            breakOrOnlyRegisterWithBusinessException(ErrorType.STOP, stepName, "");
        }

    }

    /**
     * True if the current profile code is blank or the profile service finds no profile with that
     * code.
     */
    private boolean isProfileNotChosen() {
        DomainProfileService profileService = serviceProvider.getProfileService();
        return StringUtils.isBlank(getCurrentProfileCode()) || profileService.findByCode(getCurrentProfileCode()) == null;
    }

    /**
     * Comes from the login context, not from a constructor argument; it is protected, so
     * subclasses can override it.
     */
    protected String getCurrentProfileCode() {
        return LoginHelper.getCurrentProfileCode();
    }

    /**
     * ON_PACK is never assigned here; processAttr only switches between DEFAULT and ON_STEP.
     */
    public enum ErrorStatus {
        DEFAULT,
        ON_PACK,
        ON_STEP,
        ;
    }
}
