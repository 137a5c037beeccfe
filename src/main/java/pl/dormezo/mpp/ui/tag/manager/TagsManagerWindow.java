package pl.dormezo.mpp.ui.tag.manager;

import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.ui.util.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.category.CategoriesManagerDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.ui.Messages;

/**
 * Tags manager dialog box.
 *
 */
public class TagsManagerWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = -8410328626394345424L;

    /**
     * Width of fields in px.
     */
    private static final int FIELDS_WIDTH = 300;
    /**
     * Width of buttons between columns.
     */
    private static final int BUTTONS_BETWEEN_COLUMNS_WIDTH = 42;
    /**
     * Category service.
     */
    private final transient CategoryManagementService catService;
    /**
     * {@link MpElementType} type.
     */
    private final MpElementType objectInstance;
    /**
     * List of selected ids.
     */
    private final List<Integer> selectedIds;
    /**
     * Helper to bind session.
     */
    private final transient WorkSessionBinder workSessionBinderHelper;
    /**
     * Main layout.
     */
    private VerticalLayout layout;
    /**
     * Select box for categories to add.
     */
    private TwinColSelect<TagDto> addSelect;
    /**
     * Select box for categories to remove.
     */
    private TwinColSelect<TagDto> removeSelect;
    /**
     * Checkbox for change categories in all region versions.
     */
    private CheckBox changeInAllRegions;
    /**
     * Region versions.
     */
    private transient Map<String, List<String>> regionVersions;
    /**
     * Object which has information about categories to add/remove for region/without region.
     */
    private transient CategoriesManagerDto dataProvider;

    /**
     * Construct dialog box to manage categories.
     *
     * @param catService            category service
     * @param workSessionBinderHelper        {@link WorkSessionBinder}
     * @param objectInstance        {@link MpElementType} type
     * @param selectedIds           list of selected ids
     * @param handler               handler of result message box
     */
    public TagsManagerWindow(final CategoryManagementService catService, final WorkSessionBinder workSessionBinderHelper,
                             final MpElementType objectInstance, final List<Integer> selectedIds,
                             final MessageBoxResultHandler handler) {
        super();

        this.catService = catService;
        this.workSessionBinderHelper = workSessionBinderHelper;
        this.objectInstance = objectInstance;
        this.selectedIds = selectedIds;
        this.handler = handler;

        // fillLayout adds panels to layout, which is only created in initBodyComponent, so that
        // must already have run by this point.
        fillLayout();
    }

    /**
     * Creates layout on panel.
     */
    private void fillLayout() {
        // decode  selected ids to pair code and region
        this.regionVersions = workSessionBinderHelper.computeWithBoundSession(
                false, () -> catService.decodeIdToCodeAndRegion(objectInstance, selectedIds));

        // create main object for GUI
        initializeDataProvider();

        // add select part
        addSelect = createAddPart(Messages.message("parametrization.tags.manager.add.title"),
                Messages.message("parametrization.tags.manager.add.subtitle"));
        // Both selectors start with the lists without regions, which matches the checkbox's
        // default unticked value.
        final ListDataProvider<TagDto> addSelectProvider = createDataProvider(dataProvider.getToAddWithoutRegions());
        addSelect.setDataProvider(addSelectProvider);
        //remove select part
        removeSelect = createAddPart(Messages.message("parametrization.tags.manager.remove.title"),
                Messages.message("parametrization.tags.manager.remove.subtitle"));
        final ListDataProvider<TagDto> removeSelectProvider = createDataProvider(dataProvider.getSelectedWithoutRegions());
        removeSelect.setDataProvider(removeSelectProvider);

        changeInAllRegions = createChangeInAllRegionsCheckBox(addSelectProvider, removeSelectProvider);
        // The checkbox is added after both panels, so it sits below them.
        layout.addComponent(changeInAllRegions);
        layout.setExpandRatio(changeInAllRegions, 0.1f);
    }

    /**
     * Creates and initialize checkbox for changing categories in all region versions.
     * @param addSelectProvider data provider for add box
     * @param removeSelectProvider data provider for remove box
     * @return checkbox
     */
    private CheckBox createChangeInAllRegionsCheckBox(final ListDataProvider<TagDto> addSelectProvider,
                                                      final ListDataProvider<TagDto> removeSelectProvider) {
        final CheckBox checkBox = new CheckBox(Messages.message("parametrization.tags.manager.regions"));
        checkBox.addValueChangeListener(event ->
                checkboxEvent(addSelectProvider, removeSelectProvider, event));
        // When no region versions were decoded, the checkbox stays disabled, so the region lists
        // are never shown.
        checkBox.setEnabled(!regionVersions.isEmpty());
        return checkBox;
    }

    /**
     * Initialize data provider.
     * Data provider is object which help prepare data for twin selectors.
     * Object contains information about tags to add and to remove from all rows with/without regions.
     */
    private void initializeDataProvider() {
        // data for initialize GUI
        this.dataProvider = workSessionBinderHelper.computeWithBoundSession(
                false, () -> catService.decodeCategoriesStat(objectInstance, selectedIds, regionVersions));
        // This is called once, before any of the four lists is given to a selector; regionVersions
        // must already be decoded.
        dataProvider.prepareAllList();
    }

    /**
     * Creates data provider for selectors filled with given categories.
     *
     * @param categoriesManagerDtoList categories to put into the provider
     * @return basic data provider
     */
    private ListDataProvider<TagDto> createDataProvider(final List<TagDto> categoriesManagerDtoList) {
        // The provider gets its own new list because checkboxEvent clears and refills getItems()
        // in place, and the lists held by dataProvider must stay untouched for the next toggle.
        final ListDataProvider<TagDto> removeSelectProvider = new ListDataProvider<>(new ArrayList<>());
        removeSelectProvider.getItems().addAll(categoriesManagerDtoList);
        removeSelectProvider.refreshAll();

        return removeSelectProvider;
    }

    /**
     * Method is used to refresh twin selectors after change checkbox.
     *
     * @param addSelectProvider    twin selector add provider
     * @param removeSelectProvider twin selector remove provider
     * @param event                event of checkbox
     */
    private void checkboxEvent(final ListDataProvider<TagDto> addSelectProvider,
                               final ListDataProvider<TagDto> removeSelectProvider,
                               final HasValue.ValueChangeEvent<Boolean> event) {

        // clear select
        addSelectProvider.getItems().clear();
        removeSelectProvider.getItems().clear();
        refreshProviders(addSelectProvider, removeSelectProvider);

        // The selections are copied because retainAll below would otherwise change the sets held
        // by the selectors.
        final Set<TagDto> add = new HashSet<>(addSelect.getValue());
        final Set<TagDto> remove = new HashSet<>(removeSelect.getValue());
        // different source list
        if (event.getValue()) {
            addSelectProvider.getItems().addAll(dataProvider.getToAddForRegions());
            // Keeps only the selected categories that are still offered in the new list, by
            // TagDto equality. For example, a selection {A, B} and a region list {B, C} leave
            // {B}.
            add.retainAll(dataProvider.getToAddForRegions());

            removeSelectProvider.getItems().addAll(dataProvider.getSelectedForRegions());
            remove.retainAll(dataProvider.getSelectedForRegions());
        } else {
            addSelectProvider.getItems().addAll(dataProvider.getToAddWithoutRegions());
            add.retainAll(dataProvider.getToAddWithoutRegions());

            removeSelectProvider.getItems().addAll(dataProvider.getSelectedWithoutRegions());
            remove.retainAll(dataProvider.getSelectedWithoutRegions());
        }
        refreshProviders(addSelectProvider, removeSelectProvider);

        // The selection is restored only after the refresh, so it refers to items now in the
        // provider. This fires valueChanged, which updates the accept button.
        addSelect.setValue(add);
        removeSelect.setValue(remove);
    }

    /**
     * Refresh select providers after change data.
     *
     * @param addSelectProvider    twin selector add provider
     * @param removeSelectProvider twin selector remove provider
     */
    private void refreshProviders(final ListDataProvider<TagDto> addSelectProvider,
                                  final ListDataProvider<TagDto> removeSelectProvider) {
        addSelectProvider.refreshAll();
        removeSelectProvider.refreshAll();
    }

    /**
     * Method invoked after change value of twinselector.
     */
    private void valueChanged() {
        // The accept button is enabled only when at least one of the two selectors has a
        // selection.
        final Set<TagDto> selectedToAdd = addSelect.getValue();
        final Set<TagDto> selectedToRemove = removeSelect.getValue();
        getButtons().get(0).setEnabled(!(selectedToAdd.isEmpty() && selectedToRemove.isEmpty()));
    }

    /**
     * The dialog is closed first. Without a security context only a notification is shown, and no
     * category is changed.
     */
    @Override
    public void accept() {
        // close dialog box
        close();
        // open changing window
        final ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("parametrization.tags.manager.progress.title"))
                .withHandler(handler);
        // change categories
        SecurityContext sc = SecurityHelper.getSecurityContext();

        if (sc == null) {
            Notification.show(Messages.message("common.autorization.failure"));
            return;
        }

        // The security context and the current UI are captured while handling the click and passed
        // to the process.
        progress.runProgress(new ChangeCategoriesProcess(progress, sc, UI.getCurrent()));
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(690f, Unit.PIXELS);
        setHeight(700f, Unit.PIXELS);
        setCaption(Messages.message("parametrization.tags.manager.title"));
    }

    @Override
    protected Component initBodyComponent() {
        // The accept button starts disabled until something is selected. Like valueChanged, this
        // code treats the first button as the accept button.
        layout = new VerticalLayout();
        layout.setHeight(99f, Unit.PERCENTAGE);
        getButtons().get(0).setEnabled(false);
        getButtons().get(0).setWidth(180f, Unit.PIXELS);
        return layout;
    }

    /**
     * Creates "add" part of the window.
     *
     * @param title        title of the panel
     * @param columnSuffix suffix of the right column caption
     * @return created Twin Column Select
     */
    private TwinColSelect<TagDto> createAddPart(final String title, final String columnSuffix) {
        final TwinColSelect<TagDto> tCSelect = new TwinColSelect<>();
        tCSelect.setLeftColumnCaption(Messages.message("parametrization.tags.manager.left.subtitle"));
        tCSelect.setRightColumnCaption(Messages.message("parametrization.tags.manager.right.subtitle", columnSuffix));

        // The selector is 642 px wide (700 minus 58), inside a dialog 690 px wide.
        tCSelect.setWidth(700f - 58f, Unit.PIXELS);
        tCSelect.setHeight(100, Unit.PERCENTAGE);
        tCSelect.setRows(0);
        tCSelect.setItemCaptionGenerator(TagDto::getName);
        tCSelect.addValueChangeListener(event -> valueChanged());

        final Panel addPanel = Panels.nestedPanel(title);
        addPanel.setHeight(100, Unit.PERCENTAGE);
        addPanel.setContent(tCSelect);

        layout.addComponent(addPanel);
        // The two selector panels take 0.4 each and the checkbox takes 0.1 of the layout's height.
        layout.setExpandRatio(addPanel, 0.4f);

        return tCSelect;
    }

    class ChangeCategoriesProcess extends ProcessProgressWindow.AbstractProcess {
        ChangeCategoriesProcess(ProcessProgressWindow progressWindow, SecurityContext sc, UI ui) {
            // ChangeCategoriesProcess is an inner class of ProcessProgressWindow, so the qualified
            // super call makes progressWindow its enclosing instance.
            progressWindow.super(sc, ui);
        }

        @Override
        protected void preProcess() {

        }

        @Override
        protected void runProcess(ProcessProgressListener listener) {
            // The selections are read when the process runs, after the dialog is closed. Region
            // versions are passed only when the checkbox is ticked; otherwise an empty map is
            // passed.
            final Set<TagDto> add = addSelect.getValue();
            final Set<TagDto> remove = removeSelect.getValue();
            // open binded session and make changes
            workSessionBinderHelper.executeWithBoundSession(false, () -> {
                //change categories
                catService.changeCategories(objectInstance, selectedIds, add, remove,
                        (changeInAllRegions.getValue() ? regionVersions : new HashMap<>()), listener);
                // The finish message is reported inside the bound session and only after
                // changeCategories has returned.
                listener.processIsFinished(Messages.message("parametrization.tags.manager.progress.finish"));
            });
        }

        @Override
        protected void postProcess() {

        }
    }
}
