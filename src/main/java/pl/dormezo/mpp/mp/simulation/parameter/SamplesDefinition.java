/*
 * Serializable description of how samples are produced for one property: the property's name and
 * type, the kind of samples and a list of settings as strings. It holds values only, through plain
 * getters and setters.
 */
package pl.dormezo.mpp.mp.simulation.parameter;

import java.io.Serializable;
import java.util.List;

import pl.dormezo.hyperon.mp.simulation.samples.SamplesType;

public class SamplesDefinition implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after changes to this class
     * that do not alter its fields.
     */
    private static final long serialVersionUID = 3976272984289244012L;

    private String propertyName;
    private SamplesType samplesType;
    private String propertyType;
    private List<String> settings;

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setSamplesType(SamplesType samplesType) {
        this.samplesType = samplesType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public void setSettings(List<String> settings) {
        this.settings = settings;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public SamplesType getSamplesType() {
        return samplesType;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public List<String> getSettings() {
        return settings;
    }

}
