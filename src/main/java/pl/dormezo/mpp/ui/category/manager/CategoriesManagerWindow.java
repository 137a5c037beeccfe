/*
 * Shows a dialog for adding categories (tags) to, and removing them from, a set of elements of one
 * type, given by their ids. On construction it loads a string-keyed map of lists into
 * regionVersions and a CategoriesManagerDto holding four tag lists: one pair to add and one pair
 * to remove, each with and without regions. It builds two twin-column selects, each in a panel,
 * and a checkbox that swaps both selects between the region-wide lists and the plain lists.
 * Choosing anything in either select enables the OK button. Accepting closes the dialog and runs
 * ChangeCategoriesProcess in a progress window, which sends the chosen sets to
 * CategoryManagementService.
 */
package pl.dormezo.mpp.ui.category.manager;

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
 * Extends {@link ConfirmDialogBox} window, which is used for category management.
 */
public class CategoriesManagerWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = -8410328626394345424L;

    private static final int FIELDS_WIDTH = 300;

    private static final int BUTTONS_BETWEEN_COLUMNS_WIDTH = 42;

    private final transient CategoryManagementService catService;

    /**
     * Element type of the ids in selectedIds; passed unchanged to every service call.
     */
    private final MpElementType objectInstance;

    private final List<Integer> selectedIds;

    private final transient WorkSessionBinder workSessionBinderHelper;

    private VerticalLayout layout;

    private TwinColSelect<TagDto> addSelect;

    private TwinColSelect<TagDto> removeSelect;

    private CheckBox changeInAllRegions;

    /**
     * Filled once in fillLayout. It decides whether the checkbox is enabled, and it is sent to
     * changeCategories only when the checkbox is ticked.
     */
    private transient Map<String, List<String>> regionVersions;

    /**
     * The source of all four tag lists; the selects show copies of these lists, never the lists
     * themselves.
     */
    private transient CategoriesManagerDto dataProvider;

    public CategoriesManagerWindow(final CategoryManagementService catService,
                                   final WorkSessionBinder workSessionBinderHelper,
                                   final MpElementType objectInstance,
                                   final List<Integer> selectedIds,
                                   final MessageBoxResultHandler handler) {
        this.catService = catService;
        this.workSessionBinderHelper = workSessionBinderHelper;
        this.objectInstance = objectInstance;
        this.selectedIds = selectedIds;
        this.handler = handler;
        // fillLayout adds panels to layout, which only initBodyComponent assigns, so
        // initBodyComponent must have run before this point.
        fillLayout();
    }

    private void fillLayout() {
        // regionVersions has to be loaded first: initializeDataProvider passes it to
        // decodeCategoriesStat, and the checkbox is enabled only when it is non-empty.
        regionVersions = workSessionBinderHelper.computeWithBoundSession(false, () ->
                catService.decodeIdToCodeAndRegion(objectInstance, selectedIds));

        initializeDataProvider();

        addSelect = createAddPart(Messages.message("parametrization.tags.manager.add.title"),
                                  Messages.message("parametrization.tags.manager.add.subtitle"));
        // Both selects start with the lists without regions, which matches the checkbox starting
        // unticked.
        ListDataProvider<TagDto> addSelectProvider = createDataProvider(dataProvider.getToAddWithoutRegions());
        addSelect.setDataProvider(addSelectProvider);

        removeSelect = createAddPart(Messages.message("parametrization.tags.manager.remove.title"),
                                     Messages.message("parametrization.tags.manager.remove.subtitle"));
        ListDataProvider<TagDto> removeSelectProvider = createDataProvider(dataProvider.getSelectedWithoutRegions());
        removeSelect.setDataProvider(removeSelectProvider);

        // The checkbox gets both providers so its listener can refill them in place. It is created
        // after the selects because checkboxEvent reads addSelect and removeSelect.
        changeInAllRegions = createChangeInAllRegionsCheckBox(addSelectProvider, removeSelectProvider);

        // Added after the two panels, so it sits below them. Its ratio of 0.1 against 0.4 for each
        // panel gives it the smallest share of the height.
        layout.addComponent(changeInAllRegions);
        layout.setExpandRatio(changeInAllRegions, 0.1f);
    }

    private CheckBox createChangeInAllRegionsCheckBox(final ListDataProvider<TagDto> addSelectProvider,
                                                      final ListDataProvider<TagDto> removeSelectProvider) {
        CheckBox checkBox = new CheckBox(Messages.message("parametrization.tags.manager.regions"));
        checkBox.addValueChangeListener(event ->
                                                        checkboxEvent(addSelectProvider, removeSelectProvider, event));
        // With an empty regionVersions the region-wide lists can never be shown, and accept sends
        // an empty map.
        checkBox.setEnabled(!regionVersions.isEmpty());
        return checkBox;
    }

    private void initializeDataProvider() {
        dataProvider =
                workSessionBinderHelper.computeWithBoundSession(false, () ->
                        catService.decodeCategoriesStat(objectInstance, selectedIds, regionVersions));
        // Runs once, before any of the list getters used in fillLayout or checkboxEvent is read.
        dataProvider.prepareAllList();
    }

    private ListDataProvider<TagDto> createDataProvider(final List<TagDto> categoriesManagerDtoList) {
        // ListDataProvider.getItems returns its backing collection. Wrapping the list in a fresh
        // ArrayList lets checkboxEvent clear and refill it without emptying the lists held by
        // dataProvider.
        ListDataProvider<TagDto> removeSelectProvider = new ListDataProvider<>(new ArrayList<>());
        removeSelectProvider.getItems().addAll(categoriesManagerDtoList);
        removeSelectProvider.refreshAll();
        return removeSelectProvider;
    }

    /**
     * Switches both selects between the region-wide and plain lists. Current selections are
     * copied, and retainAll drops any item the new list does not offer, so no hidden item stays
     * selected. Matching relies on TagDto equality.
     */
    private void checkboxEvent(final ListDataProvider<TagDto> addSelectProvider,
                               final ListDataProvider<TagDto> removeSelectProvider,
                               final HasValue.ValueChangeEvent<Boolean> event) {

        // Both providers are emptied and refreshed before the new lists go in; the old selections
        // are copied only after that.
        addSelectProvider.getItems().clear();
        removeSelectProvider.getItems().clear();
        refreshProviders(addSelectProvider, removeSelectProvider);

        Set<TagDto> add = new HashSet<>(addSelect.getValue());
        Set<TagDto> remove = new HashSet<>(removeSelect.getValue());

        // A ticked checkbox (true) selects the region-wide lists. Example: if the region-wide add
        // list lacks tag T, a selected T is dropped by retainAll.
        if (event.getValue()) {
            addSelectProvider.getItems().addAll(dataProvider.getToAddForRegions());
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

        // setValue fires the selects' value change listener, so valueChanged re-evaluates the OK
        // button for the trimmed selections.
        addSelect.setValue(add);
        removeSelect.setValue(remove);
    }

    private void refreshProviders(final ListDataProvider<TagDto> addSelectProvider,
                                  final ListDataProvider<TagDto> removeSelectProvider) {
        addSelectProvider.refreshAll();
        removeSelectProvider.refreshAll();
    }

    private void valueChanged() {
        Set<TagDto> selectedToAdd = addSelect.getValue();
        Set<TagDto> selectedToRemove = removeSelect.getValue();
        // Button 0 is the OK button turned off in initBodyComponent. Example: add empty and remove
        // holding one tag gives enabled; both empty gives disabled.
        getButtons().get(0).setEnabled(!selectedToAdd.isEmpty() || !selectedToRemove.isEmpty());
    }

    @Override
    public void accept() {
        // The dialog is closed before the security check, so when there is no context the user
        // sees only the notification and no category changes are made.
        close();
        ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("parametrization.tags.manager.progress.title"))
                .withHandler(handler);
        SecurityContext sc = SecurityHelper.getSecurityContext();
        if (sc == null) {
            Notification.show(Messages.message("common.autorization.failure"));
            return;
        }
        // The process gets the security context and current UI captured here on the calling
        // thread.
        progress.runProgress(new ChangeCategoriesProcess(progress, sc, UI.getCurrent()));
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        // 690 px leaves room for each select's width of 300 + 42 + 300 = 642 px.
        setWidth(690f, Unit.PIXELS);
        setHeight(700f, Unit.PIXELS);
        setCaption(Messages.message("parametrization.tags.manager.title"));
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setHeight(99f, Unit.PERCENTAGE);

        // turn off 'Ok' button.
        getButtons().get(0).setEnabled(false);
        getButtons().get(0).setWidth(180f, Unit.PIXELS);

        return layout;
    }

    /**
     * Order of calls sets the layout: the add panel is created first and so sits above the remove
     * panel. Both selects share the valueChanged listener.
     */
    private TwinColSelect<TagDto> createAddPart(final String title, final String columnSuffix) {

        TwinColSelect<TagDto> tCSelect = new TwinColSelect<>();
        tCSelect.setLeftColumnCaption(Messages.message("parametrization.tags.manager.left.subtitle"));
        tCSelect.setRightColumnCaption(
                Messages.message("parametrization.tags.manager.right.subtitle", columnSuffix));
        // Two 300 px columns plus 42 px for the move buttons between them.
        tCSelect.setWidth(FIELDS_WIDTH + BUTTONS_BETWEEN_COLUMNS_WIDTH + FIELDS_WIDTH, Unit.PIXELS);
        tCSelect.setHeight(100f, Unit.PERCENTAGE);
        tCSelect.setRows(0);
        tCSelect.setItemCaptionGenerator(category ->
                                                 category.getName());
        tCSelect.addValueChangeListener(event ->
                valueChanged());

        Panel addPanel = Panels.nestedPanel(title);
        addPanel.setHeight(100f, Unit.PERCENTAGE);
        addPanel.setContent(tCSelect);
        layout.addComponent(addPanel);
        layout.setExpandRatio(addPanel, 0.4f);
        return tCSelect;
    }

    /**
     * Inner class, so it reads the dialog's selects, checkbox and services directly when it runs.
     */
    class ChangeCategoriesProcess extends ProcessProgressWindow.AbstractProcess {

        ChangeCategoriesProcess(final ProcessProgressWindow progressWindow, final SecurityContext sc, final UI ui) {
            // AbstractProcess is an inner class of ProcessProgressWindow, so its constructor is
            // called through the qualified progressWindow.super.
            progressWindow.super(sc, ui);
        }

        @Override
        protected void preProcess() {
            // do nothing
        }

        @Override
        protected void runProcess(final ProcessProgressListener listener) {
            // The selections are read when the process runs, after the dialog has closed; the
            // components still hold their values.
            Set<TagDto> add = addSelect.getValue();
            Set<TagDto> remove = removeSelect.getValue();

            workSessionBinderHelper.executeWithBoundSession(false, () -> {
                catService.changeCategories(
                        objectInstance,
                        selectedIds,
                        add,
                        remove,
                        changeInAllRegions.getValue() ? regionVersions : new HashMap<>(),
                        listener);
                // Reported only after changeCategories returns, inside the same bound session; if
                // that call throws, the finish message is not sent from here.
                listener.processIsFinished(Messages.message("parametrization.tags.manager.progress.finish"));
            });
        }

        @Override
        protected void postProcess() {
            // do nothing
        }
    }
}
