/*
 * Spring component that flags a set-profile step naming a profile the domain service does not
 * know. validate casts without checking, so supports must be called first, as PackStepsConverter
 * does.
 */
package pl.dormezo.hyperon.core.superpack;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

@Component
@RequiredArgsConstructor
public class SetProfileStepValidator implements StepValidator {

    private final DomainProfileService domainProfileService;

    @Override
    public boolean supports(PackStepBean stepBean) {
        return stepBean.getStep() instanceof MppPack.SetProfile;
    }

    @Override
    public void validate(PackStepBean stepBean) {
        MppPack.SetProfile step = (MppPack.SetProfile) stepBean.getStep();
        String profile = step.getProfile();
        // A missing profile is tolerated only when the step continues on business errors; any
        // other error mode, including null, records the problem.
        if (!domainProfileService.exists(profile) &&
                step.getOnBusinessError() != ErrorType.CONTINUE) {
            stepBean.addCustomProblem("superpack.profile.not-exists");
        }
    }

}
