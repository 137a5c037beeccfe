/*
 * Collects critical import messages grouped by scope and turns them into one localized
 * ValidationMessage per scope. Adding a single message is enough for the status to report critical
 * errors.
 */
package pl.dormezo.mpp.imports;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractImportStatus {
    private Map<String, List<String>> critical = new HashMap<>();

    public void addMessage(String scope, String code) {
        // The first code for a scope creates its list; later codes are appended, so duplicates are
        // kept.
        List<String> codes = critical.get(scope);
        if (codes == null) {
            codes = new ArrayList<>();
        }
        codes.add(code);
        critical.put(scope, codes);
    }

    public boolean hasCriticalErrors() {
        return !critical.isEmpty();
    }

    public Set<ValidationMessage> getCriticalErrors() {
        Set<ValidationMessage> result = new HashSet<>();
        for (Map.Entry<String, List<String>> msg: critical.entrySet()) {
            // Codes enter the message through List.toString, e.g. scope "roles" with codes A and B
            // gives "[A, B]"; the HashMap gives no defined order of scopes.
            result.add(new ValidationMessage(msg.getKey(), Messages.message("domain.import.modification.message",
                    new Object[]{msg.getKey(), msg.getValue().toString()})));
        }
        return result;
    }
}
