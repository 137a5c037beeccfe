/*
 * Builds a parameter filter string from Vaadin filter components held in a Builder.
 * getManyParamFunFilter copies the value, categories, region versions, users and codes into a
 * ManyParamFunFilter. serialize then adds the levels, wraps the result in ParameterFilters and
 * writes it with ObjectReaderWriter. Nothing is defaulted, so the builder must be fully populated
 * before serialize is called.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.ui.filter.component.MultiCodeFilterComponent;
import pl.dormezo.mpp.ui.filter.component.SuperpackParametrizationComboFilterComponent;

@Component
public class JsonParameterUIFilterSerializator {
    private final ObjectReaderWriter objectReaderWriter;

    @Autowired
    public JsonParameterUIFilterSerializator(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
    }

    /**
     * Levels, categories, region versions, users and codes are read directly from the builder's
     * fields, so leaving any of them unset ends in a NullPointerException. The value and
     * codesAndSessions are passed on even when they are null.
     */
    public String serialize(Builder builder) {
        ParameterFilters filter = new ParameterFilters();
        ManyParamFunFilter manyParametersFilter = getManyParamFunFilter(builder);
        manyParametersFilter.setIncludedLevels(builder.levels.getIncludingElements());
        manyParametersFilter.setExcludedLevels(builder.levels.getExcludingElements());

        filter.setManyParameters(manyParametersFilter);
        return objectReaderWriter.write(filter);
    }

    private ManyParamFunFilter getManyParamFunFilter(Builder builder) {
        ManyParamFunFilter manyParametersFilter = new ManyParamFunFilter(builder.value);
        manyParametersFilter.setIncludedCategories(builder.categories.getIncludingElements());
        manyParametersFilter.setExcludedCategories(builder.categories.getExcludingElements());
        manyParametersFilter.setIncludedRegVersions(builder.regionVersions.getIncludingElements());
        manyParametersFilter.setExcludedRegVersions(builder.regionVersions.getExcludingElements());
        // User selections fill the operator include and exclude sets.
        manyParametersFilter.setIncludedOperators(builder.users.getIncludingElements());
        manyParametersFilter.setExcludedOperators(builder.users.getExcludingElements());
        // Only the included side of the codes component is copied.
        manyParametersFilter.setIncludedCodes(builder.codes.getIncludingElements());
        manyParametersFilter.setCodeAndSession(builder.codesAndSessions);
        return manyParametersFilter;
    }

    /**
     * The fields are package-private and read directly by the outer class. Each with-method
     * assigns one field and returns this for chaining. JsonFilterSerializator.serialize(Builder)
     * also accepts this builder and forwards it here.
     */
    public static class Builder {
        String value;
        SuperpackParametrizationComboFilterComponent<String> levels;
        SuperpackParametrizationComboFilterComponent<String> categories;
        SuperpackParametrizationComboFilterComponent<String> regionVersions;
        SuperpackParametrizationComboFilterComponent<String> users;
        MultiCodeFilterComponent codes;
        Map<String, List<Integer>> codesAndSessions;

        public Builder withValue(String value) {
            this.value = value;
            return this;
        }

        public Builder withLevels(SuperpackParametrizationComboFilterComponent<String> levels) {
            this.levels = levels;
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
    }
}
