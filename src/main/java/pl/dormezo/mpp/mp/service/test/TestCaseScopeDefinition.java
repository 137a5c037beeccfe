/*
 * Holds a test case's input and output names, and counts as defined only when it has at least one
 * output. The no-argument constructor leaves both lists empty, while the other stores the given
 * list references. isDefined is kept out of JSON.
 */
package pl.dormezo.mpp.mp.service.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class TestCaseScopeDefinition {
    private List<String> inputs = new ArrayList<>();
    private List<String> outputs = new ArrayList<>();

    @JsonIgnore
    public boolean isDefined(){
        return !outputs.isEmpty();
    }

    public TestCaseScopeDefinition(List<String> inputs, List<String> outputs) {
        this.inputs = inputs;
        this.outputs = outputs;
    }

    public TestCaseScopeDefinition() {
    }

    public List<String> getInputs() {
        return inputs;
    }

    public List<String> getOutputs() {
        return outputs;
    }
}
