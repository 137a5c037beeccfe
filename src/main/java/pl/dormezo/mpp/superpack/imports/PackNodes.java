/*
 * Parses a pack's process XML into an ordered list of top-level step elements and picks one
 * executor per distinct element name through StepFactory. It runs the steps in document order and
 * records a per-step result in PackImportStatus. The calls must come in order: hasNodesToProcess
 * fills nodes and stepsToProcess, allLoadsWithCorrectFiles fills problems with missing archive
 * entries, and execute then extracts files for import steps and runs each executor.
 * stepImportStatus is shared mutable state: it is reset for each node and read by getStepStatus
 * and cancel. A business error marks the pack as interrupted by the user, which stops the loop
 * before the next node.
 */
package pl.dormezo.mpp.superpack.imports;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.PackSteps;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnBusinessException;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportOnSystemErrorException;
import pl.dormezo.mpp.superpack.imports.steps.AbstractLoadsStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.AbstractMultiloadStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.AbstractSuperpackStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.StepFactory;
import pl.dormezo.mpp.superpack.imports.steps.StepFactoryImpl;
import pl.dormezo.mpp.utils.Messages;

public class PackNodes {
    private static final Logger log = LoggerFactory.getLogger(PackNodes.class);

    /**
     * The three prefixes are compared against lower-cased node names in isImportAction.
     */
    private static final String LOAD_PREFIX = "load";
    private static final String DELETE_PREFIX = "delete";
    private static final String MULTI_PREFIX = "multiload";


    protected final ProgressListener progressListener;
    protected final IntegerProgressListener detailProgressListener;
    protected final ServiceProvider serviceProvider;

    /**
     * Created in the constructor with the uploaded file name; it gathers one StepStatus for each
     * node that execute reaches.
     */
    private PackImportStatus importStatus;
    /**
     * Status of the step now running; it is null when the current node has no executor.
     */
    private ImportStatus stepImportStatus;
    /**
     * Element children of the root in document order; repeated names are kept as separate steps.
     */
    private List<Node> nodes = new ArrayList<>();

    /**
     * Keyed by node name, so several elements with the same name share one executor instance.
     */
    private Map<String, AbstractSuperpackStepExecutor> stepsToProcess = new HashMap<>();
    /**
     * Missing-file messages from allLoadsWithCorrectFiles; the list is never cleared.
     */
    private List<String> problems = new ArrayList<>();
    private String nodeDescription;
    /**
     * Set to true when a setVersion, resetVersions, scheduleVersion or setProfile step is present.
     */
    protected boolean statusToRefresh;
    /**
     * Both error fields are passed to every later executeStep call, and once set they stay set.
     */
    private String systemErrorOnPack;
    private String businessErrorOnPack;
    private StepFactory stepFactory;
    private final String currentProfileCode;


    /**
     * Delegates to the four-argument constructor, which reads the profile code from LoginHelper;
     * all collaborators are null.
     */
    PackNodes() {
        this(null, null, null, null);
    }

    public PackNodes(ProgressListener progressListener, IntegerProgressListener detailProgressListener,
                     ServiceProvider serviceProvider, String uploadedFilename) {
        this(progressListener, detailProgressListener, serviceProvider, uploadedFilename, LoginHelper.getCurrentProfileCode());
    }

    public PackNodes(ProgressListener progressListener, IntegerProgressListener detailProgressListener,
                     ServiceProvider serviceProvider, String uploadedFilename, String currentProfileCode) {
        this.currentProfileCode = currentProfileCode;
        this.progressListener = progressListener;
        this.detailProgressListener = detailProgressListener;
        this.serviceProvider = serviceProvider;
        importStatus = new PackImportStatus(uploadedFilename);
        // createStepFactory is overridable and runs inside the constructor, so an override sees
        // subclass fields before they are initialised.
        stepFactory = createStepFactory();
    }

    public String getCurrentProfileCode() {
        return currentProfileCode;
    }

    protected StepFactory createStepFactory() {
        return new StepFactoryImpl(serviceProvider, progressListener, detailProgressListener, this);
    }

    /**
     * Parses with secure processing enabled, merges adjacent text nodes and logs the whole pack.
     * It returns true only if the root has at least one element child. nodes is appended to and
     * never cleared, so each call adds the root's elements again.
     */
    boolean hasNodesToProcess(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(inputStream);
        document.getDocumentElement().normalize();
        Element root = document.getDocumentElement();
        prettyPrint(root);
        if (root.hasChildNodes()) {
            findAllNodes(root);
            return !nodes.isEmpty();
        }
        return false;
    }

    /**
     * Only load, delete and multiload steps are checked; the result is true only if problems is
     * empty, which also counts messages left from earlier calls.
     */
    boolean allLoadsWithCorrectFiles(Set<String> zipFiles) {
        for (Node node : nodes) {
            if (isImportAction(node.getNodeName())) {
                checkFileOrFiles(zipFiles, node);
            }
        }
        return CollectionUtils.isEmpty(problems);
    }

    private void checkFileOrFiles(Set<String> zipFiles, Node node) {
        if (isSimpleImport(node.getNodeName())) {
            checkFile(zipFiles, node);
        } else {
            checkFiles(zipFiles, node);
        }
    }

    private void checkFiles(Set<String> zipFiles, Node node) {
        //multiload - sprawdzenie plików
        String files = node.getAttributes().getNamedItem("files").getNodeValue();
        for (String fileToImport : files.split(",")) {
            if (!zipFiles.contains(fileToImport)) {
                problems.add(Messages.message("superpack.validation.noFileToImport", node.getNodeName(), fileToImport));
            }
        }
    }

    private void checkFile(Set<String> zipFiles, Node node) {
        //Wszystkie nody poza multiload
        String fileToImport = node.getAttributes().getNamedItem("file").getNodeValue();
        if (!zipFiles.contains(fileToImport)) {
            problems.add(Messages.message("superpack.validation.noFileToImport", node.getNodeName(), fileToImport));
        }
    }

    private boolean isSimpleImport(String nodeName) {
        // Any name starting with "multi" uses the comma-separated files attribute; for example,
        // "loadParams" uses file and "multiloadTables" uses files.
        return !nodeName.toLowerCase().startsWith("multi");
    }

    /**
     * Only direct children of the root are read; text and comment nodes are skipped, and each
     * element name gets its executor when it is first seen.
     */
    private void findAllNodes(Element root) {
        NodeList nodeList = root.getChildNodes();
        for (int count = 0; count < nodeList.getLength(); count++) {
            Node tempNode = nodeList.item(count);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                updateStepsToProcess(tempNode.getNodeName());
                nodes.add(tempNode);
            }
        }
    }

    public void execute(SuperpackFile superFile) {
        // A 1-based counter for messages, so the second of five nodes is announced as step 2 of 5.
        int howManySteps = 1;

        // The total counts every node, including those whose name has no executor.
        importStatus.setHowManySteps(nodes.size());

        for (Node node : nodes) {
            // Checked only before each node, so a cancel or business error lets the current step
            // finish and stops the loop before the next one.
            if (importStatus.isInterruptedByUser()) {
                break;
            }

            progressListener.nextFile(Messages.message("superpack.mainStep.message", howManySteps++, nodes.size(), node.getNodeName()));
            progressListener.nextFile(null, 0);
            nodeDescription = Messages.message("superpack.dialog.nodeLabel", node.getNodeName());
            try {
                executeStep(node, superFile);
                // Reached only if executeStep returns normally; nodes skipped for lack of an
                // executor also count as executed.
                importStatus.incrementHowManyExecuted();
            } catch (PackImportOnSystemErrorException e) {
                log.error("", e);
                setInterruptedBySystem(e.getMessage());
            } catch (PackImportOnBusinessException e) {
                log.error("", e);
                setBusinessErrorOnPack(e.getMessage());
            } finally {
                // A status is added for every node reached, even one that failed; other exception
                // types still propagate out of execute after this runs.
                importStatus.addStepStatus(getStepStatus(node));
            }
        }
    }

    public void cancel() {
        // Setting both flags stops the outer loop and also marks the running step's status as
        // interrupted.
        importStatus.setInterruptedByUser(true);
        if (stepImportStatus != null) {
            stepImportStatus.setInterrupted(true);
        }
    }

    public String getNodeDescription(int current, int all) {
        // For example, current 3 and all 10 append " (3/10)" to the label set for the current
        // node.
        return nodeDescription + " (" + current + "/" + all + ")";
    }

    public void setInterruptedBySystem(String message) {
        importStatus.setInterruptedBySystem(true);
        importStatus.setSystemMessage(message);
    }

    public void setSystemErrorOnPack(String CVCName) {
        // Only stores the name for later steps; it does not change importStatus.
        systemErrorOnPack = CVCName;
    }

    public void setBusinessErrorOnPack(String errorOnPack) {
        businessErrorOnPack = errorOnPack;
        importStatus.setSystemMessage(errorOnPack);
        // Marking the pack as interrupted by the user makes execute break before the next node.
        importStatus.setInterruptedByUser(true);
    }

    private void executeStep(Node node, SuperpackFile superFile) {

        // Reset first so that getStepStatus for a node without an executor records only its name.
        stepImportStatus = null;
        AbstractSuperpackStepExecutor<?> step = stepsToProcess.get(node.getNodeName());
        if (step == null) {
            return;
        }

        stepImportStatus = new ImportStatus();
        step.setImportStatus(stepImportStatus);

        // Only a single-file import sets this path, so only that extracted file is deleted below;
        // multiload extractions are not removed here.
        String insideZip = null;
        if (isImportAction(node.getNodeName())) {
            if (isSimpleImport(node.getNodeName())) {
                insideZip = unzipFile(node, superFile, step);
            } else {
                unzipFiles(node, superFile, step);
            }
        }

        try {
            step.executeStep(node, businessErrorOnPack, systemErrorOnPack);
        } finally {
            // Runs in finally, so the extracted file is deleted even when the step throws.
            if (isImportAction(node.getNodeName()) && insideZip != null) {
                FileUtils.deleteQuietly(new File(insideZip));
            }
        }
    }

    private void unzipFiles(Node node, SuperpackFile superFile, AbstractSuperpackStepExecutor<?> step) {
        String files = node.getAttributes().getNamedItem("files").getNodeValue();
        String insideZip = null;
        // Each listed file is extracted; the directory passed to the executor is the parent of the
        // last extracted path.
        for (String fileToImport : files.split(",")) {
            insideZip = unzip(node, superFile, fileToImport);
        }
        if (Objects.isNull(insideZip)) {
            log.warn("insideZip file path is null, cannot set full path");
        } else {
            ((AbstractMultiloadStepExecutor) step).setFullPath(new File(insideZip).getParent());
        }
    }

    private String unzip(Node node, SuperpackFile superFile, String fileToImport) {
        String insideZip = superFile.unzip(fileToImport);
        if (insideZip == null) {
            // An extraction that returns null becomes a business error, which stops the remaining
            // steps.
            throw new PackImportOnBusinessException(Messages.message("superpack.dialog.zipFileProblem", fileToImport, node.getNodeName()));
        }
        return insideZip;
    }

    private String unzipFile(Node node, SuperpackFile superFile, AbstractSuperpackStepExecutor<?> step) {
        //Wszystkie nody poza multiload
        String fileToImport = node.getAttributes().getNamedItem("file").getNodeValue();
        String insideZip = unzip(node, superFile, fileToImport);
        ((AbstractLoadsStepExecutor) step).setZipFileFullPath(insideZip);
        return insideZip;
    }

    private void updateStepsToProcess(String nodeName) {
        if (stepsToProcess.containsKey(nodeName)) {
            return;
        }

        // The first occurrence of a name decides its executor; later elements with that name reuse
        // it.
        stepsToProcess.put(nodeName, stepFactory.getStep(nodeName));

        switch (nodeName) {
            case "setVersion":
            case "resetVersions":
            case "scheduleVersion":
            case "setProfile":
                statusToRefresh = true;
                break;
            default:
        }
    }

    public static boolean isImportAction(String nodeName) {

        // The prefix test ignores case, so "LoadParams" and "deleteRows" match and "setVersion"
        // does not.
        return nodeName.toLowerCase().startsWith(LOAD_PREFIX) || nodeName.toLowerCase().startsWith(DELETE_PREFIX) ||
                nodeName.toLowerCase().startsWith(MULTI_PREFIX);
    }

    private PackImportStatus.StepStatus getStepStatus(Node node) {
        String nodeName = node.getNodeName();
        PackImportStatus.StepStatus stepStatus = new PackImportStatus.StepStatus(nodeName);
        if (stepImportStatus != null) {
            // If howManyToExecute is positive, the executed counts are used; otherwise the total
            // and succeeded counts are used. For example, zero to execute, 12 total and 10
            // succeeded gives 12 to process and 10 processed.
            if (stepImportStatus.getHowManyToExecute() > 0) {
                stepStatus.setToProcess(stepImportStatus.getHowManyToExecute());
                stepStatus.setProcessed(stepImportStatus.getHowManyExecuted());
            } else {
                stepStatus.setToProcess(stepImportStatus.getTotalCount());
                stepStatus.setProcessed(stepImportStatus.getSucceededCount());
            }
            // For the parameter-load step the counts are adjusted with subtractHeader.
            if (PackSteps.LOAD_PARAMS.getName().equalsIgnoreCase(nodeName)) {
                stepStatus.subtractHeader();
            }
            // Problems are added in a fixed order: skipped count, step exception, errors,
            // warnings, then failed files.
            addExplanationIfElementsWereSkipped(stepStatus);

            if (stepImportStatus.getException() != null) {
                stepStatus.addProblem(stepImportStatus.getException().getMessage());
            }
            if (stepImportStatus.isSomethingWrong()) {
                stepStatus.addProblem(stepImportStatus.getErrors(nodeName));
            }
            if (stepImportStatus.hasWarnings()) {
                stepImportStatus.getWarnings().forEach(stepStatus::addProblem);
            }

            addProblems(stepStatus);
        }

        return stepStatus;
    }

    private void addExplanationIfElementsWereSkipped(PackImportStatus.StepStatus stepStatus) {
        if (stepImportStatus.getSkippedCount() > 0) {
            stepStatus.addProblem(Messages.message("import.skippedCount", stepImportStatus.getSkippedCount()));
        }
    }

    private void addProblems(PackImportStatus.StepStatus stepStatus) {
        for (ImportStatus.FileImportStatus status : stepImportStatus.getFilesStatus()) {
            if (!status.isSucceed()) {
                // A non-blank faultInfo is preferred; otherwise the message of faultCause is used.
                if (StringUtils.isNotBlank(status.getFaultInfo())) {
                    stepStatus.addProblem(status.getFaultInfo());
                } else {
                    stepStatus.addProblem(status.getFaultCause().getMessage());
                }
            }
        }
    }

    private void prettyPrint(Node node) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Serialises the node with XMLTools and logs it at info level.
        log.info("pack :\n{}", XMLTools.getXMLAsString(node));
    }

    public PackImportStatus getImportStatus() {
        return importStatus;
    }

    public List<String> getProblems() {
        // Returns the internal list itself, so callers see later additions.
        return problems;
    }
}
