/*
 * Shows the elements of one domain collection in a filterable grid inside a collapsible section
 * and lets the user add, edit inline, copy, import, reference and remove them. The presenter's
 * element list fills a ListDataProvider whose item list is changed in place and then refreshed. A
 * non-null editableElementHolder marks edit mode, and the cell renderers, styles and read-mode
 * checks all test it. Saving goes through DomainCollectionElementValidator, then presenter.save,
 * then a reload. createDataProvider must run before the grid height and section caption are
 * computed, and addSectionButtons must run before changeActionStatus, which uses addButton without
 * a null check.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.data.ValueProvider;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import io.oblevik.runtime.model.DomainObjectImpl;
import pl.dormezo.hyperon.ui.component.ButtonStylesProvider;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Sections;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.domain.EditableElementHolder;
import pl.dormezo.mpp.ui.domain.definition.ActionCellBuilder;
import pl.dormezo.mpp.ui.domain.view.component.RemoveElementPopup;
import pl.dormezo.mpp.ui.domain.view.element.AttachedReferencesRemovalPopupBuilder;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.validator.ValidatorUtils;

class DomainCollectionElementComponent extends AbstractSectionElementComponent<DomainElementBasicDto> implements ActionCellBuilder.ActionProvider<DomainElementBasicDto> {

    private static final Logger log = LoggerFactory.getLogger(DomainCollectionElementComponent.class);

    private static final long serialVersionUID = -8709221617317317648L;
    /**
     * Accepts one or more word characters, dots, hyphens, underscores or plus signs, so "a.b-1"
     * passes and "a b" fails.
     */
    private static final String CODE_REGEX = "[\\w.\\-_+]+";
    /**
     * Code, name and element count, e.g. code "items", name "Items" and three elements give "items
     * - Items [3]".
     */
    private static final String SECTION_CAPTION_FORMAT = "%s - %s [%d]";
    private transient DomainTreeElementDto collection;
    private transient DomainCollectionViewer view;
    private transient DomainObjectImpl domainElement;
    private transient AttachedReferencesRemovalPopupBuilder popupBuilder;
    private final transient CollectionElementActionCellBuilder actionCellBuilder;
    private final transient DomainCollectionElementValidator elementValidator;
    /**
     * Null whenever no row is being edited; set by changeToEditMode and cleared by cancelEditMode.
     */
    private transient EditableElementHolder<DomainElementBasicDto> editableElementHolder;
    private ListDataProvider<DomainElementBasicDto> dataProvider;
    private Button addButton;
    private Button addReferenceButton;
    private Button addCopyButton;
    private Button addFromCsvButton;

    DomainCollectionElementComponent(final DomainCollectionActionProvider presenter, final DomainTreeElementDto collection,
                                     final TreeNode parent, final DomainCollectionViewer view, final DomainObjectImpl domainElement) {
        super(presenter, parent);
        this.collection = collection;
        this.view = view;
        this.domainElement = domainElement;
        this.actionCellBuilder = new CollectionElementActionCellBuilder(this);
        this.elementValidator = new DomainCollectionElementValidator(this);
        // The viewer is cast to DomainCollectionView, so any other DomainCollectionViewer
        // implementation fails here with a ClassCastException.
        this.popupBuilder = new AttachedReferencesRemovalPopupBuilder(((DomainCollectionView) view).getDomainReferenceService());
        setHeightUndefined();
        init();
    }

    /**
     * Replaces the items in place rather than creating a new provider, so the grid keeps its
     * provider and filter; section is null-checked for calls made before initSection has built it.
     */
    public void refresh(boolean forceReload) {
        reloadElement(forceReload);
        dataProvider.getItems().clear();
        dataProvider.getItems().addAll(getCollectionElements());
        if (section != null) {
            section.setCaption(getSectionCaption());
        }
        dataProvider.refreshAll();
    }

    private List<DomainElementBasicDto> getCollectionElements() {
        return presenter.findCollectionElements(domainElement, collection.getCode(), collection.getCollectionParentTypeCode(), view);
    }

    /**
     * Without forceReload the cached element stays as is; otherwise it is re-fetched by its path,
     * or by the root path "/" when none is held.
     */
    private void reloadElement(boolean forceReload) {
        if (forceReload) {
            if (domainElement != null) {
                domainElement = presenter.getElement(domainElement.getPath());
            } else {
                domainElement = presenter.getElement("/");
            }
        }

    }

    /**
     * addButton is used without a null check and must already exist; the other buttons go through
     * enableButton because addReferenceButton is only created when the parent has an id.
     */
    void changeActionStatus(boolean buttonsEnable) {
        boolean properToEnable = isProperToEnable(buttonsEnable);
        addButton.setEnabled(properToEnable);
        enableButton(addReferenceButton, properToEnable);
        enableButton(addCopyButton, properToEnable);
        enableButton(addFromCsvButton, properToEnable);
    }

    /**
     * For example, a single-valued collection that already holds one element yields false, so the
     * add buttons stay disabled even when buttonsEnable is true.
     */
    private boolean isProperToEnable(boolean buttonsEnable) {
        return buttonsEnable && isNotOneElementOrNotSet()
                && ((AbstractDomainCollectionActionProvider) presenter).isWriteAccessAndHasHyperonStudioModificationRight();
    }

    private boolean isNotOneElementOrNotSet() {
        return collection.isMultiple() || dataProvider.getItems().isEmpty();
    }

    private void enableButton(Button button, boolean enable) {
        if (button != null) {
            button.setEnabled(enable);
        }
    }

    @Override
    protected void initBody() {
        initGrid();
        initSection();
    }

    private void initGrid() {
        FilterGrid<DomainElementBasicDto> elementGrid = createFilterGridWithAction(this);
        Grid<DomainElementBasicDto> gridComponent = elementGrid.getGridComponent();
        // Selecting a row notifies the presenter with the element and this component's parent
        // node, the same call a click on a read-mode cell makes.
        gridComponent.addSelectionListener(event -> event.getFirstSelectedItem().ifPresent(element ->
                presenter.elementClicked(element, parent)));
        addColumns(gridComponent);
        gridComponent.setColumnOrder("code", "name", "x");
        // Height follows the item count, with at least one row, and is recomputed whenever rows
        // are added or removed locally.
        gridComponent.setHeightByRows(getGridHeight());
        gridComponent.setStyleGenerator(dto -> generateGridStyle(dto));
        // Registers filter inputs for the code and name columns; filter() reads their values
        // through grid.getFilterValue.
        elementGrid.addFilters(new FilterConfiguration.Builder().columnId("code").create(), new FilterConfiguration.Builder().columnId("name").create());
        this.grid = elementGrid;
        mainLayout.addComponent(gridComponent);
    }

    /**
     * isNew is checked first, so a new element never gets "modified-element"; a persisted head
     * element gets no extra style.
     */
    private String generateGridStyle(DomainElementBasicDto dto) {
        if (dto.isNew()) {
            return "new-element";
        } else if (!dto.isHead()) {
            return "modified-element";
        }
        return null;
    }

    private void addColumns(Grid<DomainElementBasicDto> grid) {
        // Code cells are rendered per row: an editor for the edited row, otherwise a clickable
        // label, with a reference icon for DomainReferenceDto rows.
        grid.addComponentColumn(dto ->
                createCodeCell(dto))
                .setCaption(Messages.message("domain.view.collection.code"))
                .setExpandRatio(1).setStyleGenerator(dto -> addCellStyle(dto))
                .setId("code");
        grid.addComponentColumn(createNameCell()).setCaption(Messages.message("domain.view.collection.name"))
                .setExpandRatio(2).setMinimumWidthFromContent(false)
                .setStyleGenerator(dto -> addCellStyle(dto))
                .setId("name");
        grid.getColumn("x").setWidth(72);
    }

    private String addCellStyle(DomainElementBasicDto dto) {
        return isCurrentlyEdited(dto) ? "editable-child" : null;
    }

    private AbstractComponent createCodeCell(DomainElementBasicDto dto) {
        if (isCurrentlyEdited(dto)) {
            return createCodeTextField();
        } else {
            if (dto instanceof DomainReferenceDto) {
                return createClickableReadModeGridReferenceElement(dto, dto::getCode);
            } else {
                return createClickableReadModeGridElement(dto, dto::getCode);
            }
        }
    }

    private TextField createCodeTextField() {
        TextField tf = createCellTextField();
        // Binds into the binder of the edited element, so values are written back to the DTO only
        // through this binder; codes must be non-empty, 1 to 100 characters and match CODE_REGEX,
        // so a 101-character code or "a b" is rejected.
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(ValidatorUtils.createNotEmptyTextFieldValidator(pl.dormezo.mpp.utils.Messages.message("domainElement.code")))
                .withValidator(new StringLengthValidator(pl.dormezo.mpp.utils.Messages.message("common.incorrect.code.length",
                        1, 100),
                        1, 100))
                .withValidator(new RegexpValidator(pl.dormezo.mpp.utils.Messages.message("common.incorrectCodeCharacter"), CODE_REGEX))
                .bind(dto -> dto.getCode(),
                        (dto, code) -> dto.setCode(code));
        // Puts focus on the code field whenever the edited row is rendered, so a new or edited row
        // starts at its code.
        tf.focus();
        return tf;
    }

    private TextField createCellTextField() {
        TextField tf = new TextField();
        tf.setSizeFull();
        return tf;
    }

    /**
     * Returned as a ValueProvider so the name cell is built per row at render time and reflects
     * the current edit state.
     */
    private ValueProvider<DomainElementBasicDto, AbstractComponent> createNameCell() {
        return dto -> {
            if (isCurrentlyEdited(dto)) {
                return createNameTextField();
            } else {
                return createClickableReadModeGridElement(dto, dto::getName);
            }
        };
    }

    private AbstractComponent createNameTextField() {
        TextField tf = createCellTextField();
        // Names get non-empty and 1 to 255 character checks but no character pattern, unlike
        // codes.
        editableElementHolder.getEditedElementBinder().forField(tf)
                .withValidator(ValidatorUtils.createNotEmptyTextFieldValidator(pl.dormezo.mpp.utils.Messages.message("domainElement.name")))
                .withValidator(new StringLengthValidator(pl.dormezo.mpp.utils.Messages.message("common.incorrect.name.length",
                        1, 255),
                        1, 255))
                .bind(dto -> dto.getName(),
                        (dto, name) -> dto.setName(name));
        return tf;
    }

    @Override
    protected void initSection() {
        // The state-saving key is the parent element's path joined with the collection code, which
        // gives each collection under an element its own key.
        this.section = Sections.newSectionWithBody(mainLayout, getSectionCaption())
                .withStateSaving(PathResolver.getElementPath(parent) + collection.getCode(),
                        presenter.getUserManagementService());
        addSectionButtons(this.section);
        // Runs after the buttons exist; the final state still depends on isProperToEnable, not
        // only on the true passed here.
        changeActionStatus(true);
    }

    private String getSectionCaption() {
        // A blank collection name gives just the code as the caption; otherwise the count comes
        // from the current item list, so refresh recomputes it after reloading.
        return isOneCollection() ? collection.getCode() :
                String.format(SECTION_CAPTION_FORMAT, collection.getCode(), collection.getName(), dataProvider.getItems().size());
    }

    private boolean isOneCollection() {
        return StringUtils.isBlank(collection.getName());
    }

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    /**
     * An empty collection still gets a one-row grid instead of a zero height.
     */
    private int getGridHeight() {
        int itemsSize = dataProvider.getItems().size();
        if (itemsSize == 0) {
            return 1;
        }
        return itemsSize;
    }

    private CssLayout createClickableReadModeGridReferenceElement(DomainElementBasicDto dto, Supplier<String> value) {
        return createClickableReadModeElement(dto, createReferenceIcon(), new Label(value.get()));
    }

    private CssLayout createClickableReadModeGridElement(DomainElementBasicDto dto, Supplier<String> value) {
        return createClickableReadModeElement(dto, new Label(value.get()));
    }

    private CssLayout createClickableReadModeElement(DomainElementBasicDto dto, Component... components) {
        CssLayout layout = new CssLayout(components);
        layout.setSizeFull();
        // Clicks anywhere in a read-mode cell notify the presenter in the same way as grid
        // selection.
        layout.addLayoutClickListener(event -> presenter.elementClicked(dto, parent));
        return layout;
    }

    private Label createReferenceIcon() {
        // The icon markup is rendered as HTML in a fixed 20-pixel label placed before the
        // reference's code.
        Label refIcon = new Label(ButtonStylesProvider.getIconStyle(Icon.ALIAS));
        refIcon.setContentMode(ContentMode.HTML);
        refIcon.setWidth(20, Sizeable.Unit.PIXELS);
        return refIcon;
    }

    private void addSectionButtons(AccordionSection section) {
        this.addButton = createAddButton();
        section.addSectionButton(addButton);

        // The add-reference button is only created and shown when the presenter resolves a parent
        // id for this node.
        if (((AbstractDomainCollectionActionProvider) presenter).getParentId(parent) != null) {
            createAddReference();
            section.addSectionButton(addReferenceButton);
        }
        createAddCopyButton();
        section.addSectionButton(addCopyButton);

        addFromCsvButton = createAddFromCsvButton();
        section.addSectionButton(addFromCsvButton);
    }

    private Button createAddButton() {
        Button button = Buttons.centeredStyledPanelButton(Icon.PLUS, Messages.message("common.add"));
        button.addClickListener(event -> addButtonAction());
        // The initial state comes only from the user's write right; changeActionStatus later
        // overrides it.
        button.setEnabled(UserRoleChecker.hasAnyParamWriteRight());
        return button;
    }

    private void addButtonAction() {
        log.debug("adding new collection element");
        // The new DTO exists only in the local list until saveAction persists it, and cancelling
        // removes it again.
        DomainElementBasicDto dto = new DomainElementBasicDto(collection.getId());
        dataProvider.getItems().add(dto);
        changeToEditMode(dto);
        grid.getGridComponent().setHeightByRows(getGridHeight());
    }

    private void createAddCopyButton() {
        addCopyButton = Buttons.centeredStyledPanelButton(Icon.PLUS, Messages.message("domain.view.collection.copyElement.button"));
        addCopyButton.addClickListener(event -> presenter.processAddCopy(collection, parent));
    }

    private Button createAddFromCsvButton() {
        Button button = Buttons.centeredStyledPanelButton(Icon.PLUS, Messages.message("domain.view.collection.addFromCsv.button"));
        button.addClickListener(event -> openImportFromCsvDialog());
        button.setDescription(Messages.message("domain.view.collection.addFromCsv.button.description"));
        return button;
    }

    private void openImportFromCsvDialog() {
        UI.getCurrent().addWindow(new DomainElementImportWindow(this,
                Messages.message("domain.view.collection.addFromCsv.dialog.caption")));
    }

    /**
     * Unlike the add button, this appends the element and saves it through the presenter at once,
     * with no edit mode.
     */
    void addElement(DomainElementBasicDto element) {
        dataProvider.getItems().add(element);
        presenter.save(element, parent, view);
    }

    private void createAddReference() {
        addReferenceButton = Buttons.centeredStyledPanelButton(Icon.PLUS, Messages.message("domain.view.collection.addReference"));
        addReferenceButton.addClickListener(event -> presenter.processAddReference(collection, parent));
    }

    @Override
    protected double getActionCellWidth() {
        return 74;
    }

    @Override
    protected Component generateActionCell(DomainElementBasicDto dto) {
        return actionCellBuilder.createStandardActionCell(dto);
    }

    private void processSave(DomainElementBasicDto data) {
        // The binder is validated again because this can run after a confirmation dialog; on
        // failure the row stays in edit mode and nothing is saved.
        if (editableElementHolder.getEditedElementBinder().validate().isOk()) {
            data.setCollectionId(collection.getId());
            presenter.save(data, parent, view);
            changeActionStatus(true);
            // Leaving edit mode reloads the list from the presenter, so the grid shows the stored
            // state and not the local DTO.
            cancelEditMode();
        }
    }

    private void cancelEditMode() {
        // The holder is cleared before reloading so every row renders in read mode again.
        editableElementHolder = null;
        presenter.editionStatus(false);
        reloadData();
    }

    private void reloadData() {
        log.debug("reloading data");
        dataProvider.getItems().clear();
        dataProvider.getItems().addAll(getCollectionElements());
        grid.getGridComponent().setDataProvider(dataProvider);
    }

    private boolean isCodeChange(DomainElementBasicDto data) {
        // New elements never count as a code change; for others the code is compared with the
        // snapshot taken when editing began, e.g. "a" edited to "b" counts.
        return !data.isNew() && !editableElementHolder.getPreviousElement().getCode().equals(data.getCode());
    }

    private void changeToEditMode(DomainElementBasicDto data) {
        // Keeps the edited DTO together with a copy made by the copy constructor; the copy is used
        // to restore values on cancel and to detect code changes.
        editableElementHolder = new EditableElementHolder<>(data, new DomainElementBasicDto(data));
        dataProvider.refreshAll();
        presenter.editionStatus(true);
    }

    private void removeElement(DomainElementBasicDto dto) {
        removeElement(dto, Collections.emptyList());
    }

    private void removeElement(DomainElementBasicDto dto, List<DomainReferenceDto> references) {
        // The collection id is set on the DTO before the presenter removes it.
        dto.setCollectionId(collection.getId());
        view.setCollectionElementRemoved();
        // The given references are removed together with the element.
        presenter.removeElementAndReferences(dto, parent, references);
        changeActionStatus(true);
    }

    /**
     * Reference rows get a plain confirmation and are removed with an empty list of attached
     * references.
     */
    private void openReferenceRemovalConfirmDialog(DomainElementBasicDto dto) {
        ConfirmDialogBox.openConfirmWithMessageAsHtml(Messages.message("common.confirmDelete"), getRemoveDialogMessage(dto), result -> {
            if (result) {
                log.debug("remove action confirmed for dto:{}", dto);
                removeElement(dto);
            }
        });
    }

    private String getRemoveDialogMessage(DomainElementBasicDto deletedData) {
        if (deletedData instanceof DomainReferenceDto) {
            return Messages.message("domain.view.collection.remove.reference.message", deletedData.getCode());
        } else {
            return Messages.message("domain.view.collection.remove.message", deletedData.getCode());
        }
    }

    private void openBasicElementRemovalConfirmDialog(DomainElementBasicDto dto) {
        // References to the element are fetched once and used both to build the popup content and
        // for the removal, so the user confirms exactly the list that is removed.
        List<DomainReferenceDto> references = ((DomainCollectionView) view).getReferences(dto);
        VerticalLayout deletePopupContent = popupBuilder.buildContentBasedOn(references);
        ConfirmDialogBox.MessageBoxResultHandler removingHandler = result -> {
            if (result) {
                log.debug("removing action confirmed for dto:{}", dto);
                removeElement(dto, references);
            }
        };
        // The larger popup is used only when the element has at least one reference to list.
        if (!references.isEmpty()) {
            RemoveElementPopup.openRemoveElementPopupBig(deletePopupContent, removingHandler);
        } else {
            RemoveElementPopup.openRemoveElementPopupSmall(deletePopupContent, removingHandler);
        }
    }

    @Override
    protected ListDataProvider<DomainElementBasicDto> createDataProvider() {
        // Stores the provider in the field because the caption, grid height, filtering and edit
        // actions all work on its item list.
        this.dataProvider = new ListDataProvider<>(getCollectionElements());
        return dataProvider;
    }

    int getCollectionId() {
        return collection.getId();
    }

    boolean isElementUniqueInCollection(DomainElementBasicDto element) {
        return presenter.isUniqueCodeInCollection(element, PathResolver.getElementPath(parent), collection.getCode());
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    private void filter() {
        dataProvider.clearFilters();
        // case-insensitive prefix match on both code and name filters
        dataProvider.setFilter(dto -> {
            // Filter values are read each time a row is tested, and a null value becomes "", so an
            // empty filter matches every row; e.g. code filter "AB" matches "abc" but not "xab".
            String codeFilter = normalizeValue((String) grid.getFilterValue("code"));
            String nameFilter = normalizeValue((String) grid.getFilterValue("name"));
            return normalizeValue(dto.getCode()).startsWith(codeFilter)
                    && normalizeValue(dto.getName()).startsWith(nameFilter);
        });
    }

    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    @Override
    public Consumer<DomainElementBasicDto> editAction() {
        return this::changeToEditMode;
    }

    @Override
    public Consumer<DomainElementBasicDto> removeAction() {
        return dto -> {
            log.debug("removing element:{}", dto);
            if (dto instanceof DomainReferenceDto) {
                openReferenceRemovalConfirmDialog(dto);
            } else {
                openBasicElementRemovalConfirmDialog(dto);
            }
        };
    }

    @Override
    public Consumer<DomainElementBasicDto> saveAction() {
        // Any exception from validation or saving becomes an error notification and does not
        // propagate; an invalid row stays in edit mode.
        return dto -> {
            try {
                if (isValid()) {
                    save(dto);
                }
            } catch (Exception e) {
                Notification.show(Messages.message("common.error.occurred.refresh.view"), Notification.Type.ERROR_MESSAGE);
            }
        };
    }

    private boolean isValid() {
        return elementValidator.isValid(editableElementHolder.getEditedElementBinder());
    }

    private void save(DomainElementBasicDto dto) {
        log.debug("saving element:{}", dto);
        // The collection code is set before the checks; a changed code on an element that is
        // referenced elsewhere needs the user's confirmation before processSave runs.
        dto.setCollectionCode(collection.getCollectionCode());
        if (isCodeChange(dto) && presenter.isElementInReference(dto.getId())) {
            ConfirmDialogBox.openConfirmSmallDialog(Messages.message("domain.view.collection.codeInReference.title"),
                    Messages.message("domain.view.collection.codeInReference.message"),
                    result -> {
                        if (result) {
                            processSave(dto);
                        }
                    });
        } else {
            processSave(dto);
        }
    }

    @Override
    public Consumer<DomainElementBasicDto> cancelAction() {
        // Persisted rows get their values back from the snapshot; new rows are dropped from the
        // list and the grid shrinks. In both cases edit mode ends and the list is reloaded.
        return dto -> {
            if (!dto.isNew()) {
                dto.copy(editableElementHolder.getPreviousElement());
            } else {
                dataProvider.getItems().remove(dto);
                grid.getGridComponent().setHeightByRows(getGridHeight());
            }
            cancelEditMode();
            dataProvider.refreshAll();
        };
    }

    @Override
    public boolean isReadMode() {
        // True only when no row is being edited and the presenter reports write access with
        // modification right.
        return Objects.isNull(editableElementHolder) && ((AbstractDomainCollectionActionProvider) presenter)
                .isWriteAccessAndHasHyperonStudioModificationRight();
    }

    @Override
    public boolean isCurrentlyEdited(DomainElementBasicDto dto) {
        // Rows are matched by id using Objects.equals, so a null id matches another null id.
        return Objects.nonNull(editableElementHolder) && editableElementHolder.isCurrentlyEdited(dto, (o1, o2) -> Objects.equals(o1.getId(), o2.getId()));
    }
}
