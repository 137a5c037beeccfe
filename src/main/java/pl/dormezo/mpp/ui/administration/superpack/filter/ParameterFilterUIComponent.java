/*
 * Configures the parameters-tab filter panel. It gives the base class message-backed captions and
 * property keys, and adds a combo filter for input levels that takes separate include and exclude
 * sets. Keys such as "code", "inputLevels" and "codesList" are the ones
 * ParamFunctionFilterBuilder.buildParamFilter matches, so both sides must change together.
 * initTypeLevelElements has to run before the level filter is cleared, updated, laid out or
 * serialized, since those methods dereference levelFieldFilter.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import com.vaadin.ui.Label;

import java.util.HashSet;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;
import pl.dormezo.mpp.ui.filter.data.ParameterFilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonParameterUIFilterSerializator;

/**
 * Parameters tab filter panel. Subclass of {@link AbstractParametrizationFilterComponent}.
 * Additional filter is one to control which input levels parameters should have
 * ({@link SuperpackParametrizationComboFilterComponent}).
 *
 */
public class ParameterFilterUIComponent extends AbstractParametrizationFilterComponent {

    private static final long serialVersionUID = 2948816033930110419L;

    private Label levelLabel;
    private SuperpackParametrizationComboFilterComponent<String> levelFieldFilter;

    public ParameterFilterUIComponent(final ParameterFilterDataProvider dataProvider) {
        // The one-argument form passes true for withRegion.
        this(dataProvider, true);
    }

    public ParameterFilterUIComponent(ParameterFilterDataProvider dataProvider, boolean withRegion) {
        super(dataProvider, withRegion);
    }

    @Override
    protected void typeLevelClearFilters() {
        // New empty sets reset both the included and the excluded levels.
        levelFieldFilter.updateFilter(new HashSet<>(), new HashSet<>());
    }

    @Override
    protected void updateExtraFilters(final ManyParamFunFilter manyParameters) {
        // Levels stored in the saved filter are pushed in as the included and excluded sets;
        // manyParameters must be non-null.
        levelFieldFilter.updateFilter(manyParameters.getIncludedLevels(), manyParameters.getExcludedLevels());
    }

    @Override
    protected String getNameLabel() {
        return Messages.message("parametrization.parameters.filters.filterByName");
    }

    @Override
    protected String getNameProperty() {
        // The name field filters on "code", which buildParamFilter stores as the ParamFilter code.
        return "code";
    }

    @Override
    protected String getCategoryLabel() {
        return Messages.message("parametrization.parameters.filters.filterByTags");
    }

    @Override
    protected String getCategoryProperty() {
        return "categories";
    }

    @Override
    protected String getRegionLabel() {
        return Messages.message("parametrization.parameters.filters.filterByRegionVersions");
    }

    @Override
    protected String getRegionProperty() {
        return "regionString";
    }

    @Override
    protected String getOperatorsLabel() {
        return Messages.message("parametrization.parameters.filters.filterByOperators");
    }

    @Override
    protected String getOperatorsProperty() {
        return "operator";
    }

    @Override
    protected String getDateFromLabel() {
        return Messages.message("parametrization.parameters.filters.filterByUpdateDateFrom");
    }

    @Override
    protected String getDateFromProperty() {
        return "updateDateFrom";
    }

    @Override
    protected String getDateToLabel() {
        return Messages.message("parametrization.parameters.filters.filterByUpdateDateTo");
    }

    @Override
    protected String getDateToProperty() {
        return "updateDateTo";
    }

    @Override
    protected String getRemoveCaption() {
        return Messages.message("parametrization.parameters.filters.removeFilters");
    }

    @Override
    protected String getCodesProperty() {
        // Matched by checkMultiCodes in buildParamFilter; the function panel uses "functionCodes".
        return "codesList";
    }

    @Override
    protected void initTypeLevelElements() {
        levelLabel = new Label(Messages.message("parametrization.parameters.filters.filterByLevels"));
        // The cast relies on dataProvider holding the ParameterFilterDataProvider given to the
        // constructors. With the "inputLevels" key, buildParamFilter sends equal values to the
        // plus level codes and negated ones to the minus level codes.
        levelFieldFilter = createFilterComponent("inputLevels", ((ParameterFilterDataProvider) dataProvider).getLevels());
    }

    @Override
    protected int addAdditionalFilters() {
        filtersLayout.addComponent(levelLabel, 0, 1);
        // Unlike the function panel's text filter, the combo is itself a component and is added
        // without getComponent.
        filtersLayout.addComponent(levelFieldFilter, 1, 1);

        return 2;
    }

    @Override
    public String getFilterString() {
        // Serializes the name text, the level, category, region-version and operator filters and
        // the sessionFilterActive flag through the parameter form, serialize.
        return dataProvider.getFilterSerializator().serialize(new JsonParameterUIFilterSerializator.Builder()
                .withValue(nameFieldFilter.getFilterValue())
                .withLevels(levelFieldFilter)
                .withCategories(categoriesFieldFilter)
                .withRegionVersions(regionVersionFieldFilter)
                .withUsers(operatorFieldFilter)
                .withCodes(sessionFilterActive));
    }
}
