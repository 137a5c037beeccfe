/*
 * Dialog that lets the user add tags to, or remove tags from, a set of functions or parameters. On
 * construction it asks the facade for the selection's region-version map and then for tag
 * statistics, and fills two TwinColSelect lists: tags that can be added and tags currently set
 * that can be removed. A checkbox, enabled only when the selection touches some region, switches
 * both lists between the statistics' without-regions and for-regions variants. Accepting closes
 * the dialog and runs ChangeTagsProcess in a progress window; that process calls back
 * executeChangeProcess, which sends the chosen tags to the facade.
 */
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

import pl.dormezo.hyperon.ui.component.dialog.ProcessProgressWindow;
import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.category.TagManagerDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.Messages;

public class SetTagWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = -8410328626394345424L;
    private static final int FIELDS_WIDTH = 300;
    private static final int BUTTONS_BETWEEN_COLUMNS_WIDTH = 42;

    private final transient SetTagFacade setTagFacade;
    private final MpElementType objectInstance;
    private final List<Integer> selectedIds;

    private VerticalLayout layout;
    private TwinColSelect<TagDto> addSelect;
    private TwinColSelect<TagDto> removeSelect;
    private CheckBox changeInAllRegions;

    /**
     * Maps region code to version numbers; it is computed once in fillLayout and passed on only
     * when the checkbox is ticked.
     */
    private transient Map<String, List<String>> regionVersions;
    /**
     * Tag statistics object, not a Vaadin provider; it supplies the four list variants read by the
     * selects.
     */
    private transient TagManagerDto dataProvider;

    public SetTagWindow(MpElementType objectInstance,
                        List<Integer> selectedIds,
                        MessageBoxResultHandler handler,
                        SetTagFacade setTagFacade) {
        this.objectInstance = objectInstance;
        this.selectedIds = selectedIds;
        this.setTagFacade = setTagFacade;
        this.handler = handler;
        // fillLayout relies on layout, which is created in initBodyComponent, and on the facade
        // being set, so it runs last.
        fillLayout();
    }

    private void fillLayout() {
        // Region versions are fetched first because collectTagStats takes them and the checkbox's
        // enabled state depends on them.
        regionVersions = setTagFacade.extractRegions(objectInstance, selectedIds);

        initializeDataProvider();

        addSelect = createAddPart(Messages.message("parametrization.tags.manager.add.title"),
                Messages.message("parametrization.tags.manager.add.subtitle"));
        // The lists start with the without-regions variants, which matches the checkbox's initial
        // unticked state.
        ListDataProvider<TagDto> addSelectProvider = createDataProvider(dataProvider.getToAddWithoutRegions());
        addSelect.setDataProvider(addSelectProvider);

        removeSelect = createAddPart(Messages.message("parametrization.tags.manager.remove.title"),
                Messages.message("parametrization.tags.manager.remove.subtitle"));
        ListDataProvider<TagDto> removeSelectProvider = createDataProvider(dataProvider.getSelectedWithoutRegions());
        removeSelect.setDataProvider(removeSelectProvider);

        changeInAllRegions = createChangeInAllRegionsCheckBox(addSelectProvider, removeSelectProvider);
        layout.addComponent(changeInAllRegions);
        layout.setExpandRatio(changeInAllRegions, 0.1f);
    }

    private CheckBox createChangeInAllRegionsCheckBox(ListDataProvider<TagDto> addSelectProvider,
                                                      ListDataProvider<TagDto> removeSelectProvider) {
        CheckBox checkBox = new CheckBox(Messages.message("parametrization.tags.manager.regions"));
        checkBox.addValueChangeListener(event -> checkboxEvent(addSelectProvider, removeSelectProvider, event));
        // With no regional element in the selection the map is empty, so the checkbox stays
        // disabled and the lists never switch.
        checkBox.setEnabled(!regionVersions.isEmpty());

        return checkBox;
    }

    private void initializeDataProvider() {
        dataProvider = setTagFacade.collectTagStats(objectInstance, selectedIds, regionVersions);
        // prepareAllList runs before createDataProvider and checkboxEvent read the statistics'
        // lists.
        dataProvider.prepareAllList();
    }

    private ListDataProvider<TagDto> createDataProvider(List<TagDto> categoriesManagerDtoList) {
        // The provider wraps its own mutable ArrayList, so checkboxEvent can clear and refill the
        // items in place without touching the statistics' lists.
        ListDataProvider<TagDto> removeSelectProvider = new ListDataProvider<>(new ArrayList<>());
        removeSelectProvider.getItems().addAll(categoriesManagerDtoList);
        removeSelectProvider.refreshAll();

        return removeSelectProvider;
    }

    private void checkboxEvent(ListDataProvider<TagDto> addSelectProvider,
                               ListDataProvider<TagDto> removeSelectProvider,
                               HasValue.ValueChangeEvent<Boolean> event) {
        // Both lists are emptied and refreshed, then refilled with the variant that matches the
        // new checkbox state.
        addSelectProvider.getItems().clear();
        removeSelectProvider.getItems().clear();
        refreshProviders(addSelectProvider, removeSelectProvider);

        // Current selections are copied and intersected with the new variant, so a choice survives
        // only if the tag exists in the other mode; chosen {A, B} with a new add list {B, C} keeps
        // {B}. The match relies on TagDto equality.
        Set<TagDto> add = new HashSet<>(addSelect.getValue());
        Set<TagDto> remove = new HashSet<>(removeSelect.getValue());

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

        // Providers are refreshed before the trimmed selections are set, so the selected values
        // are already present in the refilled lists.
        refreshProviders(addSelectProvider, removeSelectProvider);
        addSelect.setValue(add);
        removeSelect.setValue(remove);
    }

    private void refreshProviders(ListDataProvider<TagDto> addSelectProvider,
                                  ListDataProvider<TagDto> removeSelectProvider) {
        addSelectProvider.refreshAll();
        removeSelectProvider.refreshAll();
    }

    private void valueChanged() {
        Set<TagDto> selectedToAdd = addSelect.getValue();
        Set<TagDto> selectedToRemove = removeSelect.getValue();

        // The first button, accept, is enabled only while at least one tag is chosen to add or to
        // remove.
        getButtons().get(0).setEnabled(!selectedToAdd.isEmpty() || !selectedToRemove.isEmpty());
    }

    @Override
    public void accept() {
        // The dialog closes first; without a security context only a notification is shown and no
        // change runs.
        close();

        ProcessProgressWindow progress = new ProcessProgressWindow(Messages.message("parametrization.tags.manager.progress.title"))
                .withHandler(handler);

        SecurityContext sc = SecurityHelper.getSecurityContext();

        if (sc == null) {
            Notification.show(Messages.message("common.autorization.failure"));
            return;
        }

        // The process receives this window so it can call executeChangeProcess, which reads the
        // selections still held by the closed dialog's components.
        progress.runProgress(new ChangeTagsProcess(progress, this, sc, UI.getCurrent()));
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth(690, Unit.PIXELS);
        setHeight(700, Unit.PIXELS);
        setCaption(Messages.message("parametrization.tags.manager.title"));
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setHeight(99, Unit.PERCENTAGE);

        // Accept starts disabled until valueChanged sees a selection.
        getButtons().get(0).setEnabled(false);
        getButtons().get(0).setWidth(180, Unit.PIXELS);

        return layout;
    }

    private TwinColSelect<TagDto> createAddPart(String title,
                                                     String columnSuffix) {
        TwinColSelect<TagDto> tCSelect = new TwinColSelect<>();
        tCSelect.setLeftColumnCaption(Messages.message("parametrization.tags.manager.left.subtitle"));
        tCSelect.setRightColumnCaption(Messages.message("parametrization.tags.manager.right.subtitle", columnSuffix));
        tCSelect.setWidth(642, Unit.PIXELS);
        tCSelect.setHeight(100, Unit.PERCENTAGE);
        tCSelect.setRows(0);
        // Each tag is shown in both columns by its name.
        tCSelect.setItemCaptionGenerator(t -> t.getName());
        tCSelect.addValueChangeListener(e -> valueChanged());

        Panel addPanel = Panels.nestedPanel(title);
        addPanel.setHeight(100, Unit.PERCENTAGE);
        addPanel.setContent(tCSelect);
        layout.addComponent(addPanel);
        layout.setExpandRatio(addPanel, 0.4f);

        return tCSelect;
    }

    private Set<TagDto> getTagsToRemove() {
        return removeSelect.getValue();
    }

    private Map<String, List<String>> getRegionVersions() {
        // With the checkbox unticked an empty map is passed, so the change is sent without any
        // region versions.
        return changeInAllRegions.getValue() ? regionVersions : new HashMap<>();
    }

    private Set<TagDto> getTagsToAdd() {
        return addSelect.getValue();
    }

    void executeChangeProcess(ProcessProgressListener listener) {
        // Called from ChangeTagsProcess.runProcess; it reads the selections and the checkbox state
        // at that moment.
        setTagFacade.changeTags(objectInstance, selectedIds, getTagsToAdd(), getTagsToRemove(), getRegionVersions(), listener);
    }
}
