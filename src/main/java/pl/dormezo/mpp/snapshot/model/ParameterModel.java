/*
 * Holds one parameter's definition as a Lombok-generated bean. The custom setters for categories,
 * input levels and output levels store null instead of an empty or null list. trimCode trims the
 * code in place and returns the same object so calls can be chained.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterInputLevelModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterOutputLevelModel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public class ParameterModel {

    private String code;

    private String description;

    private boolean nullable;

    private boolean dictionary;

    private boolean cacheable;

    private boolean distinct;

    private String sort;

    private String masterName;

    private ExternalSourceModel externalSource;

    /**
     * Slave and label are left out of equals, hashCode and toString, so two parameters that differ
     * only in these compare equal.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private boolean slave;

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private String label;

    private List<String> categories;

    /**
     * Starts as an empty list, but after setInputLevel gets an empty list the getter returns null.
     */
    private List<ParameterInputLevelModel> inputLevel = new ArrayList<>();

    private List<ParameterOutputLevelModel> outputLevel = new ArrayList<>();


    public ParameterModel trimCode() {
        // A null code stays null; " A1 " becomes "A1".
        code = code == null ? null : code.trim();
        return this;
    }

    public void setCategories(List<String> categories) {
        // Null and empty lists both end up stored as null.
        if (CollectionUtils.isEmpty(categories)) {
            this.categories = null;
        } else {
            this.categories = categories;
        }
    }

    public void setInputLevel(List<ParameterInputLevelModel> inputLevel) {
        if (CollectionUtils.isEmpty(inputLevel)) {
            this.inputLevel = null;
        } else {
            this.inputLevel = inputLevel;
        }
    }

    public void setOutputLevel(List<ParameterOutputLevelModel> outputLevel) {
        if (CollectionUtils.isEmpty(outputLevel)) {
            this.outputLevel = null;
        } else {
            this.outputLevel = outputLevel;
        }
    }
}
