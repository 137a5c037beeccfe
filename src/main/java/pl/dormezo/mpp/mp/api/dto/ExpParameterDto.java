/*
 * Holds one parameter's export description as a plain bean that Jackson reads from and writes to
 * JSON. It carries identity and text fields, input and output level lists, categories, behaviour
 * flags, and optional external-source and auto-refresh settings. Unknown JSON properties are
 * ignored on read, and the code is trimmed by StringTrimmingDeserializer. On write, the flags
 * marked NON_DEFAULT are left out while false and the strings marked NON_NULL are left out while
 * null. This keeps exported JSON free of unused settings. For example, a plain parameter writes no
 * slave, distinct, externalSource or autoRefresh keys at all.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import pl.dormezo.mpp.imports.parameter.excel.StringTrimmingDeserializer;

/**
 * Simplified DTO for exporting parameters info in JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpParameterDto {

    /**
     * Trims surrounding whitespace from the code when reading JSON, so " PAR.X " is stored as
     * "PAR.X". The setter carries the same annotation, so trimming applies whichever Jackson uses.
     */
    @JsonDeserialize(using = StringTrimmingDeserializer.class)
    private String code;
    private String label;
    private String description;
    /**
     * Input and output levels use the Exp-prefixed level types, not InputLevelDto and
     * OutputLevelDto.
     */
    private List<ExpInputLevelDto> inputLevels;
    private List<ExpOutputLevelDto> outputLevels;

    private List<String> categories;
    private boolean nullable;
    /**
     * Starts true, so JSON without a cacheable key deserializes as cacheable. Only an explicit
     * false turns it off.
     */
    private boolean cacheable = true;
    private String sort;
    private String region;
    private boolean dictionary;
    /**
     * Written only when true, because NON_DEFAULT treats false as the boolean default and drops
     * it.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private boolean slave;
    /**
     * Omitted from output while null. For example, a slave parameter with masterName "M" writes
     * both keys, and a non-slave with no master writes neither.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String  masterName;
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private boolean distinct;
    /**
     * The external-source flag and the three external strings that follow are each written
     * independently. A true externalSource with a null externalDataSource writes the flag but no
     * data-source key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private boolean externalSource;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String  externalInMemQuery;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String  externalNonMemQuery;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String  externalDataSource;
    /**
     * autoRefresh is dropped when false, and autoRefreshPeriod is dropped when null, each on its
     * own.
     */
    @JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
    private boolean autoRefresh;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String autoRefreshPeriod;

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public List<ExpInputLevelDto> getInputLevels() {
        return inputLevels;
    }

    public List<ExpOutputLevelDto> getOutputLevels() {
        return outputLevels;
    }

    public List<String> getCategories() {
        return categories;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public String getSort() {
        return sort;
    }

    public String getRegion() {
        return region;
    }

    public boolean isDictionary() {
        return dictionary;
    }

    public boolean isSlave() {
        return slave;
    }

    public String getMasterName() {
        return masterName;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isExternalSource() {
        return externalSource;
    }

    public String getExternalInMemQuery() {
        return externalInMemQuery;
    }

    public String getExternalNonMemQuery() {
        return externalNonMemQuery;
    }

    public String getExternalDataSource() {
        return externalDataSource;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public String getAutoRefreshPeriod() {
        return autoRefreshPeriod;
    }

    /**
     * Repeats the field's trimming deserializer on the setter, so setter-based binding also yields
     * a trimmed code.
     */
    @JsonDeserialize(using = StringTrimmingDeserializer.class)
    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInputLevels(List<ExpInputLevelDto> inputLevels) {
        this.inputLevels = inputLevels;
    }

    public void setOutputLevels(List<ExpOutputLevelDto> outputLevels) {
        this.outputLevels = outputLevels;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * The only way to clear the true default. Passing false here, or via JSON, makes the parameter
     * non-cacheable.
     */
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setDictionary(boolean dictionary) {
        this.dictionary = dictionary;
    }

    public void setSlave(boolean slave) {
        this.slave = slave;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setExternalSource(boolean externalSource) {
        this.externalSource = externalSource;
    }

    public void setExternalInMemQuery(String externalInMemQuery) {
        this.externalInMemQuery = externalInMemQuery;
    }

    public void setExternalNonMemQuery(String externalNonMemQuery) {
        this.externalNonMemQuery = externalNonMemQuery;
    }

    public void setExternalDataSource(String externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setAutoRefreshPeriod(String autoRefreshPeriod) {
        this.autoRefreshPeriod = autoRefreshPeriod;
    }
}
