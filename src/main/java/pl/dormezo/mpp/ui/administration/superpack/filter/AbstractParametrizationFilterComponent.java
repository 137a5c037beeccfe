/*
 * Base UI panel for choosing which parameters or functions a superpack step covers, keeping the
 * user's choices as a list of property filters that callers read through getFilters. Subclasses
 * supply the labels and property names, type-specific fields and their clearing. The constructor
 * builds every field, then shows a compact grid with only the name and code inputs. Each field's
 * listener removes all filters for its property and adds equality or negated-equality filters for
 * the new value, so the list follows the current field state. A toggle button swaps between the
 * compact grid and a full one with category, region, operator and date rows, and updateFilter
 * loads a saved ManyParamFunFilter into the fields.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.DateField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.AbstractFilterComponent;
import pl.dormezo.mpp.ui.filter.component.DateFilterComponent;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.NegationPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

public abstract class AbstractParametrizationFilterComponent extends CustomComponent {
    private static final long serialVersionUID = -3888802269975880419L;
    /**
     * Fixed pixel width of the full/simple toggle button.
     */
    private static final float BUTTONS_WIDTH = 170f;

    /**
     * Filters from all fields, grouped by property name; every listener below edits this one list,
     * and getFilters hands out the same instance, so callers see later edits. Being transient, it
     * is not serialized with the component.
     */
    private transient List<PropertyFilterable<?>> filters;
    protected transient FilterDataProvider dataProvider;

    /**
     * A new grid replaces this one on every layout toggle; it is package-private, so subclasses in
     * this package can place their own rows in it.
     */
    GridLayout filtersLayout;

    StringFilterComponent nameFieldFilter;

    MultiCodeFilterComponent sessionFilterActive;

    SuperpackParametrizationComboFilterComponent<String> operatorFieldFilter;
    SuperpackParametrizationComboFilterComponent<String> categoriesFieldFilter;
    SuperpackParametrizationComboFilterComponent<String> regionVersionFieldFilter;

    private Label categoriesLabel;
    private Label regionVersionLabel;
    private Label operatorLabel;
    private Label updateDateFromLabel;
    private Label updateDateToLabel;

    private DateFilterComponent updateDateFromFilter;
    private DateFilterComponent updateDateToFilter;
    private Label nameFilterLabel;
    private HorizontalLayout codeLayout;

    private Button fullFilter;
    private Button clearFilter;
    /**
     * When false, the region row is left out of the full grid, which then has one row fewer.
     */
    private boolean withRegion;


    AbstractParametrizationFilterComponent(FilterDataProvider dataProvider) {
        this(dataProvider, true);
    }

    AbstractParametrizationFilterComponent(FilterDataProvider dataProvider, boolean withRegion) {
        this.dataProvider = dataProvider;
        this.filters = new ArrayList<>();
        this.withRegion = withRegion;
        // Abstract hooks such as getNameLabel and initTypeLevelElements run from here, during
        // construction, before any subclass field initialisers have run.
        createFiltersLayout();
    }

    private void createFiltersLayout() {
        initComponents();
        initBasicGridLayout();
    }

    /**
     * Fields that appear only in the full grid are created up front too, so toggling moves the
     * existing components and keeps the values already entered.
     */
    private void initComponents() {

        this.nameFilterLabel = new Label(getNameLabel());
        nameFilterLabel.setWidthUndefined();

        createNameCodePart();

        initTypeLevelElements();

        categoriesLabel = new Label(getCategoryLabel());
        // Categories are offered by tag name; tags with the same name collapse into one entry
        // because the names are collected into a set.
        categoriesFieldFilter = createFilterComponent(getCategoryProperty(), getCategoryNames(dataProvider.getTags()));

        this.regionVersionLabel = new Label(getRegionLabel());
        regionVersionFieldFilter = createFilterComponent(getRegionProperty(), dataProvider.getRegions());

        operatorLabel = new Label(getOperatorsLabel());
        operatorFieldFilter = createFilterComponent(getOperatorsProperty(), dataProvider.getUsers());

        updateDateFromLabel = new Label(getDateFromLabel());
        updateDateFromFilter = createDateFilter(getDateFromProperty());

        updateDateToLabel = new Label(getDateToLabel());
        updateDateToFilter = createDateFilter(getDateToProperty());

        initFullFilterBtn();

        initAdditionalButtons();
    }

    private void createNameCodePart() {
        this.codeLayout = new HorizontalLayout();
        this.codeLayout.setSpacing(true);
        nameFieldFilter = createStringFilter(getNameProperty());

        this.codeLayout.addComponent(nameFieldFilter.getComponent());
        initSessionFilterActive();
        this.codeLayout.addComponent(sessionFilterActive);
    }

    private void initSessionFilterActive() {
        this.sessionFilterActive = new MultiCodeFilterComponent(Messages.message("parametrization.common.filters.session.message"));
        // Selected codes are stored under the subclass's codes property.
        sessionFilterActive.setFilterListener(new MultiCodesFilterListener(getCodesProperty()));
    }

    private Set<String> getCategoryNames(Collection<TagDto> categories) {
        return categories.stream().map(TagDto::getName).collect(Collectors.toSet());
    }

    /**
     * Called by the full layout after the name row. An override can place its own rows and return
     * the first free row. The default of 2 leaves row 1 empty, and with the region row shown the
     * shared rows then run category 2, region 3, operator 4, date from 5, date to 6 and buttons 7.
     */
    protected int addAdditionalFilters() {
        return 2;
    }

    /**
     * Called last by updateFilter so a subclass can load its type-specific values from the saved
     * filter.
     */
    protected void updateExtraFilters(ManyParamFunFilter manyParameters) {
        //no-op
    }

    protected abstract void typeLevelClearFilters();

    protected abstract void initTypeLevelElements();

    protected abstract String getFilterString();

    protected abstract String getNameLabel();

    protected abstract String getNameProperty();

    protected abstract String getCategoryLabel();

    protected abstract String getCategoryProperty();

    protected abstract String getRegionLabel();

    protected abstract String getRegionProperty();

    protected abstract String getOperatorsLabel();

    protected abstract String getOperatorsProperty();

    protected abstract String getDateFromLabel();

    protected abstract String getDateFromProperty();

    protected abstract String getDateToLabel();

    protected abstract String getDateToProperty();

    protected abstract String getRemoveCaption();

    protected abstract String getCodesProperty();

    /**
     * Each created field gets its own listener bound to the property name, and that name keys the
     * field's entries in the filter list.
     */
    StringFilterComponent createStringFilter(String property) {
        StringFilterComponent nameField = StringFilterComponent.notSupplyingFilters(new TextField());
        nameField.setFilterListener(new StringFilterListener(property));
        return nameField;
    }

    <T> SuperpackParametrizationComboFilterComponent<T> createFilterComponent(String fieldConfiguration, Collection<T> elements) {
        SuperpackParametrizationComboFilterComponent<T> filterComponent = new SuperpackParametrizationComboFilterComponent<>(elements);
        filterComponent.setFilterListener(new ComboFilterListener(fieldConfiguration));
        return filterComponent;
    }

    private DateFilterComponent createDateFilter(String property) {
        DateFilterComponent dateFilter = DateFilterComponent.notSupplyingFilters(new DateField());
        dateFilter.setFilterListener(new DateFilterListener(property));
        return dateFilter;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PropertyFilterable<?>> getFilters() {
        return this.filters;
    }

    private void initFullFilterBtn() {
        this.fullFilter = Buttons.styledButton(Messages.message("common.fullFilter"));
        fullFilter.setData(false);
        fullFilter.setWidth(BUTTONS_WIDTH, Sizeable.Unit.PIXELS);
        fullFilter.addClickListener(new FullFilterClickListener(fullFilter));
    }

    private void initAdditionalButtons() {
        clearFilter = Buttons.styledButton(getRemoveCaption());
        clearFilter.addClickListener(clickEvent -> clearFilters());
    }

    /**
     * Resets every shared field to an empty value, then lets the subclass reset its own fields.
     */
    public void clearFilters() {
        nameFieldFilter.updateFilterValue("");
        categoriesFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
        regionVersionFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
        operatorFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
        updateDateFromFilter.updateFilterValue(null);
        updateDateToFilter.updateFilterValue(null);
        sessionFilterActive.updateFilter(new HashSet<>());
        typeLevelClearFilters();
    }

    public void updateFilter(ManyParamFunFilter manyParameters) {
        // Clearing first means any value missing from manyParameters ends up empty instead of
        // keeping what was shown before. The two date fields are not loaded here, so they stay
        // cleared.
        clearFilters();
        nameFieldFilter.updateFilterValue(manyParameters.getParameterName());
        categoriesFieldFilter.updateFilter(manyParameters.getIncludedCategories(), manyParameters.getExcludedCategories());
        regionVersionFieldFilter.updateFilter(manyParameters.getIncludedRegVersions(), manyParameters.getExcludedRegVersions());
        operatorFieldFilter.updateFilter(manyParameters.getIncludedOperators(), manyParameters.getExcludedOperators());
        // Codes are loaded only when the saved filter has a code-and-session entry; otherwise the
        // code field stays empty.
        if(manyParameters.getCodeAndSession() != null) {
            sessionFilterActive.updateFilter(manyParameters.getIncludedCodes());
        }
        updateExtraFilters(manyParameters);
    }

    /**
     * Compact view in two columns: row 0 holds the name label and the name/code inputs, row 1
     * holds the toggle and clear buttons. A fresh GridLayout becomes the composition root, and the
     * shared components move into it.
     */
    private void initBasicGridLayout() {
        this.filtersLayout = new GridLayout(2, 2);
        filtersLayout.setSpacing(true);

        filtersLayout.addComponent(nameFilterLabel, 0, 0);
        filtersLayout.addComponent(codeLayout, 1, 0);

        filtersLayout.addComponent(fullFilter, 0, 1);
        filtersLayout.addComponent(clearFilter, 1, 1);
        setCompositionRoot(filtersLayout);
    }

    private void initFullGridLayout() {
        // Ten rows with the region row, nine without. With the default start row 2 and region
        // shown, the buttons land on row 7.
        this.filtersLayout = new GridLayout(2, 10 - (withRegion ? 0 : 1));

        filtersLayout.setSpacing(true);

        filtersLayout.addComponent(nameFilterLabel, 0, 0);
        filtersLayout.addComponent(codeLayout, 1, 0);
        int rowIndex = addAdditionalFilters();

        filtersLayout.addComponent(categoriesLabel, 0, rowIndex);
        // The post-increment places the field on the current row and then advances, so the
        // optional region row shifts every row below it.
        filtersLayout.addComponent(categoriesFieldFilter, 1, rowIndex++);

        if(withRegion) {
            filtersLayout.addComponent(regionVersionLabel, 0, rowIndex);
            filtersLayout.addComponent(regionVersionFieldFilter, 1, rowIndex++);
        }

        filtersLayout.addComponent(operatorLabel, 0, rowIndex);
        filtersLayout.addComponent(operatorFieldFilter, 1, rowIndex++);

        filtersLayout.addComponent(updateDateFromLabel, 0, rowIndex);
        filtersLayout.addComponent(updateDateFromFilter.getComponent(), 1, rowIndex++);

        filtersLayout.addComponent(updateDateToLabel, 0, rowIndex);
        filtersLayout.addComponent(updateDateToFilter.getComponent(), 1, rowIndex++);

        filtersLayout.addComponent(fullFilter, 0, rowIndex);
        filtersLayout.addComponent(clearFilter, 1, rowIndex);

        setCompositionRoot(filtersLayout);
    }

    private final class MultiCodesFilterListener implements MultiCodeFilterComponent.FilterChangedListener {

        private String property;

        MultiCodesFilterListener(String property) {
            this.property = property;
        }

        @Override
        public void filterChanged(Set<String> includingElements) {

            // Earlier entries for this property are dropped before one equality filter is added
            // per selected code, so an empty selection removes the restriction.
            filters.removeIf(filter -> filter.appliesTo(property));

            includingElements.forEach(levelName -> filters.add(new EqualPropertyFilter(property, levelName)));

        }
    }

    private final class StringFilterListener implements AbstractFilterComponent.FilterListener<String> {

        private String property;

        StringFilterListener(String property) {
            this.property = property;
        }

        @Override
        public void filterChanged(String value) {

            filters.removeIf(filter -> filter.appliesTo(property));

            // Blank text means no restriction: only the removal above takes effect.
            if (StringUtils.isNotBlank(value)) {
                filters.add(new EqualPropertyFilter(property, value));
            }
        }
    }

    private final class ComboFilterListener implements SuperpackParametrizationComboFilterComponent.FilterChangedListener {

        private String property;

        ComboFilterListener(String property) {
            this.property = property;
        }

        @Override
        public void filterChanged(Set<String> includingElements, Set<String> excludingElements) {

            // Included values become equality filters and excluded values negated equality
            // filters; including A and excluding B, for example, gives two entries for the same
            // property.
            filters.removeIf(filter -> filter.appliesTo(property));

            includingElements.forEach(element -> filters.add(new EqualPropertyFilter(property, element)));
            excludingElements.forEach(element -> filters.add(new NegationPropertyFilter(new EqualPropertyFilter<>(property, element))));

        }
    }

    private final class DateFilterListener implements AbstractFilterComponent.FilterListener<LocalDate> {

        private String property;

        DateFilterListener(String property) {
            this.property = property;
        }

        @Override
        public void filterChanged(LocalDate value) {

            filters.removeIf(filter -> filter.appliesTo(property));

            // A cleared date leaves no filter for its property.
            if (value != null) {
                filters.add(new EqualPropertyFilter(property, value));
            }
        }
    }


    private final class FullFilterClickListener implements Button.ClickListener {
        private final Button fullFilter;
        private static final long serialVersionUID = -7281895507695330837L;

        private FullFilterClickListener(Button fullFilter) {
            this.fullFilter = fullFilter;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // The button's data records whether the full grid is shown. It starts as false, and
            // the caption names the view that the next click switches to.
            boolean full = (boolean) fullFilter.getData();
            if (full) {
                fullFilter.setCaption(Messages.message("common.fullFilter"));
                initBasicGridLayout();
            } else {
                fullFilter.setCaption(Messages.message("common.simpleFilter"));
                initFullGridLayout();
            }
            fullFilter.setData(!full);
        }
    }
}
