/*
 * Shows a domain element's attributes in a two-level tree grid, with each attribute placed under a
 * group row built from its group name and blank group names gathered under one localized unset
 * group. The constructor sets up columns, filters and tree data in a fixed order, then expands
 * every group and sizes the grid height to attributes plus groups. Per-attribute edit flags live
 * in EditionStatus, and the value and extra-action columns call back into this grid to read edit
 * state, save values, refresh rows and reach the presenter. Filtering lowercases code, name and
 * value and tests substrings, and each filter change also stores the current filter values under
 * the element's path.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TreeGrid;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterTreeGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;

class DomainElementAttributeTreeGrid extends FilterTreeGrid<DomainElementAttributeTreeGrid.AttributeDto> implements FilterComponentGroup.FilterGroupListener {
    private static final long serialVersionUID = 8951010205970248785L;
    private static final String PROPERTY_CODE = "code";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "value";
    private static final String EXTRA_ACTIONS = "extra_actions";

    /**
     * Built once in the constructor; filter, refresh and single-row refreshes all act on this same
     * provider and its tree data.
     */
    private TreeDataProvider<AttributeDto> dataProvider;
    private transient DomainElementPresenter presenter;
    private transient GroupAttributeHolder groupAttributeHolder;
    private transient EditionStatus editionStatus;
    private transient DomainElementAttributesComponent attributesComponent;
    /**
     * Filled while the tree is built; a duplicate attribute id overwrites the earlier entry, so
     * getValue reads the last one added.
     */
    private transient Map<Integer, AttributeDto> attributeIdToAttributeDtoMapping;
    private transient AttributeValueColumnProvider valueColumnProvider;
    private transient DomainFilterValuesHolder domainFilterValuesHolder;

    DomainElementAttributeTreeGrid(DomainElementAttributesComponent attributesComponent,
                                   DomainElementPresenter presenter,
                                   DomainFilterValuesHolder filterValuesHolder) {

        this.presenter = presenter;
        this.attributesComponent = attributesComponent;
        this.domainFilterValuesHolder = filterValuesHolder;
        groupAttributeHolder = new GroupAttributeHolder();
        editionStatus = new EditionStatus();
        attributeIdToAttributeDtoMapping = new HashMap<>();
        // Every attribute id must be registered here, because changeAllStatuses only rewrites keys
        // already present in EditionStatus.
        setInitialEditionStatuses();

        TreeGrid<AttributeDto> gridComponent = getGridComponent();
        gridComponent.setColumnReorderingAllowed(false);
        gridComponent.setSelectionMode(Grid.SelectionMode.NONE);
        gridComponent.setSizeFull();
        gridComponent.addStyleName("domain-attribute-tree-grid");

        // Columns exist before the data provider is attached, and this call also creates
        // valueColumnProvider, which updateDtoValues and isValid depend on.
        createColumns();
        addFilters(new FilterConfiguration.Builder().columnId(PROPERTY_CODE).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_NAME).create(),
                new FilterConfiguration.Builder().columnId(PROPERTY_VALUE).create());

        // Building the data also fills groupAttributeHolder, so the expand and row-count steps
        // below must come after this call.
        dataProvider = createDataProvider();
        gridComponent.setDataProvider(dataProvider);
        gridComponent.expand(groupAttributeHolder.getGroupAttributes());
        gridComponent.setStyleGenerator(item -> item.isGroupDto() ? "group" : null);
        // Height covers every row with all groups expanded, e.g. 5 attributes in 2 groups gives 7
        // rows.
        gridComponent.setHeightByRows(getVisibleRowsCount(attributesComponent));

        gridComponent.recalculateColumnWidths();
    }

    private int getVisibleRowsCount(DomainElementAttributesComponent attributesComponent) {
        int actualRowsCount = getActualRowsCount(attributesComponent);
        // With no attributes there are also no groups, so the count is 0 and the grid still keeps
        // room for one row.
        return actualRowsCount == 0 ? 1 : actualRowsCount;
    }

    private int getActualRowsCount(DomainElementAttributesComponent attributesComponent) {
        return attributesComponent.getAttributes().size() + groupAttributeHolder.getGroupCount();
    }

    private void setInitialEditionStatuses() {
        for (DomainElementAttributeDto attribute : attributesComponent.getAttributes()) {
            // Every attribute starts out of edit mode; duplicate ids collapse into one entry.
            editionStatus.changeStatus(attribute.getId(), Boolean.FALSE);
        }
    }

    private void createColumns() {
        Grid<AttributeDto> gridComponent = getGridComponent();
        // Expand ratios 2, 3 and 4 share spare width among code, name and value, with code never
        // narrower than 215 pixels.
        gridComponent.addColumn(AttributeDto::getCode)
                .setCaption(getCaption(PROPERTY_CODE))
                .setResizable(true)
                .setSortable(false)
                .setExpandRatio(2)
                .setMinimumWidth(215)
                .setMinimumWidthFromContent(false)
                .setId(PROPERTY_CODE);

        gridComponent.addColumn(AttributeDto::getName)
                .setCaption(getCaption(PROPERTY_NAME))
                .setResizable(true)
                .setSortable(false)
                .setExpandRatio(3)
                .setMinimumWidthFromContent(false)
                .setId(PROPERTY_NAME);

        valueColumnProvider = new AttributeValueColumnProvider(this);
        gridComponent.addComponentColumn(valueColumnProvider)
                .setCaption(getCaption(PROPERTY_VALUE))
                .setResizable(true)
                .setSortable(false)
                .setExpandRatio(4)
                .setMinimumWidthFromContent(false)
                .setStyleGenerator(dto -> {
                    // Values starting with "$" get the cascade-cell style; null values get none.
                    if (dto.getValue() != null && dto.getValue().startsWith("$")) {
                        return "cascade-cell";
                    }
                    return null;
                })
                .setId(PROPERTY_VALUE);

        // Captionless column sized from its content, so the action components are never clipped.
        gridComponent.addComponentColumn(new ExtraActionsColumnGenerator(this))
                .setResizable(false)
                .setSortable(false)
                .setMinimumWidthFromContent(true)
                .setId(EXTRA_ACTIONS);
    }

    private String getCaption(String columnId) {
        // Caption key is built from the column id, e.g. "code" reads "common.column.code", then
        // the text is uppercased.
        return message("common.column." + columnId)
                .toUpperCase();
    }

    private TreeDataProvider<AttributeDto> createDataProvider() {
        TreeData<AttributeDto> treeData = new TreeData<>();

        for (DomainElementAttributeDto attr : attributesComponent.getAttributes()) {
            // Looked up by the same key that createGroupDto uses as the group code, so attributes
            // with a null or blank group name both end up in the single unset group.
            AttributeDto parent = findGroupParentId(attr.getGroupName());

            if (parent == null) {
                parent = createGroupDto(attr);
                // Registering under the group code lets later attributes of the same group find
                // this row; new groups are added as roots in the order first seen.
                groupAttributeHolder.addGroupDto(parent.getCode(), parent);
                treeData.addItem(null, parent);
            }

            AttributeDto attributeDto = createAttributeDto(attr);
            treeData.addItem(parent, attributeDto);
            attributeIdToAttributeDtoMapping.put(attributeDto.getId(), attributeDto);
        }

        return new TreeDataProvider<>(treeData);
    }

    private AttributeDto findGroupParentId(String attrGroupName) {
        // Blank names are swapped for the unset-group message so they match the code given to that
        // group row.
        return groupAttributeHolder.getGroupDto(StringUtils.isBlank(attrGroupName) ? message("dotv.unsetGroupName") : attrGroupName);
    }

    private AttributeDto createGroupDto(DomainElementAttributeDto attr) {
        AttributeDto group = new AttributeDto();
        group.setGroupDto(true);
        if (StringUtils.isBlank(attr.getGroupName())) {
            group.setCode(message("dotv.unsetGroupName"));
        } else {
            group.setCode(attr.getGroupName());
        }
        return group;
    }

    private AttributeDto createAttributeDto(DomainElementAttributeDto attr) {
        AttributeDto dto = new AttributeDto();
        dto.setName(attr.getName());
        dto.setCode(attr.getCode());
        dto.setId(attr.getId());
        dto.setValue(attr.getValue());
        if (hasDefaultValue(attr)) {
            // Only the inner value is copied; without a default object defaultValue stays null,
            // and setDefaultValue would then set the value to null.
            dto.setDefaultValue(attr.getDefaultValue().getValue());
        }
        return dto;
    }

    private boolean hasDefaultValue(DomainElementAttributeDto attr) {
        return attr.getDefaultValue() != null;
    }

    /**
     * Ids never registered report false.
     */
    boolean isInEditMode(int attributeId) {
        return editionStatus.isInEditMode(attributeId);
    }

    Collection<String> getFuncParamNames() {
        return presenter.getFuncParamDictionaryType();
    }

    @Override
    public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
        filter();
    }

    private void filter() {
        saveCurrentFilters();
        dataProvider.clearFilters();
        // Clearing first means the new predicate replaces the old one instead of being combined
        // with it.
        dataProvider.setFilter(dto -> {
            // a group stays visible while any of its attributes matches
            if (dto.isGroupDto()) {
                return dataProvider.getTreeData().getChildren(dto).stream().anyMatch(this::attributeMatchesFilter);
            } else {
                return attributeMatchesFilter(dto);
            }
        });
    }

    private boolean attributeMatchesFilter(AttributeDto dto) {
        // All three columns must match; each dto field is lowercased before its substring test.
        return normalize(dto.getCode()).contains(getFilterValueAsString(PROPERTY_CODE, true)) &&
                normalize(dto.getName()).contains(getFilterValueAsString(PROPERTY_NAME, true)) &&
                normalize(dto.getValue()).contains(getFilterValueAsString(PROPERTY_VALUE, true));
    }

    private String normalize(String value) {
        // Null fields become an empty string so contains never runs on null.
        return value == null ? "" : value.toLowerCase();
    }

    void navigateToAttributeRef(AttributeDto attributeDto) {
        presenter.navigateToAttributeRef(getAttribute(attributeDto));
    }

    private DomainElementAttributeDto getAttribute(AttributeDto attributeDto) {
        // Matching is by name and code, not id, and the first match wins; when nothing matches an
        // IllegalArgumentException is thrown.
        for (DomainElementAttributeDto elementAttributeDto : attributesComponent.getAttributes()) {
            if (elementAttributeMatches(elementAttributeDto, attributeDto)) {
                return elementAttributeDto;
            }
        }
        throw new IllegalArgumentException("attribute not found:" + attributeDto);
    }

    private boolean elementAttributeMatches(DomainElementAttributeDto elementAttributeDto, AttributeDto attributeDto) {
        return elementAttributeDto.getName().equals(attributeDto.getName()) &&
                elementAttributeDto.getCode().equals(attributeDto.getCode());
    }

    void refresh() {
        // Widths are recalculated after refreshing because refreshed cell content can change the
        // space the columns need.
        dataProvider.refreshAll();
        getGridComponent().recalculateColumnWidths();
    }

    void changeAllAttributesEditionStatus(boolean status) {
        // Only the stored flags change; callers must refresh the grid for the rows to re-render.
        editionStatus.changeAllStatuses(status);
    }

    public String getValue(Integer attributeId) {
        // Returns the row's current value, which can differ from the source attribute after edits
        // or setDefaultValue; unknown ids give null.
        if (attributeIdToAttributeDtoMapping.containsKey(attributeId)) {
            return attributeIdToAttributeDtoMapping.get(attributeId).getValue();
        } else {
            return null;
        }
    }

    void updateDtoValues() {
        valueColumnProvider.save();
    }

    void saveAttributes() {
        attributesComponent.saveAttributes();
    }

    boolean isValid() {
        return valueColumnProvider.isValid();
    }

    void changeCopyButtonsStatus(boolean status) {
        attributesComponent.changeCopyButtonsStatus(status);
    }

    void setDefaultValue(DomainElementAttributeTreeGrid.AttributeDto attribute) {
        // Only the row object is changed; refreshItem makes the grid re-render that row so the
        // value column shows the new value.
        attribute.setValue(attribute.getDefaultValue());
        dataProvider.refreshItem(attribute);
        getGridComponent().recalculateColumnWidths();

    }

    boolean isAllElementsEditionMode() {
        return attributesComponent.isAllElementsEditionMode();
    }

    void changeAttributeEditionStatus(AttributeDto attributeDto, boolean status) {
        // The flag is stored before the row refresh so the re-rendered value cell sees the new
        // edit state.
        editionStatus.changeStatus(attributeDto.getId(), status);
        dataProvider.refreshItem(attributeDto);
        getGridComponent().recalculateColumnWidths();
    }

    void saveCurrentFilters() {
        // Each column's filter is stored under the element path with the column id as key, so
        // loadFilters can restore it by that id.
        domainFilterValuesHolder.addFilter(attributesComponent.getPathWithoutCollectionCode(), PROPERTY_CODE, (String) getFilterValue(PROPERTY_CODE));
        domainFilterValuesHolder.addFilter(attributesComponent.getPathWithoutCollectionCode(), PROPERTY_NAME, (String) getFilterValue(PROPERTY_NAME));
        domainFilterValuesHolder.addFilter(attributesComponent.getPathWithoutCollectionCode(), PROPERTY_VALUE, (String) getFilterValue(PROPERTY_VALUE));
    }

    void loadFilters() {
        // Restores filters saved by saveCurrentFilters for this element path, keyed by column id.
        domainFilterValuesHolder.getEntries(attributesComponent.getPathWithoutCollectionCode())
                .forEach(entry -> updateFilter(entry.getKey(), entry.getValue()));
    }

    /**
     * Equality ignores value and defaultValue, so editing a value keeps the row's hash and
     * identity stable inside the tree data; group rows all have id 0 and differ by code.
     */
    @EqualsAndHashCode(exclude = {"value", "defaultValue"})
    @Getter
    @Setter
    static class AttributeDto {
        private int id;
        private String name;
        private String code;
        private boolean groupDto;
        private String value;
        private String defaultValue;

        @Override
        public String toString() {
            return "AttributeDto{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", code='" + code + '\'' +
                    ", value='" + value + '\'' +
                    ", defaultValue='" + defaultValue + '\'' +
                    '}';
        }
    }

    private static class GroupAttributeHolder {
        /**
         * Keys are group codes, not ids; being a HashMap, getGroupAttributes returns the groups in
         * no fixed order.
         */
        Map<String, AttributeDto> groupNameToIdMapping;

        GroupAttributeHolder() {
            groupNameToIdMapping = new HashMap<>();
        }

        void addGroupDto(String groupName, AttributeDto dto) {
            groupNameToIdMapping.put(groupName, dto);
        }

        AttributeDto getGroupDto(String groupName) {
            return groupNameToIdMapping.get(groupName);
        }

        Collection<AttributeDto> getGroupAttributes() {
            return groupNameToIdMapping.values();
        }

        int getGroupCount() {
            return groupNameToIdMapping.size();
        }
    }

    private static class EditionStatus {
        Map<Integer, Boolean> attributeIdToEditStatusMapping;

        EditionStatus() {
            // Insertion order follows the order in which attributes were registered.
            attributeIdToEditStatusMapping = new LinkedHashMap<>();
        }

        boolean isInEditMode(Integer attributeId) {
            return attributeIdToEditStatusMapping.getOrDefault(attributeId, false);
        }

        void changeStatus(Integer attributeId, boolean status) {
            attributeIdToEditStatusMapping.put(attributeId, status);
        }

        void changeAllStatuses(boolean status) {
            // Putting to keys that already exist is not a structural change, so rewriting values
            // during keySet iteration does not throw ConcurrentModificationException.
            attributeIdToEditStatusMapping.keySet().forEach(key -> attributeIdToEditStatusMapping.put(key, status));
        }
    }
}
