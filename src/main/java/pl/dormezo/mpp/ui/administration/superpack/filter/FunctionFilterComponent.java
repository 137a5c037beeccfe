/*
 * Configures the function-tab filter panel. It gives the base class message-backed captions and
 * the property key for each field, and adds a text field for the function type. These keys are the
 * strings ParamFunctionFilterBuilder.buildFunctionFilter matches with appliesTo, so both sides
 * must change together. initTypeLevelElements must run before the type field is cleared, updated,
 * laid out or serialized, because those methods dereference typeFieldFilter.
 */
package pl.dormezo.mpp.ui.administration.superpack.filter;

import com.vaadin.ui.Label;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.JsonFunctionUIFilterSerializator;

/**
 * Function tab filter panel.
 * Additional filter is one for function type. {@link StringFilterComponent} is used.
 *
 */
public class FunctionFilterComponent extends AbstractParametrizationFilterComponent {

    private static final long serialVersionUID = -7640412645181587219L;

    private Label typeLabel;
    private StringFilterComponent typeFieldFilter;

    public FunctionFilterComponent(FilterDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    protected void typeLevelClearFilters() {
        // Clearing writes an empty string rather than null, the same value getNotNullValue returns
        // for a missing type.
        typeFieldFilter.updateFilterValue("");
    }

    @Override
    protected void updateExtraFilters(final ManyParamFunFilter manyParameters) {
        // Copies the stored type into the text field; manyParameters must be non-null because it
        // is dereferenced.
        typeFieldFilter.updateFilterValue(getNotNullValue(manyParameters));
    }

    private String getNotNullValue(final ManyParamFunFilter manyParameters) {
        // Null, empty and whitespace-only types such as "  " become ""; any other type is returned
        // unchanged, not trimmed.
        return StringUtils.isNotBlank(manyParameters.getType()) ? manyParameters.getType() : "";
    }

    @Override
    protected String getNameLabel() {
        return Messages.message("parametrization.functions.filtering.name");
    }

    @Override
    protected String getNameProperty() {
        return "name";
    }

    @Override
    protected String getCategoryLabel() {
        return Messages.message("parametrization.functions.filtering.tags");
    }

    @Override
    protected String getCategoryProperty() {
        return "categories";
    }

    @Override
    protected String getRegionLabel() {
        return Messages.message("parametrization.functions.filtering.regionVersions");
    }

    @Override
    protected String getRegionProperty() {
        return "regionString";
    }

    @Override
    protected String getOperatorsLabel() {
        return Messages.message("parametrization.functions.filters.filterByOperators");
    }

    @Override
    protected String getOperatorsProperty() {
        return "operator";
    }

    @Override
    protected String getDateFromLabel() {
        return Messages.message("parametrization.functions.filtering.filterByUpdateDateFrom");
    }

    @Override
    protected String getDateFromProperty() {
        return "updateDateFrom";
    }

    @Override
    protected String getDateToLabel() {
        return Messages.message("parametrization.functions.filtering.filterByUpdateDateTo");
    }

    @Override
    protected String getDateToProperty() {
        return "updateDateTo";
    }

    @Override
    protected String getRemoveCaption() {
        return Messages.message("parametrization.functions.filtering.removeFilters");
    }

    @Override
    protected String getCodesProperty() {
        // This key is read by checkMultiCodes inside buildFunctionFilter; the parameter panel uses
        // "codesList" instead.
        return "functionCodes";
    }

    @Override
    protected void initTypeLevelElements() {
        typeLabel = new Label(Messages.message("parametrization.functions.filtering.type"));
        // buildFunctionFilter looks for the "type" key to fill the function type, and reads it
        // only from an Equal filter.
        typeFieldFilter = createStringFilter("type");
    }

    @Override
    protected int addAdditionalFilters() {
        // Label and field get the same second coordinate and first coordinates 0 and 1, so they
        // form one pair in the layout.
        filtersLayout.addComponent(typeLabel, 0, 1);
        filtersLayout.addComponent(typeFieldFilter.getComponent(), 1, 1);

        return 2;
    }

    @Override
    public String getFilterString() {
        // Serializes the current name text, the type, category, region-version and operator
        // filters and the inherited sessionFilterActive flag through serializeFunction, not the
        // serialize call the parameter panel uses.
        return dataProvider.getFilterSerializator().serializeFunction(new JsonFunctionUIFilterSerializator
                .Builder()
                .withValue(nameFieldFilter.getFilterValue())
                .withType(typeFieldFilter)
                .withCategories(categoriesFieldFilter)
                .withRegionVersions(regionVersionFieldFilter)
                .withUsers(operatorFieldFilter)
                .withCodes(sessionFilterActive));
    }
}
