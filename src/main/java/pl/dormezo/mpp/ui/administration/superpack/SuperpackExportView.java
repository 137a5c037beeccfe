/*
 * Builds the superpack definition editor: a grid of pack steps, a column of step-type buttons
 * beside it, and toolbar buttons that save, load, show or package the definition. The grid's list
 * data provider is the one shared state; adding, removing, loading and drag reordering all change
 * its list and then refresh it. Clicking a row rebuilds a DefaultBody editor for that step in
 * propertiesLayout. Show and package convert the grid items to XML, write it to a temporary work
 * directory, check it against XSD schemas, then show it or hand it to an export progress window;
 * the temporary save exports unchecked XML.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.FooterRow;
import com.vaadin.ui.components.grid.GridRowDragger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.hyperon.ui.component.dialog.ExportProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.factory.PanelButtons;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiSuperpackProcessor;
import pl.dormezo.mpp.ui.administration.superpack.export.PackImporter;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.region.scheduler.XMLDialog;
import pl.dormezo.mpp.util.ui.CaptionGenerator;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FilesProvider;
import pl.dormezo.mpp.utils.WorkDirUtils;
import pl.dormezo.mpp.utils.xml.XMLValidator;

/**
 * Superpack export main view
 *
 */
class SuperpackExportView extends AbstractPanelView {
    private static final Logger log = LoggerFactory.getLogger(SuperpackExportView.class);
    private static final long serialVersionUID = -585227852564562707L;
    /**
     * Serves as both the caption and the column id of the remove column; the footer join looks the
     * column up by this id.
     */
    private static final String PROPERTY_X = "x";
    /**
     * Supplies profiles, the region service, the export service provider and session state. Being
     * transient, it is not serialized with the view.
     */
    private transient SuperpackExportPresenter presenter;
    /**
     * Last clicked or added step, compared by reference to tell whether a click moved to a
     * different row.
     */
    private transient GuiPackStepBean previous;
    private VerticalLayout propertiesLayout;
    private VerticalLayout mainLayout;
    private Grid<GuiPackStepBean> grid;
    /**
     * Backing list for the grid, in display order. Code that changes the list must call refreshAll
     * afterwards so the grid shows the change.
     */
    private ListDataProvider<GuiPackStepBean> gridDataProvider;

    /**
     * Instantiates a new Superpack export view.
     *
     * @param presenter the superpack export presenter
     */
    SuperpackExportView(SuperpackExportPresenter presenter) {
        super(Messages.message("treeMenu.tools.superpack.export"));
        this.presenter = presenter;
        initLayout();
    }

    /**
     * mainLayout must exist before addGridLayout runs, because addGridLayout adds the step table
     * to it.
     */
    private void initLayout() {
        setSizeFull();
        Panel panel = Panels.nestedPanel();
        panel.setSizeFull();
        mainLayout = Layouts.verticalLayoutWithoutSpacing();
        addButtons();
        addGridLayout();
        panel.setContent(mainLayout);
        addComponent(panel);
    }

    private void addGridLayout() {
        HorizontalLayout tableLayout = Layouts.horizontalLayoutWithoutMargin();
        tableLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        VerticalLayout packDefinition = Layouts.verticalLayoutWithoutMargin();
        packDefinition.addComponent(createGrid());
        propertiesLayout = Layouts.verticalLayoutWithoutMargin();
        packDefinition.addComponent(propertiesLayout);

        Panel definitionPanel = Panels.nestedPanel(packDefinition);
        definitionPanel.setSizeFull();
        tableLayout.addComponent(definitionPanel);
        VerticalLayout packSteps = layoutWithSteps();
        tableLayout.addComponent(packSteps);

        // Splits the row width 70/30 between the definition panel and the step-button column.
        tableLayout.setExpandRatio(definitionPanel, 0.7f);
        tableLayout.setExpandRatio(packSteps, 0.3f);
        mainLayout.addComponent(tableLayout);
    }

    /**
     * createGridFooter must follow createColumns, because the footer joins cells by the column ids
     * set there.
     */
    private Grid<GuiPackStepBean> createGrid() {
        grid = Grids.nestedHyperonGrid();
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setHeightByRows(10d);
        grid.setFooterVisible(true);
        gridDataProvider = new ListDataProvider<>(new ArrayList<>());
        grid.setDataProvider(gridDataProvider);
        createColumns();
        configureDropAction();
        createGridFooter();
        grid.addItemClickListener(this::createActionForSelectedIcon);
        return grid;
    }

    private void createColumns() {
        // The component generator returns null for valid steps, so only invalid rows show a
        // warning button in this column.
        grid.addComponentColumn(bean -> createExclamationButton(bean))
                .setStyleGenerator(bean -> "superpack-export-error-button-padding")
                .setId("reOrder")
                .setWidth(36);
        grid.addColumn(bean -> ((BasicPackStepBean) bean).getName())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("superpack.exp.stepColumn"))
                .setDescriptionGenerator(bean -> ((BasicPackStepBean) bean).getName())
                .setExpandRatio(15)
                .setId("name");
        grid.addColumn(bean -> ((PackStepBean) bean).getDescription())
                .setCaption(CaptionGenerator.generateCaptionWithUpperCase("superpack.exp.descColumn"))
                .setDescriptionGenerator(bean -> ((PackStepBean) bean).getDescription())
                .setExpandRatio(30)
                .setId("description");
        grid.addComponentColumn(bean -> createRemoveButton(bean))
                .setCaption(PROPERTY_X)
                .setStyleGenerator(bean -> "v-align-center")
                .setId(PROPERTY_X)
                .setWidth(39);
        // Repeats the footer visibility already set in createGrid.
        grid.setFooterVisible(true);
    }

    private void configureDropAction() {
        // The dragger registers itself on the grid, so it is not stored. Rows can be dropped on or
        // between others to reorder the backing list.
        new GridRowDragger<>(grid, DropMode.ON_TOP_OR_BETWEEN);
        // Turning sorting off keeps the visible order equal to the list order that the dragger
        // rearranges.
        grid.getColumns().forEach(col -> col.setSortable(false));
    }

    private void createGridFooter() {
        // One footer row spans all four columns to show the ordering hint. The ids passed here
        // must match the setId values in createColumns.
        FooterRow footerRow = grid.prependFooterRow();
        footerRow.setStyleName("v-align-center");
        footerRow.join(footerRow.getCell("reOrder"),
                footerRow.getCell("name"),
                footerRow.getCell("description"), footerRow.getCell(PROPERTY_X)).setText(Messages.message("superpack.exp.order.tooltip"));
    }

    private Button createRemoveButton(GuiPackStepBean guiPackStepBean) {
        Button button = Buttons.removeInTableBtn();
        button.addClickListener(event -> remove(guiPackStepBean));
        return button;
    }

    /**
     * Removal only happens if the user confirms; the dialog passes true or false to
     * removeItemFromGrid.
     */
    private void remove(GuiPackStepBean guiPackStepBean) {
        ConfirmDialogBox.openConfirmSmallDialog(Messages.message("superpack.exp.delete.title"),
                Messages.message("superpack.exp.delete.msg", guiPackStepBean.getName()),
                result -> removeItemFromGrid(guiPackStepBean, result));
    }

    private void removeItemFromGrid(GuiPackStepBean guiPackStepBean, boolean result) {
        if (result) {
            // removeIf drops every item equal to the bean, so duplicates that compare equal
            // disappear together. The editor panel is then cleared even if it was showing a
            // different step.
            gridDataProvider.getItems().removeIf(bean -> bean.equals(guiPackStepBean));
            gridDataProvider.refreshAll();
            propertiesLayout.removeAllComponents();
        }
    }

    /**
     * Returns null for a valid step so its cell stays empty. Otherwise the step's error messages
     * become an HTML tooltip.
     */
    private Button createExclamationButton(GuiPackStepBean guiPackStepBean) {
        if (guiPackStepBean.isValid()) {
            return null;
        }
        Button info = GridButtons.createWarningButton();
        info.addStyleName("errorFont");
        info.setDescription(guiPackStepBean.getErrorMessages(), ContentMode.HTML);
        return info;
    }

    /**
     * previous is compared by reference and then updated to the clicked step. The editor is
     * rebuilt on every click, even when the same row is clicked twice.
     */
    private void createActionForSelectedIcon(Grid.ItemClick<GuiPackStepBean> event) {
        GuiPackStepBean packStep = event.getItem();
        if (previous != packStep) {
            if (previous != null) {

                getBody(previous);
            }
            previous = packStep;
        }
        selectItemAction(packStep);
    }

    private VerticalLayout layoutWithSteps() {
        VerticalLayout packSteps = Layouts.verticalLayoutWithoutSpacing();
        packSteps.addStyleName("first-child-margin");
        packSteps.setSizeFull();
        // Uses the public member classes of Properties, followed by those of MppPack; each class
        // becomes one step button.
        List<Class> stepsClass = new ArrayList<>(Arrays.asList(Properties.class.getClasses()));
        stepsClass.addAll(Arrays.asList(MppPack.class.getClasses()));
        stepsClass.forEach(element -> createStepButton(packSteps, element));
        return packSteps;
    }

    private void createStepButton(VerticalLayout packSteps, Class element) {
        // The caption is the class's simple name, and the tooltip is the superpack message keyed
        // by that same name.
        Button button = Buttons.styledBasicButton(Icon.PLUS, element.getSimpleName());
        button.setSizeFull();
        button.addStyleName("complex-right");
        button.addStyleName("superpack-step-button");
        button.setDescription(Messages.superpackMessage(element.getSimpleName()));
        button.addClickListener(event -> addStep(element));
        packSteps.addComponent(button);
    }

    /**
     * Toolbar order is save, load, show XML, create pack; buildButtons runs after all four are
     * registered.
     */
    private void addButtons() {
        addButton(tmpSaveButton());
        addButton(loadButton());
        addButton(xmlButton());
        addButton(createZipButton());
        buildButtons();
    }

    /**
     * Packaging first goes through the active-session check.
     */
    private Button createZipButton() {
        return PanelButtons.createExportButtonWithBasicStyle(Messages.message("superpack.exp.create.button"),
                event -> checkActiveSessionAndCreatePack());
    }

    private Button loadButton() {
        return PanelButtons.createImportButtonWithBasicStyle(Messages.message("superpack.exp.load.button"),
                event -> load());
    }

    private Button xmlButton() {
        Button button = PanelButtons.createFindUsagesButtonWithShortcut(event -> createXml(),
                Messages.message("superpack.exp.show.button"));
        button.addStyleName("mpp-button");
        return button;
    }

    private Button tmpSaveButton() {
        return PanelButtons.createSimpleSaveButton(event -> save(),
                Messages.message("superpack.exp.saveTmp.button"));
    }

    /**
     * Creates a new editor component on each call; nothing is cached between selections.
     */
    private DefaultBody getBody(GuiPackStepBean stepBean) {
        return new DefaultBody(stepBean, presenter, presenter.getAllProfiles(),
                presenter.getRegionService(), presenter.getCurrentProfileCode());
    }

    /**
     * Returns the generated XML, or null after a notification if conversion or validation fails.
     * The XML is written only so that SuperpackFile can split it into the files being validated.
     */
    private String createAndValidateXML() {
        String xml = null;
        String dirPath = WorkDirUtils.createNewWorkDirectory();
        try {
            xml = new StepsToXMLConverter(gridDataProvider.getItems()).convertToXMLDocument();
            log.info(xml);
            // The file name is appended straight to dirPath, so the work directory path is
            // expected to end with a separator.
            File file = new File(dirPath + "pack.xml");
            FileUtils.writeStringToFile(file, xml, Charset.defaultCharset());
            SuperpackFile superpackFile = new SuperpackFile(file.getAbsolutePath());
            // The properties file is checked only when the superpack file says properties must be
            // defined; the && short-circuits otherwise.
            if (superpackFile.isPropertiesToDefine() && !isValidProperties(superpackFile.getPropertiesFile())) {
                // At this point xml is already non-null, so the finally block skips the repaint
                // but still refreshes the grid and removes the directory.
                return null;
            }
            if (!isValidPack(superpackFile.getProcessFile())) {
                return null;
            }
        } catch (OblevikRuntimeException e) {
            Notification.show(Messages.message("superpack.exp.xml.problems"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
            return null;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                ClassCastException | ParserConfigurationException | IOException e) {
            Notification.show(Messages.message("superpack.exp.xml.error", e.getMessage()), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
            return null;
        } finally {
            // The repaint happens only when conversion produced no XML; a validation failure
            // leaves xml set.
            if (xml == null) {
                mainLayout.markAsDirtyRecursive();
            }
            refreshGridDataProvider();
            // Runs on every path, including early returns, so the temporary files never outlive
            // this call.
            WorkDirUtils.removeWorkDirectory(dirPath);
        }
        return xml;
    }

    /**
     * A schema violation is reported and turned into false. An IOException from opening or reading
     * the file goes to the caller.
     */
    private boolean isValidPack(String processFile) throws IOException {
        try (InputStream stream = new FileInputStream(processFile)) {
            XMLValidator.validate(stream, "schema/mpp-pack.xsd");
            return true;
        } catch (SAXException e) {
            log.error("", e);
            Notification.show(Messages.message("superpack.exp.pack.error", e.getMessage()), Notification.Type.ERROR_MESSAGE);
            return false;
        }
    }

    private boolean isValidProperties(String propertiesFile) throws IOException {
        try (InputStream stream = new FileInputStream(propertiesFile)) {
            XMLValidator.validate(stream, "schema/properties.xsd");
            return true;
        } catch (SAXException e) {
            log.error("", e);
            Notification.show(Messages.message("superpack.exp.properties.error", e.getMessage()), Notification.Type.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Collects, in grid order, the steps whose name PackNodes.isImportAction accepts; createPack
     * passes them to GuiSuperpackProcessor along with the XML.
     */
    private List<BasicPackStepBean> getExportActions() {
        List<BasicPackStepBean> result = new ArrayList<>();
        for (GuiPackStepBean item : gridDataProvider.getItems()) {
            if (PackNodes.isImportAction(item.getName())) {
                result.add(item);
            }
        }
        return result;
    }

    private void selectItemAction(GuiPackStepBean packStep) {
        // Clearing first keeps at most one editor in the panel.
        propertiesLayout.removeAllComponents();
        propertiesLayout.addComponent(getBody(packStep));
    }

    /**
     * With an active session the user must confirm in a 500 by 130 dialog first. Cancelling does
     * nothing, and without a session the pack is built at once.
     */
    private void checkActiveSessionAndCreatePack() {
        if (presenter.isSessionActive()) {
            ConfirmDialogBox.openConfirm(Messages.message("superpack.exp.activeSession.title"),
                    Messages.message("superpack.exp.activeSession.message"), 500, 130, result -> {
                        if (result) {
                            createPack();
                        }
                    });
        } else {
            createPack();
        }
    }

    private void createPack() {
        String xml = createAndValidateXML();
        // A null result means the user has already been notified.
        if (xml == null) {
            return;
        }
        FilesProvider filesProvider = new GuiSuperpackProcessor(xml, getExportActions(),
                presenter.getExportServiceProvider(), presenter.getCurrentProfileCode());
        // The definition is packed as a ZIP whose file name starts with "superpack".
        processExportParameter(Messages.message("superpack.exp.title"), "superpack", BasicExporter.FileType.ZIP, filesProvider);
    }

    private void processExportParameter(String progressWindowTitle, String filePrefix, BasicExporter.FileType fileType, FilesProvider filesProvider) {
        ExportProcessProgressWindow progress = new ExportProcessProgressWindow(progressWindowTitle);
        // Passes the current security context with the files provider, so the progress window runs
        // the export with it.
        progress.runProgress(new ExportParameter(SecurityHelper.getSecurityContext(), filesProvider, filePrefix, fileType));
    }

    /**
     * Exports the raw XML as a file starting with "pack-tmp", with no schema check and no work
     * directory. That is why IOException is not caught here.
     */
    private void save() {
        String xml;
        try {
            xml = new StepsToXMLConverter(gridDataProvider.getItems()).convertToXMLDocument();
            log.info(xml);
            FilesProvider filesProvider = new GuiSuperpackProcessor(xml, presenter.getCurrentProfileCode());
            processExportParameter(Messages.message("superpack.exp.tmp.title"), "pack-tmp", BasicExporter.FileType.XML, filesProvider);
        } catch (OblevikRuntimeException | ClassNotFoundException | InstantiationException |
                IllegalAccessException | ClassCastException | ParserConfigurationException e) {
            refreshGridDataProvider();
            Notification.show(Messages.message("superpack.exp.xml.problems"), Notification.Type.ERROR_MESSAGE);
            log.error("", e);
        }
    }

    /**
     * Create a GuiPackStepBean from the chosen step class and add it to the definition; a Property step goes first
     *
     * @param element the class of the chosen Superpack step
     */
    private void addStep(Class<?> element) {
        try {
            // Looks up the class again by its name and creates an instance through its no-argument
            // constructor.
            Class<?> stepClass = Class.forName(element.getName());
            GuiPackStepBean stepBean = new GuiPackStepBean(stepClass.newInstance());
            // A Property step goes to the front of the list: [A, B] becomes [Property, A, B].
            // Later Property steps are put in front of earlier ones.
            if ("Property".equals(stepBean.getName())) {
                List<GuiPackStepBean> currentDefinition = new ArrayList<>(gridDataProvider.getItems());
                gridDataProvider.getItems().clear();
                gridDataProvider.getItems().add(stepBean);
                gridDataProvider.getItems().addAll(currentDefinition);
            } else {
                gridDataProvider.getItems().add(stepBean);
            }
            gridDataProvider.refreshAll();
            // The new step is selected, its editor is shown, and it becomes previous, so a later
            // click on another row counts as a change.
            grid.select(stepBean);
            selectItemAction(stepBean);
            previous = stepBean;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // On failure the error is only logged; the grid stays unchanged and the user gets no
            // notification.
            log.error("", e);
        }
    }

    /**
     * Load steps from external XML file to Superpack definition table
     */
    private void load() {
        propertiesLayout.removeAllComponents();
        // The importer receives the grid's own data provider, so imported steps go straight into
        // this grid. addWindow returns at once, so the refresh below happens before the user acts
        // in the window.
        UI.getCurrent().addWindow(new PackImporter(gridDataProvider, presenter, presenter.getAllProfiles(), presenter.getRegionService(),
                presenter.getCurrentProfileCode()));
        gridDataProvider.refreshAll();
    }

    /**
     * Create and validate XML from the current Superpack definition and show it in a dialog.
     */
    private void createXml() {
        // The dialog opens only when the XML passed validation; the grid is refreshed either way.
        String xml = createAndValidateXML();
        if (xml != null) {
            new XMLDialog(xml).open();
        }
        gridDataProvider.refreshAll();
    }

    private void refreshGridDataProvider() {
        gridDataProvider.refreshAll();
    }
}
