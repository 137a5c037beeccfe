/*
 * Turns filter settings into JSON and back through the injected ObjectReaderWriter, always wrapped
 * in a FunctionFilters. A caller passes either a bare function code or a Builder filled with UI
 * filter components. The builder's private getters wrap unset fields in Optionals, and
 * getManyParamFunFilter swaps each empty one for a default before copying the included and
 * excluded elements into a ManyParamFunFilter. Only value is mandatory.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import com.vaadin.ui.TextField;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.StringFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;

/**
 * Spring bean whose only dependency arrives through the constructor.
 */
@Component
public class JsonFunctionFilterSerializator {

    private ObjectReaderWriter objectReaderWriter;

    public JsonFunctionFilterSerializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    /**
     * The result has either singleFunctionCode or manyFunctions filled, matching the serialize
     * overload that wrote the text.
     */
    FunctionFilters deserialize(String value) {
        return objectReaderWriter.read(FunctionFilters.class, value);
    }

    /**
     * manyFunctions stays null, so the JSON carries only the code.
     */
    String serialize(String code) {
        FunctionFilters filter = new FunctionFilters();
        filter.setSingleFunctionCode(code);
        return objectReaderWriter.write(filter);
    }

    String serialize(Builder builder) {
        FunctionFilters filter = new FunctionFilters();

        // This runs before the type is read, so a missing value throws IllegalArgumentException
        // before any TextField is created.
        ManyParamFunFilter manyParamFunFilter = getManyParamFunFilter(builder);
        // With no type set, the type comes from a new StringFilterComponent wrapping a fresh
        // TextField.
        manyParamFunFilter.setType(builder.getType().orElse(StringFilterComponent.notSupplyingFilters(new TextField())).getFilterValue());

        filter.setManyFunctions(manyParamFunFilter);

        return objectReaderWriter.write(filter);
    }

    private ManyParamFunFilter getManyParamFunFilter(Builder builder) {
        // A null value aborts the whole serialize call here.
        ManyParamFunFilter manyParametersFilter = new ManyParamFunFilter(builder.getValue().orElseThrow(() -> new IllegalArgumentException("value cannot be null")));

        // An unset combo is replaced by one built from an empty list, and its sets overwrite
        // ManyParamFunFilter's own initial HashSets; region versions and users below follow the
        // same pattern.
        SuperpackParametrizationComboFilterComponent<String> categoriesCombo = builder.getCategories().orElse(new SuperpackParametrizationComboFilterComponent<>(Collections.emptyList()));
        manyParametersFilter.setIncludedCategories(categoriesCombo.getIncludingElements());
        manyParametersFilter.setExcludedCategories(categoriesCombo.getExcludingElements());

        SuperpackParametrizationComboFilterComponent<String> regionVersionCombo = builder.getRegionVersions().orElse(new SuperpackParametrizationComboFilterComponent<>(Collections.emptyList()));
        manyParametersFilter.setIncludedRegVersions(regionVersionCombo.getIncludingElements());
        manyParametersFilter.setExcludedRegVersions(regionVersionCombo.getExcludingElements());

        SuperpackParametrizationComboFilterComponent<String> usersCombo = builder.getUsers().orElse(new SuperpackParametrizationComboFilterComponent<>(Collections.emptyList()));
        manyParametersFilter.setIncludedOperators(usersCombo.getIncludingElements());
        manyParametersFilter.setExcludedOperators(usersCombo.getExcludingElements());

        // Codes supply only included elements, because the filter has no excluded-codes set.
        manyParametersFilter.setIncludedCodes(builder.getCodes().orElse(new MultiCodeFilterComponent(null)).getIncludingElements());
        // Levels, dates and function body are never set on this path, so they keep
        // ManyParamFunFilter's defaults: empty level sets and null elsewhere.
        manyParametersFilter.setCodeAndSession(builder.getCodesAndSessions().orElse(Collections.emptyMap()));
        return manyParametersFilter;
    }

    /**
     * Each with-method overwrites its field and returns this builder, so calls chain in any order
     * and a repeated call keeps its last value; validation happens only in the serializer.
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
