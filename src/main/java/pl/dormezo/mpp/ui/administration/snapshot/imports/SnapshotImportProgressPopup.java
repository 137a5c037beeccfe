/*
 * Runs a snapshot import and shows its progress in a modal popup that the user cannot close, with
 * the whole job started from the constructor. The uploaded zip is copied into a fresh temporary
 * directory. An ImportConfiguration is built with a progress listener and passed to
 * snapshotFacade.importSnapshot. When the returned future completes, the popup either opens the
 * results window or closes behind a notification. The listener and the completion callbacks change
 * the UI only through UIRepaintUtil.repaint with a captured UI. Both paths that close the popup
 * also reset the poll interval that init switched on.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports;

import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.slf4j.LoggerFactory.getLogger;
import static pl.dormezo.mpp.SecurityHelper.getSecurityContext;
import static pl.dormezo.mpp.snapshot.SnapshotElement.getImportRootElements;
import static pl.dormezo.mpp.ui.Messages.enumMessage;
import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.collect.Lists;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import pl.dormezo.hyperon.ui.component.dialog.UIRepaintUtil;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.SnapshotProgressListener;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.SnapshotFacade;
import pl.dormezo.mpp.snapshot.TmpDirResolver;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.administration.snapshot.imports.model.ImportConfigurationModel;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Equality uses the Window state from super plus groupLayoutForElement, because the injected
 * services and popupUi are excluded below.
 */
@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
class SnapshotImportProgressPopup extends Window {
    private static final Logger log = getLogger(SnapshotImportProgressPopup.class);
    private static final long serialVersionUID = 122623609849943737L;
    /**
     * Vaadin poll interval in milliseconds, set while the import runs so the client fetches
     * changes made by the progress and completion callbacks.
     */
    private static final int POLL_INTERVAL = 500;
    /**
     * Root under which each import gets its own subdirectory (see getUniqueImportTmpDirectory).
     */
    private static final Path SNAPSHOT_IMPORT_TMP_PATH = TmpDirResolver.TMP_DIR.resolve("snapshot").resolve("import");
    private static final String SNAPSHOT_FILENAME = "snapshot.zip";

    /**
     * The service fields are transient and excluded from equals/hashCode, so neither serialization
     * nor equality touches them.
     */
    @EqualsAndHashCode.Exclude
    private final transient SnapshotFacade snapshotFacade;
    @EqualsAndHashCode.Exclude
    private final transient GridJobResultConverter converter;
    @EqualsAndHashCode.Exclude
    private final transient EventBusGlobal eventBusGlobal;
    @EqualsAndHashCode.Exclude
    private final transient EventBus eventBus;
    @EqualsAndHashCode.Exclude
    private final transient GuiStorage guiStorage;
    /**
     * UI captured in init so that notify repaints the UI that opened the popup, whichever context
     * the completion callback runs in.
     */
    @EqualsAndHashCode.Exclude
    private transient UI popupUi;

    /**
     * One row per import root element: child 0 is the Label and child 1 is the ProgressBar, and
     * the listener's getLabel/getProgressBar depend on that order.
     */
    private Map<SnapshotElement, HorizontalLayout> groupLayoutForElement;

    SnapshotImportProgressPopup(SnapshotFacade snapshotFacade,
                                EventBusGlobal eventBusGlobal, EventBus eventBus,
                                ImportConfigurationModel inputModel,
                                GuiStorage guiStorage) {
        super(message("snapshot.import.dialog.title"));
        this.snapshotFacade = snapshotFacade;
        this.eventBusGlobal = eventBusGlobal;
        this.eventBus = eventBus;
        this.guiStorage = guiStorage;
        converter = new GridJobResultConverter();
        // init must come before run, because the progress listener reads groupLayoutForElement and
        // notify uses popupUi, both set in init.
        init();
        run(inputModel);
    }

    private void init() {
        setId("snapshotImportProgressWindow");
        setModal(true);
        setResizable(false);
        setClosable(false);
        center();
        setWidth(500f, Sizeable.Unit.PIXELS);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(false);

        layout.setStyleName("popup");
        groupLayoutForElement = initMultipleProgressBars();
        groupLayoutForElement.values().forEach(layout::addComponent);
        setContent(layout);

        // Polling is turned off again (interval -1) in notify or createSnapshotImportWindow when
        // the popup closes.
        popupUi = UI.getCurrent();
        UI.getCurrent().setPollInterval(POLL_INTERVAL);
    }

    /**
     * Catches failures thrown before the asynchronous import starts, such as a copy failure
     * wrapped as IllegalArgumentException, and reports them as an unexpected error; later failures
     * reach handleException instead.
     */
    private void run(ImportConfigurationModel inputModel) {
        UI ui = UI.getCurrent();
        try {
            importAndDisplayResult(inputModel, ui);
        } catch (Exception e) {
            log.error("", e);
            notifyOfError();
        }
    }

    /**
     * Copies the upload to a unique tmp location, wires the progress listener bound to ui, and
     * starts the import with the current security context and profile code.
     */
    private void importAndDisplayResult(ImportConfigurationModel inputModel, UI ui) {
        Path snapshotZipFilePath = copyZipToTmp(Paths.get(inputModel.getUploadedFilename()));
        ImportConfiguration importConfiguration = new ImportConfiguration(snapshotZipFilePath, getSnapshotProgressListener(ui));
        importConfiguration.setAutocommitEnabled(inputModel.isAutocommit());
        importConfiguration.setConsiderConfigFile(inputModel.isConsiderConfigFile());
        // exceptionally sits on the thenAccept stage, so it handles both a failed import future
        // and an exception thrown inside showImportResult.
        snapshotFacade.importSnapshot(importConfiguration, getSecurityContext(), getCurrentProfileCode(), snapshotZipFilePath.toString())
                .thenAccept(this::showImportResult)
                .exceptionally(this::handleException);
    }

    private void showImportResult(SnapshotImportResult result) {
        Collection<GridJobResultDto> gridJobResultDto = converter.convert(result.getJobResultsCollection());
        displayImportResults(gridJobResultDto);
        GeneralImportStatus status = result.getImportStatus();
        // A notification appears only when there are no result rows to show and the status is
        // ERROR or WARNING; for example, WARNING with no rows gives a warning notification, while
        // ERROR with one row gives only the results window.
        if (gridJobResultDto.isEmpty() &&
                (status == GeneralImportStatus.ERROR || status == GeneralImportStatus.WARNING)) {
            notifyOfStatus(result);
        }
    }

    private void notifyOfStatus(SnapshotImportResult result) {
        Notification.Type notificationType = getNotificationType(result.getImportStatus());
        String message = getNotificationMessage(result);
        notify(message, notificationType);
    }

    /**
     * Only ERROR and WARNING reach this from showImportResult; any other status falls to an
     * assistive notification.
     */
    private Notification.Type getNotificationType(GeneralImportStatus status) {
        switch (status) {
            case ERROR:
                return Notification.Type.ERROR_MESSAGE;
            case WARNING:
                return Notification.Type.WARNING_MESSAGE;
            default:
                return Notification.Type.ASSISTIVE_NOTIFICATION;
        }
    }

    /**
     * Chooses the message key by status and by whether the import supplied a cause text; a blank
     * cause such as "  " selects the plain key without it.
     */
    private String getNotificationMessage(SnapshotImportResult result) {
        String originalMessage = result.getMessage();
        GeneralImportStatus status = result.getImportStatus();
        switch (status) {
            case ERROR:
                return getErrorNotificationMessage(originalMessage);
            case WARNING:
                return getWarningNotificationMessage(originalMessage);
            default:
                return getStatusInfoNotificationMessage(originalMessage, status);
        }
    }

    private String getErrorNotificationMessage(String originalMessage) {
        return StringUtils.isBlank(originalMessage) ?
                message("snapshot.window.import.error") :
                message("snapshot.window.import.error.withCause", originalMessage);
    }

    private String getWarningNotificationMessage(String originalMessage) {
        return StringUtils.isBlank(originalMessage) ?
                message("snapshot.window.import.warning") :
                message("snapshot.window.import.warning.withCause", originalMessage);
    }

    private String getStatusInfoNotificationMessage(String originalMessage, GeneralImportStatus status) {
        return StringUtils.isBlank(originalMessage) ?
                message("snapshot.window.import.info", status) :
                message("snapshot.window.import.info.withCause", status, originalMessage);
    }

    /**
     * Returns null as the Void that exceptionally needs, so the derived future completes normally
     * after the error is reported.
     */
    private Void handleException(Throwable ex) {
        log.error(ex.getMessage(), ex);
        notifyOfError();
        return null;
    }

    private void notifyOfError() {
        notifyOfError(message("snapshot.window.import.error.unexpected.message"));
    }

    private void notifyOfError(String message) {
        notify(message, Notification.Type.ERROR_MESSAGE);
    }

    /**
     * Inside the repaint it stops polling, closes the popup and then shows the notification, so
     * the message is not left behind an open modal.
     */
    private void notify(String message, Notification.Type notificationType) {
        UIRepaintUtil.repaint(
                () -> {
                    UI.getCurrent().setPollInterval(-1);
                    close();
                    Notification.show(message, notificationType);
                }, popupUi);
    }

    /**
     * Files.copy without options fails if the target exists, which the fresh unique directory
     * prevents; an IOException is rethrown unchecked and reaches the catch in run.
     */
    private Path copyZipToTmp(Path pathOfUploadedFile) {
        Path directoryPath = getUniqueImportTmpDirectory();
        try {
            Files.createDirectories(directoryPath);
            Path uniqueImportTmpDirectory = directoryPath.resolve(SNAPSHOT_FILENAME);
            log.info("Imported file: {} will be transferred to: {}", pathOfUploadedFile, uniqueImportTmpDirectory);
            return Files.copy(pathOfUploadedFile, uniqueImportTmpDirectory);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Each import gets its own directory, named by timestamp and a random UUID, under the snapshot import tmp path
    private Path getUniqueImportTmpDirectory() {
        return SNAPSHOT_IMPORT_TMP_PATH.resolve(System.currentTimeMillis() + "_" + UUID.randomUUID());
    }

    /**
     * Assumes every reported element is a key of groupLayoutForElement. A start shows the row's
     * indeterminate bar and labels it "Element:", and a finish hides the bar and sets the finished
     * message.
     */
    private SnapshotProgressListener getSnapshotProgressListener(UI ui) {
        return new SnapshotProgressListener() {
            @Override
            public void onStartElementImport(SnapshotElement element) {
                UIRepaintUtil.repaint(() -> repaintStartBasedOnElement(element), ui);
            }

            private void repaintStartBasedOnElement(SnapshotElement element) {
                HorizontalLayout layout = groupLayoutForElement.get(element);
                getProgressBar(layout).setVisible(true);
                getLabel(layout).setValue(enumMessage(element) + ":");
            }

            @Override
            public void onFinishElementImport(SnapshotElement element) {
                UIRepaintUtil.repaint(() -> repaintFinishBasedOnElement(element), ui);
            }

            private void repaintFinishBasedOnElement(SnapshotElement element) {
                HorizontalLayout layout = groupLayoutForElement.get(element);
                getProgressBar(layout).setVisible(false);
                getLabel(layout).setValue(message("snapshot.window.import.progress.importFinished", enumMessage(element)));
            }

            private Label getLabel(HorizontalLayout layout) {
                return (Label) layout.getComponent(0);
            }

            private Component getProgressBar(HorizontalLayout layout) {
                return layout.getComponent(1);
            }
        };
    }

    /**
     * TreeMap keeps the rows in SnapshotElement's natural order in the layout; if a root element
     * repeats, the merge function keeps the later layout.
     */
    private Map<SnapshotElement, HorizontalLayout> initMultipleProgressBars() {
        return Lists.newArrayList(getImportRootElements())
                .stream()
                .collect(Collectors.toMap(k -> k, this::elementGroupLayout, (oldVal, newVal) -> newVal, TreeMap::new));
    }

    private HorizontalLayout elementGroupLayout(SnapshotElement element) {
        Label label = initLabel(element);
        // A fixed label width lines up the progress bars of all rows.
        label.setWidth(400f, Sizeable.Unit.PIXELS);
        return new HorizontalLayout(label, initProgressBar());
    }

    private ProgressBar initProgressBar() {
        ProgressBar newProgressBar = new ProgressBar();
        newProgressBar.setVisible(false);
        newProgressBar.setIndeterminate(true);
        return newProgressBar;
    }

    private Label initLabel(SnapshotElement element) {
        Label elementLabel = new Label();
        // This text stays for any element whose import never starts.
        elementLabel.setValue(message("snapshot.window.import.progress.nothingToImport", enumMessage(element)));
        return elementLabel;
    }

    /**
     * Uses the UI the popup is attached to, which is still valid because the popup closes only
     * inside the repaint.
     */
    private void displayImportResults(Collection<GridJobResultDto> gridJobResultDtoCollection) {
        UIRepaintUtil.repaint(() -> createSnapshotImportWindow(gridJobResultDtoCollection), getUI());
    }

    /**
     * Stops polling and closes the popup first. It fires the workspace element change only when
     * rows exist, then opens the results window and finally checks whether profiles need
     * reloading.
     */
    private void createSnapshotImportWindow(Collection<GridJobResultDto> gridJobResultDtoCollection) {
        UI.getCurrent().setPollInterval(-1);
        close();
        if (isNotEmpty(gridJobResultDtoCollection)) {
            eventBusGlobal.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newWSElementChange());
        }
        SnapshotImportWindow snapshotImportWindow = new SnapshotImportWindow(gridJobResultDtoCollection);
        UI.getCurrent().addWindow(snapshotImportWindow);
        refreshProfileComboBoxIfNeeded(gridJobResultDtoCollection);
    }

    /**
     * findAny makes at most one reload event fire, even if several rows qualify.
     */
    private void refreshProfileComboBoxIfNeeded(Collection<GridJobResultDto> gridJobResultDtoCollection) {
        gridJobResultDtoCollection.stream()
                .filter(this::isProfileElementAndRequiresRefresh)
                .findAny()
                .ifPresent(gridJobResultDto -> eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newReloadDomainProfilesEvent(getCurrentProfileCode())));
    }

    /**
     * A row qualifies when its element is PROFILE and its status is OK or PUBLISHED.
     */
    private boolean isProfileElementAndRequiresRefresh(GridJobResultDto gridJobResultDto) {
        return gridJobResultDto.getName().equals(SnapshotElement.PROFILE) &&
                (gridJobResultDto.getStatus().equals(GeneralImportStatus.OK) ||
                        gridJobResultDto.getStatus().equals(GeneralImportStatus.PUBLISHED));
    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

}
