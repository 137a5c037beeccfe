/*
 * Collects simulation output: annual results, error state, missing required parameters, missing
 * paths and messages. Setting an error message, or a non-empty missing-params set, raises the
 * error flag. Validity is recomputed from the missing paths on each check.
 */
package pl.dormezo.mpp.integration.model.simulation.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SimulationResult {

    @Setter
    private List<AnnualResult> annualResults = new ArrayList<>();

    private String errorMsg;

    private boolean error = false;

    private Set<String> missingRequiredParams = new HashSet<>();

    private boolean allParametersValid = true;

    private Map<String, Set<String>> missingPaths = new HashMap<>();

    private List<String> messages = new ArrayList<>();

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        this.error = true;
    }

    public void setMissingRequiredParams(Set<String> missingRequiredParams) {
        this.missingRequiredParams = missingRequiredParams;
        // An error raised earlier is never cleared here, and a null set throws when isEmpty is
        // called.
        if (!this.error) {
            this.error = !this.missingRequiredParams.isEmpty();
        }
    }

    public boolean addAnnualResult(AnnualResult e) {
        return this.annualResults.add(e);
    }

    public boolean isAllParametersValid() {
        // Recomputed on every call, so after one addMissingPath with any key this returns false.
        this.allParametersValid = this.missingPaths.size() == 0;
        return allParametersValid;
    }

    public void addMissingPath(Map<String, Set<String>> missingPaths) {
        // Merges keys, and an existing key's set is replaced rather than unioned.
        this.missingPaths.putAll(missingPaths);
    }

    public void setMessages(List<String> messages) {
        // Copies the input, so later changes to the caller's list do not leak in.
        this.messages = new ArrayList<>(messages);
    }

    public List<String> getMessages() {
        // Gives a read-only view of the current list, and a later setMessages swaps in a new list
        // that this view won't show.
        return Collections.unmodifiableList(messages);
    }
}
