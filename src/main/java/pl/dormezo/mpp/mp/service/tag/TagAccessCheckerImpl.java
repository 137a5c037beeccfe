/*
 * Answers four yes/no questions about tag use in a domain profile by loading the profile by its
 * code and reading one flag of its configuration. Each public method passes a predicate that picks
 * its flag to a shared helper. The helper queries the DAO on every call, applies the default-tag
 * guard, and only then tests the predicate.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.domain.DomainProfile;

@Service
public class TagAccessCheckerImpl implements TagAccessChecker {

    /**
     * Sole dependency and only state; used just to look up profiles by code.
     */
    private final DomainProfileDao domainProfileDao;

    @Override
    public boolean canFilterParametersByTagInProfile(String profile) {
        return getProfileConfigurationAttributes(profile, domainProfile -> domainProfile.getProfileConfiguration().isShouldFilterParameters());
    }

    @Override
    public boolean canFilterFunctionsByTagInProfile(String profile) {
        return getProfileConfigurationAttributes(profile, domainProfile -> domainProfile.getProfileConfiguration().isShouldFilterFunctions());
    }

    @Override
    public boolean canUseTagForNewParameterInProfile(String profile) {
        return getProfileConfigurationAttributes(profile, domainProfile -> domainProfile.getProfileConfiguration().isAddTagAutomaticallyToNewParameters());
    }

    @Override
    public boolean canUseTagForNewFunctionInProfile(String profile) {
        return getProfileConfigurationAttributes(profile, domainProfile -> domainProfile.getProfileConfiguration().isAddTagAutomaticallyToNewFunctions());
    }

    /**
     * Every flag is false when the profile is unknown, has no configuration, or has a blank
     * default tag. Only otherwise does the predicate decide. Never returns null.
     */
    private Boolean getProfileConfigurationAttributes(String profile, Predicate<DomainProfile> profileConfigurationPredicate) {
        Optional<DomainProfile> optionalDomainProfile = domainProfileDao.findByCodeWithDetails(profile);

        // The public methods return boolean and auto-unbox this Boolean; neither branch yields
        // null, so unboxing cannot throw.
        return optionalDomainProfile
                .map(domainProfile -> shouldFilterParameters(domainProfile, profileConfigurationPredicate))
                .orElse(false);
    }

    /**
     * Shared by all four checks despite its name. The guard runs first, so predicates can call
     * getProfileConfiguration() without meeting a null configuration.
     */
    private Boolean shouldFilterParameters(DomainProfile domainProfile, Predicate<DomainProfile> profilePredicate) {
        if (isDefaultTagNotDefined(domainProfile)) {
            return false;
        }

        // For example, a profile with a non-blank default tag and isShouldFilterFunctions true
        // makes canFilterFunctionsByTagInProfile return true.
        return profilePredicate.test(domainProfile);
    }

    private boolean isDefaultTagNotDefined(DomainProfile domainProfile) {
        // Blank covers null, empty and whitespace-only default tags.
        return domainProfile.getProfileConfiguration() == null || StringUtils.isBlank(domainProfile.getProfileConfiguration().getDefaultTag());
    }



    /**
     * Spring injects the DAO through this sole constructor.
     */
    public TagAccessCheckerImpl(DomainProfileDao domainProfileDao) {
        this.domainProfileDao = domainProfileDao;
    }
}
