/*
 * A check that says whether it applies to a step, then records problems on it.
 */
package pl.dormezo.hyperon.core.superpack;

import pl.dormezo.mpp.superpack.PackStepBean;

public interface StepValidator {
    boolean supports(PackStepBean stepBean);

    void validate(PackStepBean stepBean);
}
