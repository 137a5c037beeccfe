/*
 * Shows a modal tree grid where the user picks, for each target element, which attributes of a
 * source element are copied onto it. Group rows hold their attribute rows as children. Columns are
 * the code, an optional whole-row checkbox, the source value and, per target, a copy checkbox
 * beside the target's current value. Each checkbox updates the row wrappers that drive the
 * display, and also the target DTOs through setCopy, so accept only closes and reports true.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.components.grid.HeaderRow;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.dormezo.hyperon.ui.component.factory.Panels;
import pl.dormezo.hyperon.ui.component.v8.ConfirmDialogBox;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCopyAttributeDto;
import pl.dormezo.mpp.ui.Messages;

/**
 * Attributes copy window
 */
class AttributeCopyWindow extends ConfirmDialogBox {

    private static final long serialVersionUID = -1414618038915861776L;
    /**
     * Column ids reused by the header joins, the hierarchy column and the frozen layout; they must
     * match the ids given in addColumns.
     */
    private static final String PROPERTY_CODE = "code";
    private static final String PROPERTY_SOURCE_VALUE = "sourceValue";
    private static final String PROPERTY_COPY_WHOLE_ROW = "rowCopy";

    /**
     * Pixel widths: checkbox columns are pinned by equal minimum and maximum, while target value
     * columns share the leftover space by expand ratio.
     */
    private static final int COLUMN_ROW_CHECKBOX_WIDTH = 120;
    private static final int COLUMN_CODE_WIDTH = 200;
    private static final int COLUMN_CHECKBOX_WIDTH = 50;
    private static final int COLUMN_VALUE_WIDTH = 250;

    /**
     * Transient, so Java serialization of the window skips the DTOs.
     */
    private transient DomainElementCopyAttributeDto source;
    /**
     * Keyed by target element code; the iteration order of its key set fixes the order of the
     * per-target column pairs.
     */
    private transient Map<String, DomainElementCopyAttributeDto> target;
    /**
     * Must be set by initBodyComponent before fillPanel puts the grid into it.
     */
    private Panel layout;

    /**
     * Constructor.
     *
     * @param title         modal title
     * @param source        source element attributes
     * @param target        modified target element attributes
     * @param resultHandler confirmation dialog handler
     */
    AttributeCopyWindow(String title, DomainElementCopyAttributeDto source,
                        Map<String, DomainElementCopyAttributeDto> target,
                        MessageBoxResultHandler resultHandler) {
        setCaption(title);
        this.source = source;
        this.target = target;
        this.handler = resultHandler;
        fillPanel();
    }

    @Override
    public void accept() {
        // Closes before notifying; the selections were already written to the target DTOs as boxes
        // changed, so nothing is collected here.
        close();
        if (handler != null) {
            handler.handleResult(true);
        }
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setResizable(true);
        setWidth(1050, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);
    }

    @Override
    protected Component initBodyComponent() {
        layout = Panels.nestedPanel();
        layout.setSizeFull();
        return layout;
    }

    private void fillPanel() {
        // Two columns per target, plus code and source value, plus the whole-row column when there
        // are several targets: one target gives 4, two give 7, none gives 3. Only the parity of
        // the count is used later.
        final int cols = target.size() * 2 + (target.size() == 1 ? 2 : 3);
        layout.setContent(createGrid(cols));
    }

    private Grid<?> createGrid(int columns) {
        final Set<String> targetCodes = target.keySet();
        // An odd count means the whole-row column is present, e.g. 7 for two targets; one target
        // gives an even 4.
        final boolean moreThanOneTarget = isOdd(columns);
        TreeGrid<AttributeWrapper> grid = new TreeGrid<>();
        grid.setSizeFull();
        grid.setResponsive(true);
        grid.setSelectionMode(Grid.SelectionMode.NONE);

        addColumns(grid, targetCodes, moreThanOneTarget);
        // Must run after addColumns, because joins and header cells look columns up by id.
        configureHeaderRow(targetCodes, moreThanOneTarget, grid);
        // Keeps code, the whole-row column if present and the source value visible while target
        // columns scroll sideways.
        grid.setFrozenColumnCount(moreThanOneTarget ? 3 : 2);

        // The code column carries the expand toggles of group rows.
        grid.setHierarchyColumn(PROPERTY_CODE);

        fillWithItems(grid);

        return grid;
    }

    private void addColumns(TreeGrid<AttributeWrapper> grid, Set<String> targetCodes, boolean wholeRowColumn) {
        // Attribute rows are built with their code as groupName, so this column shows the group
        // name on group rows and the attribute code on the others.
        grid.addColumn(item -> item.groupName) // group (tree) column
                .setId(PROPERTY_CODE)
                .setMaximumWidth(COLUMN_CODE_WIDTH)
                .setCaption(Messages.message("domain.view.collection.copyElement.column.code"));

        if (wholeRowColumn) {
            grid.addComponentColumn(item ->
                    createWholeRowCheckBox(grid, targetCodes, true, item)) // whole row copy checkbox column
                    .setId(PROPERTY_COPY_WHOLE_ROW)
                    .setMinimumWidth(COLUMN_ROW_CHECKBOX_WIDTH)
                    .setMaximumWidth(COLUMN_ROW_CHECKBOX_WIDTH)
                    .setStyleGenerator(item -> "v-align-center");
        }
        grid.addColumn(item -> item.sourceAttributeValue) // source value column
                .setId(PROPERTY_SOURCE_VALUE)
                .setMaximumWidth(COLUMN_VALUE_WIDTH)
                .setDescriptionGenerator(item -> item.sourceAttributeValue)
                .setCaption(Messages.message("domain.view.collection.copyElement.column.source.value"));

        // Component columns build a fresh checkbox for each rendered row from the wrapper's flags,
        // so the wrappers hold the selection and refreshItem or refreshAll redraws the boxes.
        for (String targetCode : targetCodes) {
            grid.addComponentColumn(item ->
                    createTargetCheckBox(grid, targetCode, item)) // target attribute copy checkbox column
                    .setId(getTargetAttributeColumnId(targetCode, GeneratedColumn.COPY))
                    .setMaximumWidth(COLUMN_CHECKBOX_WIDTH)
                    .setMinimumWidth(COLUMN_CHECKBOX_WIDTH)
                    .setStyleGenerator(item -> "v-align-center");
            // Group rows have target wrappers without an attribute, so their value cells stay
            // empty.
            grid.addColumn(item -> item.getTarget(targetCode).attribute)
                    // target attribute column
                    .setId(getTargetAttributeColumnId(targetCode, GeneratedColumn.VALUE))
                    .setExpandRatio(1)
                    .setDescriptionGenerator(item -> item.getTarget(targetCode).attribute)
                    .setCaption(Messages.message("domain.view.collection.copyElement.column.target.value"));
        }
    }

    /**
     * Toggling sets the row's copy flag for every target; on a group row it cascades to all
     * children, including their whole-row flags, and to the target DTOs for the group's
     * attributes, while on an attribute row it marks just that attribute in each target.
     */
    private CheckBox createWholeRowCheckBox(TreeGrid<AttributeWrapper> grid, Set<String> targetCodes,
                                            boolean wholeRowColumn,
                                            AttributeWrapper wrapper) {
        CheckBox checkBox = new CheckBox();
        checkBox.setValue(wrapper.wholeRow);
        checkBox.addValueChangeListener(event -> {
            final Boolean newValue = event.getValue();
            wrapper.wholeRow = newValue;
            targetCodes.forEach(targetCode -> {
                wrapper.getTarget(targetCode).copy = newValue;
                // Group rows need refreshAll because their children change too; an attribute row
                // only needs itself redrawn.
                if (isGroupAttributeWrapper(wrapper)) {
                    setAllGroupCheckboxes(grid, wrapper, targetCode, newValue, wholeRowColumn);
                    grid.getDataProvider().refreshAll();
                } else {
                    markAttribute(targetCode, wrapper.sourceAttributeName, newValue);
                    grid.getDataProvider().refreshItem(wrapper);
                }
            });
        });
        return checkBox;
    }

    /**
     * Works like the whole-row box but for a single target, and a group toggle leaves the
     * children's whole-row flags untouched.
     */
    private CheckBox createTargetCheckBox(TreeGrid<AttributeWrapper> grid, String targetCode, AttributeWrapper wrapper) {
        CheckBox checkBox = new CheckBox();
        checkBox.setValue(wrapper.getTarget(targetCode).copy);
        checkBox.addValueChangeListener(event -> {
            Boolean newValue = event.getValue();
            wrapper.getTarget(targetCode).copy = newValue;
            if (isGroupAttributeWrapper(wrapper)) {
                setAllGroupCheckboxes(grid, wrapper, targetCode, newValue, false);
                grid.getDataProvider().refreshAll();
            } else {
                markAttribute(targetCode, wrapper.sourceAttributeName, newValue);
                grid.getDataProvider().refreshItem(wrapper);
            }
        });
        return checkBox;
    }

    /**
     * Group rows are the ones created without a source attribute name.
     */
    private boolean isGroupAttributeWrapper(AttributeWrapper wrapper) {
        return wrapper.sourceAttributeName == null;
    }

    /**
     * DTOs are updated from the source's attribute codes for the group, while the wrappers updated
     * are the group's children in the tree data; the grid is not refreshed here, so callers do
     * that.
     */
    private void setAllGroupCheckboxes(TreeGrid<AttributeWrapper> grid, AttributeWrapper wrapper, String targetCode,
                                       boolean value, boolean setWholeRowColumn) {
        markWholeGroupAttributes(targetCode, wrapper.groupName, value);
        TreeData<AttributeWrapper> treeData = ((TreeDataProvider<AttributeWrapper>) grid.getDataProvider()).getTreeData();
        treeData.getChildren(wrapper).forEach(child -> {
            child.getTarget(targetCode).copy = value;
            if (setWholeRowColumn) {
                child.wholeRow = value;
            }
        });
    }


    private void configureHeaderRow(Set<String> targetCodes, boolean moreThanOneTarget, TreeGrid<AttributeWrapper> grid) {
        // prependHeaderRow puts the new row above the caption row, which moves the caption row to
        // index 1, where the per-target select-all checkboxes go.
        HeaderRow headerRow = grid.prependHeaderRow();
        joinColumns(headerRow, targetCodes, source.getElementCode(), moreThanOneTarget);
        addAllTargetElementsHeaderCheckbox(grid, grid.getHeaderRow(1), targetCodes);
    }

    private void joinColumns(HeaderRow headerRow, Set<String> targetCodes, String sourceName, boolean moreThanOneTarget) {
        joinSourceColumns(headerRow, sourceName, moreThanOneTarget);
        joinTargetColumns(headerRow, targetCodes);
    }

    private void joinSourceColumns(HeaderRow headerRow, String sourceName, boolean moreThanOneTarget) {
        // The top row labels the source columns with the source element code.
        headerRow.join(moreThanOneTarget ?
                new String[]{PROPERTY_CODE, PROPERTY_COPY_WHOLE_ROW, PROPERTY_SOURCE_VALUE} :
                new String[]{PROPERTY_CODE, PROPERTY_SOURCE_VALUE}).setText(sourceName);
    }

    private void joinTargetColumns(HeaderRow headerRow, Set<String> targetCodes) {
        // Each target's checkbox and value columns are joined under a cell showing its target
        // code.
        targetCodes.forEach(targetCode -> {
            final String targetCheckboxColumnId = getTargetAttributeColumnId(targetCode, GeneratedColumn.COPY);
            final String targetValueColumnId = getTargetAttributeColumnId(targetCode, GeneratedColumn.VALUE);
            headerRow.join(targetCheckboxColumnId, targetValueColumnId).setText(targetCode);
        });
    }

    private void addAllTargetElementsHeaderCheckbox(TreeGrid<AttributeWrapper> grid, HeaderRow headerRow, Set<String> targetCodes) {
        targetCodes.forEach(targetCode -> {
            final String targetCheckboxColumnId = getTargetAttributeColumnId(targetCode, GeneratedColumn.COPY);
            // The checkbox sits in the caption row above that target's copy column.
            headerRow.getCell(targetCheckboxColumnId).setComponent(createAllElementsCheckBox(grid, targetCode));
        });
    }

    /**
     * Sets or clears one target's copy flag on every root row and all rows beneath it; it starts
     * unchecked, and nothing in this class updates it when single boxes change.
     */
    private CheckBox createAllElementsCheckBox(TreeGrid<AttributeWrapper> grid, String targetCode) {
        CheckBox allElementsCheckbox = new CheckBox();
        allElementsCheckbox.addValueChangeListener(event -> {
            TreeData<AttributeWrapper> treeData = ((TreeDataProvider<AttributeWrapper>) grid.getDataProvider()).getTreeData();
            treeData.getRootItems().forEach(root -> {
                root.getTarget(targetCode).copy = event.getValue();
                setAllGroupCheckboxes(grid, root, targetCode, event.getValue(), false);
            });
            grid.getDataProvider().refreshAll();
        });
        return allElementsCheckbox;
    }

    /**
     * Fills grid with attributes
     *
     * @param grid grid to fill
     */
    private void fillWithItems(TreeGrid<AttributeWrapper> grid) {
        // Two passes: group rows first, so every attribute in the second pass finds its parent.
        final TreeData<AttributeWrapper> treeData = ((TreeDataProvider<AttributeWrapper>) grid.getDataProvider()).getTreeData();
        final Map<String, AttributeWrapper> groupToWrapperMapping = new HashMap<>();

        for (String groupName : source.getAttributesGroupNames(true)) {
            AttributeWrapper groupItem = new AttributeWrapper(groupName);
            groupToWrapperMapping.put(groupName, groupItem);
            treeData.addItem(null, groupItem);
            // Group rows get a blank target wrapper for each target, so getTarget never returns
            // null for them.
            for (Map.Entry<String, DomainElementCopyAttributeDto> element : target.entrySet()) {
                groupItem.targetCodeToAttributeMapping.put(element.getKey(), new TargetAttributeWrapper());
            }
        }

        for (String code : source.getAttributeCodes()) {
            AttributeWrapper wrapper = new AttributeWrapper(code, code, source.getAttrValue(code));
            for (Map.Entry<String, DomainElementCopyAttributeDto> element : target.entrySet()) {
                String value = element.getValue().getAttrValue(code);
                wrapper.targetCodeToAttributeMapping.put(element.getKey(), new TargetAttributeWrapper(value));
            }
            // If an attribute's group name is not among the listed groups, get returns null and
            // the attribute becomes a root row.
            treeData.addItem(groupToWrapperMapping.get(source.getAttrGroupName(code, true)), wrapper);
        }
        // All groups start expanded.
        groupToWrapperMapping.values().forEach(grid::expand);
        grid.getDataProvider().refreshAll();
    }

    private boolean isOdd(int number) {
        return number % 2 != 0;
    }

    private String getTargetAttributeColumnId(String targetCode, GeneratedColumn column) {
        // The enum name is appended, e.g. target T1 gives "T1 COPY" and "T1 VALUE".
        return targetCode + " " + column;
    }

    private void markWholeGroupAttributes(String targetCode, String groupCode, boolean value) {
        for (String attributeCode : source.getAttributesCodes(groupCode)) {
            markAttribute(targetCode, attributeCode, value);
        }
    }

    private void markAttribute(String targetCode, String attributeCode, boolean value) {
        // Codes that are not in the target map are ignored.
        if (target.containsKey(targetCode)) {
            target.get(targetCode).setCopy(attributeCode, value);
        }
    }

    enum GeneratedColumn {
        COPY, VALUE
    }

    /**
     * One grid row; it keeps Object identity for equality, so TreeData tells rows apart even when
     * their codes are equal.
     */
    private class AttributeWrapper {
        String groupName;
        /**
         * Changed only by the whole-row checkbox, directly or through a group cascade.
         */
        boolean wholeRow;
        String sourceAttributeName;
        String sourceAttributeValue;
        /**
         * Per-target copy flag and current value, keyed by target code and filled for every target
         * in fillWithItems.
         */
        Map<String, TargetAttributeWrapper> targetCodeToAttributeMapping;

        AttributeWrapper(String groupName) {
            this(groupName, null, null);
        }

        AttributeWrapper(String groupName, String sourceAttributeName, String sourceAttributeValue) {
            this.groupName = groupName;
            this.sourceAttributeValue = sourceAttributeValue;
            this.sourceAttributeName = sourceAttributeName;
            this.targetCodeToAttributeMapping = new HashMap<>();
        }

        TargetAttributeWrapper getTarget(String target) {
            return targetCodeToAttributeMapping.get(target);
        }

    }

    private class TargetAttributeWrapper {
        /**
         * Defaults to false, so every box starts unchecked.
         */
        boolean copy;
        String attribute;

        TargetAttributeWrapper(String attribute) {
            this.attribute = attribute;
        }

        TargetAttributeWrapper() {

        }
    }

}
