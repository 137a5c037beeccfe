/*
 * Holds import and export settings. The verification type is fixed at construction, the tolerance
 * text stays null until withTolerance or setTolerance sets it, and scope definitions are kept by
 * test case name. getScopeDefinitionMap returns the live map, so callers fill it in place.
 */
package pl.dormezo.mpp.mp.service.test;

import java.util.HashMap;
import java.util.Map;

public class TestElementReaderWriterConfig {

    private final VerificationType verificationType;
    private final Map<String, TestCaseScopeDefinition> scopeDefinitionMap = new HashMap<>();
    private String tolerance;

    public TestElementReaderWriterConfig withTolerance(String tolerance){
        this.tolerance = tolerance;
        return this;
    }

    public VerificationType getVerificationType(){
        return verificationType;
    }

    public String getTolerance() {
        return tolerance;
    }

    public TestElementReaderWriterConfig(VerificationType verificationType) {
        this.verificationType = verificationType;
    }

    public Map<String, TestCaseScopeDefinition> getScopeDefinitionMap() {
        return scopeDefinitionMap;
    }

    public void setTolerance(String tolerance){
        this.tolerance = tolerance;
    }
}
