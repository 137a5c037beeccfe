/*
 * Immutable Lombok value holding an export's step counts and each step's name and result.
 */
package pl.dormezo.hyperon.core.environment;

import java.util.Collection;

import lombok.Value;

@Value
public class EnvironmentExportResult {

    int stepsCount;
    int executedCount;
    Collection<StepResult> stepsResults;

    @Value
    public static class StepResult {

        String stepName;
        String result;
    }
}
