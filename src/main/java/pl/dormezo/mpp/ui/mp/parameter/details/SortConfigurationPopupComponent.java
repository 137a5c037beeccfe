/*
 * Builds a Vaadin panel where the user lists sorting methods over a parameter's output levels;
 * each row picks a level code, an order, a language, and case-sensitive and alphanumeric flags.
 * buildSortingPanelConfigurator must run first: it caches the output levels, builds the grid and
 * the add button, and fills the shared pool of unused codes. The grid shows the same list that
 * getSortingMethods returns. Each row's widgets are bound in bean mode to its SortingMethod
 * through a holder keyed by tmpId. Adding, removing and re-choosing rows move codes in and out of
 * the pool, and a level's type decides which row options are enabled.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.hyperon.ui.component.factory.Buttons.removeInTableBtn;
import static pl.dormezo.hyperon.ui.component.factory.CommonButtons.createAddButton;
import static pl.dormezo.hyperon.ui.component.factory.Grids.nestedHyperonGrid;
import static pl.dormezo.hyperon.ui.component.factory.Labels.undefinedSizeLabelWithText;
import static pl.dormezo.hyperon.ui.component.factory.Layouts.cssLayoutWithStyle;
import static pl.dormezo.mpp.ui.Messages.message;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.AbstractSingleSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.RandomUtils;

import io.oblevik.runtime.sorter.SortOrder;
import pl.dormezo.hyperon.ui.component.factory.GridButtons;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

class SortConfigurationPopupComponent {
    private final ParameterDetailsView view;
    private List<SortingMethod> sortingMethods;
    /**
     * Captions for the only two orders offered in each row's order combo; the map's key set is the
     * combo's item list.
     */
    private static final ImmutableMap<SortOrder, String> MAPPING_SORT_ORDER = ImmutableMap.of(
            SortOrder.ASC, message("parametrization.parameters.properties.sort.asc"),
            SortOrder.DESC, message("parametrization.parameters.properties.sort.desc")
    );
    /**
     * Items of every row's language combo; the combo allows no typing, so only these codes can be
     * chosen.
     */
    private static final List<String> ALLOWED_LANGUAGES = ImmutableList.of("en", "pl");
    /**
     * Row holders keyed by SortingMethod.tmpId, so a value change in one widget can reach the
     * other widgets of the same row.
     */
    private final Map<Integer, EditableComponentsHolder> outLevelToComponentsHolder;
    /**
     * Output levels cached by buildSortingPanelConfigurator; findByCodename reads them to learn a
     * code's type.
     */
    private final List<OutputLevelDto> outputLevelDtos;
    private Label noSortingMethodsLabel;
    private CssLayout descriptionTextContainer;
    private Grid<SortingMethod> sortConfigurationGrid;
    private Button addSortMethodButton;
    private VerticalLayout content;
    /**
     * Shared pool of output codes not yet used by any row; every row's code combo uses this one
     * provider, so taking or returning a code shows in all rows.
     */
    private ListDataProvider<String> outCodesComboBoxItems;

    /**
     * The list is kept, not copied; the grid edits it in place, and getSortingMethods hands it
     * back.
     */
    SortConfigurationPopupComponent(ParameterDetailsView view, List<SortingMethod> sortingMethods) {
        this.view = view;
        this.sortingMethods = sortingMethods;
        this.outLevelToComponentsHolder = new HashMap<>();
        this.outputLevelDtos = new ArrayList<>();
    }

    /**
     * Builds every component and returns the root layout. With no methods it shows the empty label
     * and a centred add button, and the description is disabled; otherwise it registers a holder
     * per existing method and shows grid, button and description.
     */
    AbstractLayout buildSortingPanelConfigurator() {
        // Filled before anything that checks a level's type, because isStringType and
        // isIntegerType throw for codes not found here.
        outputLevelDtos.addAll(getAllOutputLevels());
        noSortingMethodsLabel = undefinedSizeLabelWithText(message("parametrization.parameters.properties.sort.noMethods"));
        Label sortingMethodDescriptionLabel = new Label(message("parametrization.parameters.properties.sort.popup.description"));
        descriptionTextContainer = buildDescriptionContainer(sortingMethodDescriptionLabel);
        sortConfigurationGrid = buildSortConfigurationGrid();
        addSortMethodButton = createAddSortMethodButton();

        // Assigned after the grid is built, which works because the grid's code column reads this
        // field only when rows are rendered.
        List<String> outputLevelCodes = getAvailableOutputCodesToChooseFrom();
        this.outCodesComboBoxItems = new ListDataProvider<>(outputLevelCodes);

        if (areThereNoSortMethods()) {
            descriptionTextContainer.setEnabled(false);
            content = new VerticalLayout(noSortingMethodsLabel, addSortMethodButton);
            content.addStyleName("sorting-method-container");
            content.setComponentAlignment(addSortMethodButton, Alignment.MIDDLE_CENTER);
        } else {
            // Holders must exist before the grid renders rows, since every column generator
            // fetches its row's holder by tmpId.
            for (SortingMethod sortingMethod : sortingMethods) {
                EditableComponentsHolder holder = new EditableComponentsHolder(sortingMethod);
                outLevelToComponentsHolder.put(sortingMethod.getTmpId(), holder);
            }
            content = new VerticalLayout(sortConfigurationGrid, addSortMethodButton, descriptionTextContainer);
        }
        return content;
    }

    /**
     * Returns all output codes minus those already used by a row; for example, levels A, B, C with
     * a row on B leave A and C. The list is edited in place, so it must be a fresh one per call.
     */
    @SuppressWarnings("unchecked")
    private List<String> getAvailableOutputCodesToChooseFrom() {
        List<String> outputLevelCodes = getAllOutputCodes();
        Set<String> providedSortingMethods = sortingMethods.stream().map(SortingMethod::getColumnName).collect(Collectors.toSet());
        outputLevelCodes.removeIf(providedSortingMethods::contains);
        return outputLevelCodes;
    }

    private Button createAddSortMethodButton() {
        String label = message("parametrization.parameters.properties.sort.addSorting");
        Button addButton = createAddButton(label, this::handleAddMethodClick);
        addButton.setCaptionAsHtml(true);
        // Returns true when every output level already has a row, and then the button starts
        // disabled because no code is left to add.
        if (canAddButtonBeEnabled()) {
            addButton.setEnabled(false);
        }
        return addButton;
    }

    /**
     * Adds a row with the first free code and ascending order. On the first add it swaps the empty
     * label for the grid and re-enables the description. The holder is stored before the list
     * grows and the grid refreshes, so the new row's column generators find it. It throws
     * IllegalStateException if the pool is empty, and it disables the button once the last code is
     * taken.
     */
    @SuppressWarnings("unchecked")
    private void handleAddMethodClick(Button.ClickEvent event) {
        if (areThereNoSortMethods()) {
            content.removeComponent(noSortingMethodsLabel);
            content.addComponentAsFirst(sortConfigurationGrid);
            content.setComponentAlignment(event.getButton(), Alignment.BOTTOM_LEFT);
            content.addComponent(descriptionTextContainer, content.getComponentCount());
            descriptionTextContainer.setEnabled(true);
        }
        Collection<String> availableOutLevelCodes = outCodesComboBoxItems.getItems();
        String outCodeName = availableOutLevelCodes.stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("There should be some codes"));
        SortingMethod newSortMethod = new SortingMethod(outCodeName);
        EditableComponentsHolder holder = new EditableComponentsHolder(newSortMethod);
        outLevelToComponentsHolder.put(newSortMethod.getTmpId(), holder);
        sortingMethods.add(newSortMethod);
        // Takes the code out of the shared pool, matching case-insensitively, so no other row or
        // later add can pick it.
        availableOutLevelCodes.removeIf(item -> item.equalsIgnoreCase(outCodeName));
        if (availableOutLevelCodes.isEmpty()) {
            event.getButton().setEnabled(false);
        }
        sortConfigurationGrid.getDataProvider().refreshAll();
    }

    /**
     * True only when the row count equals the number of output levels, which
     * createAddSortMethodButton uses to start disabled.
     */
    private boolean canAddButtonBeEnabled() {
        return sortingMethods.size() == getAllOutputLevels().size();
    }

    /**
     * Builds the move-up, move-down and remove buttons for one row; the move buttons work on the
     * grid's list provider, which wraps sortingMethods.
     */
    @SuppressWarnings("unchecked")
    private HorizontalLayout createActionsColumn(SortingMethod sortingMethod) {
        Button moveUpBtn = createMoveUpButton(sortingMethod);
        Button moveDownBtn = createMoveDownButton(sortingMethod);

        Button removeElementBtn = removeInTableBtn();

        // Removing frees the row's code, so the add button is re-enabled and the code goes back to
        // the pool. When the last row goes, the layout returns to the centred empty label and
        // button.
        removeElementBtn.addClickListener(event -> {
            sortingMethods.remove(sortingMethod);
            addSortMethodButton.setEnabled(true);
            this.outCodesComboBoxItems.getItems().add(sortingMethod.columnName);
            this.sortConfigurationGrid.getDataProvider().refreshAll();
            if (areThereNoSortMethods()) {
                content.removeComponent(sortConfigurationGrid);
                content.removeComponent(descriptionTextContainer);
                content.addComponentAsFirst(noSortingMethodsLabel);
                content.setComponentAlignment(noSortingMethodsLabel, Alignment.MIDDLE_CENTER);
                content.setComponentAlignment(addSortMethodButton, Alignment.MIDDLE_CENTER);
            }
        });
        HorizontalLayout layout = new HorizontalLayout(moveUpBtn, moveDownBtn, removeElementBtn);
        layout.setSpacing(false);
        return layout;
    }

    private CssLayout buildDescriptionContainer(Label sortingMethodDescriptionLabel) {
        CssLayout cssLayout = cssLayoutWithStyle("sort-method-description-container");
        cssLayout.addComponent(sortingMethodDescriptionLabel);
        return cssLayout;
    }

    /**
     * Casts the grid's provider; this holds because buildSortConfigurationGrid always installs a
     * ListDataProvider.
     */
    private Button createMoveDownButton(SortingMethod dto) {
        return GridButtons.createMoveDownButton(dto, (ListDataProvider<SortingMethod>) sortConfigurationGrid.getDataProvider());
    }

    private Button createMoveUpButton(SortingMethod dto) {
        return GridButtons.createMoveUpButton(dto, (ListDataProvider<SortingMethod>) sortConfigurationGrid.getDataProvider());
    }

    private boolean areThereNoSortMethods() {
        return sortingMethods.isEmpty();
    }

    /**
     * Language matters only for string levels; for an empty code or any other type the combo is
     * disabled and cleared, and the binder writes the null into the row's bean.
     */
    private ComboBox<String> createLanguageComboBox(SortingMethod sortingMethod) {
        ComboBox<String> languageComboBoxFor = createLanguageComboBoxFor(sortingMethod);
        String columnName = sortingMethod.getColumnName();
        // The null-or-empty test comes first, so findByCodename is never asked about a missing
        // code.
        if (Strings.isNullOrEmpty(columnName) || isNotStringType(columnName)) {
            languageComboBoxFor.setEnabled(false);
            languageComboBoxFor.setSelectedItem(null);
        }
        return languageComboBoxFor;
    }

    private CheckBox createCaseSensitiveCheckBox(SortingMethod sortingMethod) {
        CheckBox caseSensitiveCheck = new CheckBox();
        EditableComponentsHolder holder = getHolderFor(sortingMethod);

        // Bound before the forced value below, so the false written for non-string levels also
        // reaches the bean.
        holder.getBinder().forField(caseSensitiveCheck).bind(SortingMethod::isCaseSensitive, SortingMethod::setCaseSensitive);
        holder.setCaseSensitiveCheck(caseSensitiveCheck);
        String columnName = sortingMethod.getColumnName();
        if (Strings.isNullOrEmpty(columnName) || isNotStringType(columnName)) {
            caseSensitiveCheck.setEnabled(false);
            caseSensitiveCheck.setValue(false);
        }
        return caseSensitiveCheck;
    }

    /**
     * Enabled for string and integer levels only; for other types it is forced to false through
     * the binder.
     */
    private CheckBox createAlphanumericCheckBox(SortingMethod sortingMethod) {
        CheckBox alphanumericCheck = new CheckBox();
        EditableComponentsHolder holder = getHolderFor(sortingMethod);

        holder.getBinder().forField(alphanumericCheck).bind(SortingMethod::isAlphanumeric, SortingMethod::setAlphanumeric);
        holder.setAlphanumericCheck(alphanumericCheck);
        String columnName = sortingMethod.getColumnName();
        if (Strings.isNullOrEmpty(columnName) || (!isStringType(columnName) && !isIntegerType(columnName))) {
            alphanumericCheck.setValue(false);
            alphanumericCheck.setEnabled(false);
        }
        return alphanumericCheck;
    }

    /**
     * Order combo with ASC and DESC shown through MAPPING_SORT_ORDER captions; empty selection is
     * off, so a row always keeps an order.
     */
    @SuppressWarnings("unchecked")
    private ComboBox<SortOrder> createSortOrderComboBox(SortingMethod sortingMethod) {
        ComboBox<SortOrder> orderOptions = basicComboBox();
        orderOptions.setItems(MAPPING_SORT_ORDER.keySet());
        orderOptions.setItemCaptionGenerator(MAPPING_SORT_ORDER::get);

        EditableComponentsHolder holder = getHolderFor(sortingMethod);
        holder.getBinder().forField(orderOptions).bind(SortingMethod::getSortOrder, SortingMethod::setSortOrder);
        holder.setOrderCombo(orderOptions);
        return orderOptions;
    }

    /**
     * First column of a row: it resets the holder's binder to this row's bean, selects the current
     * code from the pool provider, binds it, and then attaches the change listener.
     */
    @SuppressWarnings("unchecked")
    private AbstractSingleSelect<String> createOutputCodesListSelectComponent(ListDataProvider<String> outputLevelCodes, SortingMethod sortingMethod) {
        String columnName = sortingMethod.getColumnName();
        EditableComponentsHolder holder = outLevelToComponentsHolder.get(sortingMethod.getTmpId());
        // This is the first column built for a row, so a fresh binder here drops the bindings of
        // the row's previously generated components.
        holder.setBinder(new Binder<>());
        holder.getBinder().setBean(sortingMethod);

        ComboBox<String> outputCodes = basicComboBox();
        outputCodes.setDataProvider(outputLevelCodes);
        // Set before binding and before the listener is attached, so neither the initial selection
        // nor the binder's read of the bean triggers the pool swap.
        outputCodes.setSelectedItem(columnName);
        holder.getBinder().forField(outputCodes).bind(SortingMethod::getColumnName, SortingMethod::setColumnName);
        holder.setOutLevelCodeCombo(outputCodes);
        outputCodes.addValueChangeListener(this::handleOutCodeLevelChange);
        return outputCodes;
    }

    /**
     * Reacts to a row choosing another code: it finds the row by its new code, ignoring case, and
     * sets that row's options by the level's type, then swaps codes in the pool. String levels
     * enable all three options. Integer levels disable and clear language and case sensitivity but
     * keep alphanumeric. Any other type disables and clears all three. If no row holds the new
     * code, only the pool changes.
     */
    private void handleOutCodeLevelChange(HasValue.ValueChangeEvent<String> event) {
        Optional<SortingMethod> first = sortingMethods.stream().filter(m -> event.getValue().equalsIgnoreCase(m.columnName)).findFirst();
        if (first.isPresent()) {
            EditableComponentsHolder componentsHolder = outLevelToComponentsHolder.get(first.get().getTmpId());
            SortingMethod bean = componentsHolder.getBinder().getBean();
            if (isStringType(bean.getColumnName())) {
                componentsHolder.getLanguageCombo().setEnabled(true);
                componentsHolder.getCaseSensitiveCheck().setEnabled(true);
                componentsHolder.getAlphanumericCheck().setEnabled(true);
            } else if (isIntegerType(bean.getColumnName())) {
                componentsHolder.getLanguageCombo().setEnabled(false);
                componentsHolder.getLanguageCombo().setSelectedItem(null);
                componentsHolder.getCaseSensitiveCheck().setEnabled(false);
                componentsHolder.getCaseSensitiveCheck().setValue(false);
                componentsHolder.getAlphanumericCheck().setEnabled(true);
            } else {
                componentsHolder.getLanguageCombo().setEnabled(false);
                componentsHolder.getLanguageCombo().setSelectedItem(null);
                componentsHolder.getCaseSensitiveCheck().setValue(false);
                componentsHolder.getCaseSensitiveCheck().setEnabled(false);
                componentsHolder.getAlphanumericCheck().setValue(false);
                componentsHolder.getAlphanumericCheck().setEnabled(false);
            }
        }
        // Swaps codes in the shared pool: the newly chosen code is taken and the previous one
        // becomes available to other rows again. The refresh shows the swap in every row's combo.
        outCodesComboBoxItems.getItems().remove(event.getValue());
        outCodesComboBoxItems.getItems().add(event.getOldValue());
        outCodesComboBoxItems.refreshAll();
    }

    /**
     * Exact, case-sensitive match on the code; it throws IllegalStateException when no cached
     * level has it.
     */
    private OutputLevelDto findByCodename(String code) {
        return outputLevelDtos.stream().filter(dto -> Objects.equals(code, dto.getCode())).findFirst()
                .orElseThrow(() -> new IllegalStateException("There should be output level with code " + code));
    }

    private boolean isNotStringType(String columnName) {
        return !isStringType(columnName);
    }

    /**
     * Compares the level's type name case-insensitively, so "String" and "STRING" both count.
     */
    private boolean isStringType(String columnName) {
        OutputLevelDto byCodename = findByCodename(columnName);
        return "string".equalsIgnoreCase(byCodename.getType());
    }

    private boolean isIntegerType(String columnName) {
        OutputLevelDto byCodename = findByCodename(columnName);
        return "integer".equalsIgnoreCase(byCodename.getType());
    }

    /**
     * Shared setup for the row combos: no typing, no empty choice, and the full cell size.
     */
    private <T> ComboBox<T> basicComboBox() {
        ComboBox<T> outputCodes = new ComboBox<>();
        outputCodes.setTextInputAllowed(false);
        outputCodes.setEmptySelectionAllowed(false);
        outputCodes.setSizeFull();
        return outputCodes;
    }

    /**
     * Codes of the parameter's output levels, in their order; the caller removes used codes from
     * this list.
     */
    private List<String> getAllOutputCodes() {
        return view.getParameter().getOutputLevels().stream().map(ParameterLevelDto::getCode).collect(Collectors.toList());
    }

    /**
     * Copy of the parameter's output levels, so the cache and count checks never change the
     * parameter's list.
     */
    private List<OutputLevelDto> getAllOutputLevels() {
        return new ArrayList<>(view.getParameter().getOutputLevels());
    }

    /**
     * The grid lists sortingMethods directly through a ListDataProvider; list changes appear after
     * refreshAll. Columns are generated left to right, and the code column must stay first because
     * it installs the binder the later columns bind to.
     */
    private Grid<SortingMethod> buildSortConfigurationGrid() {
        Grid<SortingMethod> sortingMethodsGrid = nestedHyperonGrid();
        sortingMethodsGrid.setHeightByRows(5);
        sortingMethodsGrid.setSelectionMode(Grid.SelectionMode.NONE);
        sortingMethodsGrid.setWidth(100, Sizeable.Unit.PERCENTAGE);

        sortingMethodsGrid.setDataProvider(new ListDataProvider<>(sortingMethods));
        sortingMethodsGrid.addComponentColumn(item -> createOutputCodesListSelectComponent(outCodesComboBoxItems, item))
                .setCaption(message("parametrization.parameters.properties.sort.levelCode")).setWidth(230);
        sortingMethodsGrid.addComponentColumn(this::createSortOrderComboBox)
                .setCaption(message("parametrization.parameters.properties.sort.sorting")).setWidth(120);
        sortingMethodsGrid.addComponentColumn(this::createLanguageComboBox)
                .setCaption(message("parametrization.parameters.properties.sort.language")).setWidth(100);
        sortingMethodsGrid.addComponentColumn(this::createCaseSensitiveCheckBox)
                .setCaption(message("parametrization.parameters.properties.sort.caseSensitive")).setWidth(130);
        sortingMethodsGrid.addComponentColumn(this::createAlphanumericCheckBox)
                .setCaption(message("parametrization.parameters.properties.sort.alphanumeric")).setWidth(140);
        sortingMethodsGrid.addComponentColumn(this::createActionsColumn)
                .setCaption(message("common.action")).setWidth(100);
        return sortingMethodsGrid;
    }

    @SuppressWarnings("unchecked")
    private ComboBox<String> createLanguageComboBoxFor(SortingMethod sortingMethod) {
        ComboBox<String> languageOptions = basicComboBox();

        languageOptions.setItems(ALLOWED_LANGUAGES);

        EditableComponentsHolder holder = getHolderFor(sortingMethod);
        holder.setLanguageCombo(languageOptions);
        holder.getBinder().forField(languageOptions).bind(SortingMethod::getLanguage, SortingMethod::setLanguage);
        return languageOptions;
    }

    private EditableComponentsHolder getHolderFor(SortingMethod sortingMethod) {
        return outLevelToComponentsHolder.get(sortingMethod.getTmpId());
    }

    public List<SortingMethod> getSortingMethods() {
        return sortingMethods;
    }

    /**
     * One sorting rule as edited in a row; a new one starts ascending, with no language and both
     * flags false. tmpId only keys its holder.
     */
    @Data
    static class SortingMethod {
        private String columnName;
        private SortOrder sortOrder;
        private String language;
        private int tmpId;
        private boolean caseSensitive;
        private boolean alphanumeric;

        SortingMethod(String columnName) {
            this(columnName, SortOrder.ASC);
        }

        SortingMethod(String columnName, SortOrder sortOrder) {
            this.columnName = columnName;
            // Random non-negative int that identifies the row in outLevelToComponentsHolder.
            this.tmpId = RandomUtils.nextInt();
            this.sortOrder = sortOrder;
        }
    }

    /**
     * Keeps a row's widgets and its binder so handleOutCodeLevelChange can enable, disable or
     * clear the sibling widgets of the changed combo.
     */
    @Data
    private class EditableComponentsHolder {
        ComboBox<String> outLevelCodeCombo;
        ComboBox<SortOrder> orderCombo;
        ComboBox<String> languageCombo;
        CheckBox caseSensitiveCheck;
        CheckBox alphanumericCheck;
        Binder<SortingMethod> binder;

        /**
         * The binder made here is replaced with a fresh one each time the row's code column is
         * generated.
         */
        EditableComponentsHolder(SortingMethod sortingMethod) {
            binder = new Binder<>();
            binder.setBean(sortingMethod);
        }
    }

}
