/*
 * Builds a function filter string from Vaadin filter components gathered in a Builder. serialize
 * fills a ManyParamFunFilter through getManyParamFunFilter, adds the function type, wraps the
 * result in FunctionFilters and writes it with ObjectReaderWriter. Only the search value is
 * required. Every other Builder part may be left unset and is then replaced by a default component
 * or an empty map, so each dimension is read the same way whether or not it was supplied.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.vaadin.ui.TextField;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;

@Component
public class JsonFunctionUIFilterSerializator {

    /**
     * Writes the finished FunctionFilters wrapper to a string.
     */
    private ObjectReaderWriter objectReaderWriter;

    public JsonFunctionUIFilterSerializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    /**
     * Package-private; JsonFilterSerializator.serializeFunction(Builder) calls it.
     */
    String serialize(Builder builder) {
        FunctionFilters filter = new FunctionFilters();

        ManyParamFunFilter manyFunctionsFilter = getManyParamFunFilter(builder);
        // Without a type component, a component built by notSupplyingFilters over a new TextField
        // supplies the type value instead.
        manyFunctionsFilter.setType(
                builder.getType().orElse(StringFilterComponent.notSupplyingFilters(new TextField())).getFilterValue());

        filter.setManyFunctions(manyFunctionsFilter);
        return objectReaderWriter.write(filter);
    }

    private ManyParamFunFilter getManyParamFunFilter(JsonFunctionUIFilterSerializator.Builder builder) {
        // The search value is the one mandatory part. A builder without it fails here with
        // IllegalArgumentException before anything is written.
        ManyParamFunFilter manyParametersFilter = new ManyParamFunFilter(builder.getValue()
                .orElseThrow(() -> new IllegalArgumentException("value cannot be null")));

        // An unset combo defaults to a combo built over an empty list, and its included and
        // excluded elements are read exactly as for a supplied combo.
        SuperpackParametrizationComboFilterComponent<String> categoriesCombo =
                builder.getCategories().orElse(new SuperpackParametrizationComboFilterComponent<>(Collections.emptyList()));
        manyParametersFilter.setIncludedCategories(categoriesCombo.getIncludingElements());
        manyParametersFilter.setExcludedCategories(categoriesCombo.getExcludingElements());


        SuperpackParametrizationComboFilterComponent<String> regionVersionCombo =
                builder.getRegionVersions().orElse(new SuperpackParametrizationComboFilterComponent<>(Collections.emptyList()));
        manyParametersFilter.setIncludedRegVersions(regionVersionCombo.getIncludingElements());
        manyParametersFilter.setExcludedRegVersions(regionVersionCombo.getExcludingElements());

        // The users combo fills the operator fields, so user selections drive operator filtering.
        SuperpackParametrizationComboFilterComponent<String> usersCombo =
                builder.getUsers().orElse(new SuperpackParametrizationComboFilterComponent<>(Collections.emptyList()));
        manyParametersFilter.setIncludedOperators(usersCombo.getIncludingElements());
        manyParametersFilter.setExcludedOperators(usersCombo.getExcludingElements());

        // Only included codes are taken. An unset codes component defaults to one constructed with
        // null.
        manyParametersFilter.setIncludedCodes(builder.getCodes()
                .orElse(new MultiCodeFilterComponent(null)).getIncludingElements());

        // An unset code-to-session map becomes an empty map rather than null.
        manyParametersFilter.setCodeAndSession(builder.getCodesAndSessions().orElse(Collections.emptyMap()));

        return manyParametersFilter;
    }

    /**
     * Collects the inputs fluently: each with-method overwrites one field and returns the same
     * builder. The private getters wrap the fields in Optional, and the outer class can call them
     * because the builder is nested in it.
     */
    public static class Builder {
        private String value;
        private StringFilterComponent type;
        private SuperpackParametrizationComboFilterComponent<String> categories;
        private SuperpackParametrizationComboFilterComponent<String> regionVersions;
        private SuperpackParametrizationComboFilterComponent<String> users;
        private MultiCodeFilterComponent codes;
        private Map<String, List<Integer>> codesAndSessions;

        public Builder withValue(String value) {
            this.value = value;
            return this;
        }

        public Builder withType(StringFilterComponent type) {
            this.type = type;
            return this;
        }

        public Builder withCategories(SuperpackParametrizationComboFilterComponent<String> categories) {
            this.categories = categories;
            return this;
        }

        public Builder withRegionVersions(SuperpackParametrizationComboFilterComponent<String> regionVersions) {
            this.regionVersions = regionVersions;
            return this;
        }

        public Builder withUsers(SuperpackParametrizationComboFilterComponent<String> users) {
            this.users = users;
            return this;
        }

        public Builder withCodes(MultiCodeFilterComponent codes) {
            this.codes = codes;
            return this;
        }

        public Builder withCodesAndSessions(Map<String, List<Integer>> codesAndSessions) {
            this.codesAndSessions = codesAndSessions;
            return this;
        }

        private Optional<String> getValue() {
            return Optional.ofNullable(value);
        }

        private Optional<StringFilterComponent> getType() {
            return Optional.ofNullable(type);
        }

        private Optional<SuperpackParametrizationComboFilterComponent<String>> getCategories() {
            return Optional.ofNullable(categories);
        }

        private Optional<SuperpackParametrizationComboFilterComponent<String>> getRegionVersions() {
            return Optional.ofNullable(regionVersions);
        }

        private Optional<SuperpackParametrizationComboFilterComponent<String>> getUsers() {
            return Optional.ofNullable(users);
        }

        private Optional<MultiCodeFilterComponent> getCodes() {
            return Optional.ofNullable(codes);
        }

        private Optional<Map<String, List<Integer>>> getCodesAndSessions() {
            return Optional.ofNullable(codesAndSessions);
        }
    }
}
