/*
 * Shows a resizable dialog in which the user picks one or more domain attributes from a filterable
 * multi-select grid. Each DomainAttribute is wrapped in an MpAttribute row that carries a display
 * name and a type-plus-value code, and these rows feed a ListDataProvider bound to the grid. Edits
 * in the filter fields reach filterChanged, which rebuilds the provider filter from the current
 * name and code filter values. The choose button is enabled only while at least one row is
 * selected. On accept the dialog closes and the optional handler receives true, and
 * getSelectedAttributes maps the selected rows back to their DomainAttribute objects.
 */
package pl.dormezo.mpp.ui.test.designer;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.List;
import java.util.stream.Collectors;

import io.oblevik.runtime.model.DomainAttribute;
import pl.dormezo.hyperon.ui.component.factory.Grids;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.test.MpElementDecorator;

public class AttributeSelectWindow extends ConfirmDialogBox implements FilterComponentGroup.FilterGroupListener {

    private static final long serialVersionUID = 1510270306080396553L;
    private static final String NAME_PROP = "name";
    private static final String CODE_PROP = "code";

    /**
     * Copied into MpAttribute rows once, in createDataProvider, into a new list, so later changes
     * to this list do not reach the grid.
     */
    private transient List<DomainAttribute> attributes;
    /**
     * Optional callback: accept checks it for null, so a dialog built without withHandler simply
     * closes.
     */
    private transient MessageBoxResultHandler messageBoxResultHandler;

    private VerticalLayout layout;
    private ListDataProvider<MpAttribute> dataProvider;
    private FilterGrid<MpAttribute> grid;

    /**
     * initGrid adds the grid to layout, which only initBodyComponent assigns, so this relies on
     * the superclass constructor having built the body first.
     */
    AttributeSelectWindow(String title, List<DomainAttribute> attributes) {
        setCaption(title);
        this.attributes = attributes;
        initDialogBody();
    }

    public AttributeSelectWindow withHandler(MessageBoxResultHandler messageBoxResultHandler) {
        this.messageBoxResultHandler = messageBoxResultHandler;
        return this;
    }

    /**
     * The data provider must exist before initGrid binds it to the grid component.
     */
    private void initDialogBody() {
        initButtons();
        dataProvider = createDataProvider();
        initGrid();
    }

    private void initButtons() {
        // The first button of the confirm dialog serves as the choose button, and it starts
        // disabled because nothing is selected yet.
        final Button chooseButton = getButtons().get(0);
        chooseButton.setCaption(Messages.message("common.choose"));
        chooseButton.setWidthUndefined();
        chooseButton.setEnabled(false);
    }

    /**
     * Closes the dialog first and then reports true to the handler; the superclass accept is not
     * called here.
     */
    @Override
    public void accept() {
        close();
        if (messageBoxResultHandler != null) {
            messageBoxResultHandler.handleResult(true);
        }
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setResizable(true);
        setWidth(700F, Sizeable.Unit.PIXELS);
        setHeight(500F, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setMargin(false);
        layout.setWidth(100F, Sizeable.Unit.PERCENTAGE);
        layout.setHeight(100F, Sizeable.Unit.PERCENTAGE);
        return layout;
    }

    private void initGrid() {
        // Passes this window, which implements the filter group listener, to the grid factory.
        grid = Grids.nestedHyperonFilterMultiSelectGrid(this);
        final Grid<MpAttribute> gridComponent = grid.getGridComponent();
        gridComponent.setSizeFull();
        gridComponent.setDataProvider(dataProvider);
        // Re-evaluated on every selection change, so deselecting the last row disables the choose
        // button again.
        gridComponent.addSelectionListener(selectionEvent -> getButtons().get(0).setEnabled(!selectionEvent.getAllSelectedItems().isEmpty()));
        addColumns();

        // These column ids must equal the ids set in addColumns, and filter() reads values back by
        // the same NAME_PROP and CODE_PROP keys.
        grid.addFilters(
            new FilterConfiguration.Builder().columnId(NAME_PROP).create(),
            new FilterConfiguration.Builder().columnId(CODE_PROP).create()
        );

        layout.addComponent(gridComponent);
    }

    private void addColumns() {
        final Grid<MpAttribute> gridComponent = grid.getGridComponent();
        // Name gets expand ratio 6 and code gets 4, so the name column takes about 60 percent of
        // the spare width.
        gridComponent.addColumn(MpAttribute::getName)
                .setCaption(Messages.message("test.designer.attribute.window.name"))
                .setExpandRatio(6)
                .setId(NAME_PROP);

        gridComponent.addColumn(MpAttribute::getCode)
                .setCaption(Messages.message("test.designer.attribute.window.code"))
                .setExpandRatio(4)
                .setId(CODE_PROP);
    }

    private ListDataProvider<MpAttribute> createDataProvider() {
        return new ListDataProvider<>(attributes.stream()
                .map(MpAttribute::new)
                .collect(Collectors.toList()));
    }

    /**
     * Maps the currently selected rows back to their wrapped DomainAttribute objects; an empty
     * selection gives an empty list.
     */
    List<DomainAttribute> getSelectedAttributes() {
        return grid.getGridComponent().getSelectedItems().stream()
                .map(MpAttribute::getAttribute)
                .collect(Collectors.toList());
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent filterChangeEvent) {
        filter();
    }

    /**
     * The predicate reads both filter values each time it runs instead of capturing them once, and
     * a row passes only if both columns contain their filter as a case-insensitive substring. An
     * empty or null filter becomes "", which every value contains. Example: name filter "Age"
     * becomes "age" and matches a row named "Client age".
     */
    private void filter() {
        dataProvider.clearFilters();
        dataProvider.setFilter(dto -> {
                final String nameFilter = normalizeValue((String) grid.getFilterValue(NAME_PROP));
                final String codeFilter = normalizeValue((String) grid.getFilterValue(CODE_PROP));

                return normalizeValue(dto.getName()).contains(nameFilter) &&
                        normalizeValue(dto.getCode()).contains(codeFilter);
           }
        );
    }

    /**
     * Turns null into "", so neither filter text nor row values can put a null into contains;
     * lower-casing uses the default locale.
     */
    private String normalizeValue(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    private static class MpAttribute {

        private final int id;
        private final String name;
        private final String code;
        private final DomainAttribute attribute;

        /**
         * Name comes from the same attribute code resolver that TestCaseDesigner uses as the key
         * for attribute elements. Code joins the raw type and the raw value with one space, so
         * type T and value V give "T V".
         */
        MpAttribute(DomainAttribute attribute) {
            this.attribute = attribute;
            id = attribute.getId();
            name = MpElementDecorator.AttributeDecorator.attributeCodeResolver(attribute);
            code = attribute.getRawType() + " " + attribute.getRawValue();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public DomainAttribute getAttribute() {
            return attribute;
        }
    }
}
