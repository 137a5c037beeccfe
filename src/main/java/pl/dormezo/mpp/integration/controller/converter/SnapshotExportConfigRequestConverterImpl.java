/*
 * Turns an export request into a SnapshotConfiguration holding one ElementConfiguration per
 * exported root element. getSnapshotConfiguration picks one of two paths: a default path that
 * configures every import root element, or a request-driven path that asks buildElementConfig for
 * each element and skips those that come back empty. Both paths first compute one ProfileFilter
 * from getProfilesToExport. They put that same instance first in every element configuration they
 * build, so all elements share the same profile selection.
 */
package pl.dormezo.mpp.integration.controller.converter;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.snapshot.export.FunctionAndParamConfigRequestDto;
import pl.dormezo.mpp.integration.model.snapshot.export.SnapshotExportConfigRequestDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.CanDeleteElementsConfigurationItem;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ContextExportConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;

/**
 * Provides appropriate snapshot configuration for snapshot export.
 * If export profiles codes are not defined in request configuration, the profile from current context will be used,
 * or all profiles in the system when there is no current profile.
 * If all export configurations are skipped in requestConfig, a default configuration is used:
 * every import root element is exported with the global profile filter, and profiles are exported with context.
 */
@Component
class SnapshotExportConfigRequestConverterImpl implements SnapshotExportConfigRequestConverter {
    /**
     * Passed to every ContextExportConfiguration created here, in both the request-driven and
     * default paths.
     */
    private static final boolean DEFAULT_EXPORT_WITH_CONTEXT_FLAG = true;
    private final DomainProfileService profileService;

    SnapshotExportConfigRequestConverterImpl(DomainProfileService profileService) {
        this.profileService = profileService;
    }

    @Override
    public SnapshotConfiguration getSnapshotConfiguration(SnapshotExportConfigRequestDto requestConfig) {
        // A null request counts as missing, and so does one whose only content is a profile list;
        // that profile list is still honoured, because the default path also builds its
        // ProfileFilter from the request.
        if (isMissingConfiguration(requestConfig)) {
            return provideDefaultConfiguration(requestConfig);
        }
        return buildSnapshotConfigFrom(requestConfig);
    }

    private SnapshotConfiguration buildSnapshotConfigFrom(@NotNull SnapshotExportConfigRequestDto requestConfig) {
        // Computed before the loop so the profile lookup and validation run once per request, even
        // when no element ends up configured; an unknown profile code aborts the whole export
        // here.
        ProfileFilter globalProfileFilter = getGlobalProfileFilter(requestConfig);
        SnapshotConfiguration snapshotConfiguration = new SnapshotConfiguration();
        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            // Elements whose builder returns empty are left out of the configuration entirely,
            // rather than added with no items.
            buildElementConfig(requestConfig, globalProfileFilter, element)
                    .ifPresent(elementConf -> snapshotConfiguration.addConfiguration(element, elementConf));
        }
        return snapshotConfiguration;
    }

    private Optional<ElementConfiguration> buildElementConfig(SnapshotExportConfigRequestDto requestConfig, ProfileFilter globalProfileFilter, SnapshotElement element) {
        // Each case maps one root element to its part of the request; any root element not listed
        // here makes the export fail with IllegalArgumentException.
        switch (element) {
            case DOMAIN:
                return createDomainConfiguration(requestConfig, globalProfileFilter);
            case PROFILE:
                return createProfileConfiguration(requestConfig, globalProfileFilter);
            case TAG:
                return createTagConfiguration(requestConfig, globalProfileFilter);
            case FUNCTION:
                return createParFunConfiguration(requestConfig.getFunctions(), globalProfileFilter);
            case PARAM:
                return createParFunConfiguration(requestConfig.getParameters(), globalProfileFilter);
            case TEST:
            case TEST_PACKAGE:
                // The request has no settings for tests, so they are not exported.
                return Optional.empty();
            default:
                throw new IllegalArgumentException("Export configuration not supported for SnapshotElement " + element);
        }
    }

    private Optional<ElementConfiguration> createDomainConfiguration(SnapshotExportConfigRequestDto requestConfig, ProfileFilter globalProfileFilter) {
        // Present only when the request has a domain section; it then adds that section's
        // fromSession and remove-missing flags after the profile filter.
        return Optional.ofNullable(requestConfig.getDomain())
                .map(domainRequest -> buildDefaultElementConfig(globalProfileFilter)
                        .withSingleConfigurationItem(new FromSessionFilter(domainRequest.isFromSession()))
                        .withSingleConfigurationItem(new CanDeleteElementsConfigurationItem(domainRequest.isRemoveElementsNotInSnapshot())));
    }

    private Optional<ElementConfiguration> createProfileConfiguration(SnapshotExportConfigRequestDto requestConfig, ProfileFilter globalProfileFilter) {
        // The profile element is configured whenever the flag is set. A null or empty profile list
        // still yields a configuration, because the getProfilesToExport then falls back to the
        // current or all profiles.
        return Optional.of(requestConfig).filter(SnapshotExportConfigRequestDto::isProfile)
                .map(profileConfig -> buildDefaultElementConfig(globalProfileFilter)
                        .withSingleConfigurationItem(new ContextExportConfiguration(DEFAULT_EXPORT_WITH_CONTEXT_FLAG)));
    }

    private Optional<ElementConfiguration> createTagConfiguration(SnapshotExportConfigRequestDto requestConfig, ProfileFilter globalProfileFilter) {
        // Empty when the tags flag is false; otherwise the element gets only the shared profile
        // filter, with no session or delete items.
        return Optional.ofNullable(requestConfig.isTags() ? buildDefaultElementConfig(globalProfileFilter) : null);
    }


    private Optional<ElementConfiguration> createParFunConfiguration(FunctionAndParamConfigRequestDto requestConfig, ProfileFilter globalProfileFilter) {
        // Shared by FUNCTION and PARAM: a null section means that element is not exported at all.
        return Optional.ofNullable(requestConfig)
                .map(parFunConfig -> createParFunConfiguration(globalProfileFilter, parFunConfig.isFromSession(), parFunConfig.isRemoveElementsNotInSnapshot(), parFunConfig.getNameStartsWith()));
    }

    private ElementConfiguration createParFunConfiguration(ProfileFilter globalProfileFilter, boolean fromSession, boolean removeNotInSnapshot, Set<String> namePrefixes) {
        ElementConfiguration elementConfiguration = buildDefaultElementConfig(globalProfileFilter)
                .withSingleConfigurationItem(new FromSessionFilter(fromSession))
                .withSingleConfigurationItem(new CanDeleteElementsConfigurationItem(removeNotInSnapshot));
        // The prefix filter is added only for a non-null, non-empty set, so without prefixes the
        // element carries no StartWithCodeFilter.
        if (!CollectionUtils.isEmpty(namePrefixes)) {
            StartWithCodeFilter startWithCodeFilter = getStartWithCodeFilter(namePrefixes);
            elementConfiguration.addSingleConfigurationItem(startWithCodeFilter);
        }
        return elementConfiguration;
    }

    private ElementConfiguration buildDefaultElementConfig(ProfileFilter globalProfileFilter) {
        return new ElementConfiguration().withSingleConfigurationItem(globalProfileFilter);
    }

    private StartWithCodeFilter getStartWithCodeFilter(Collection<String> codes) {
        // Trims each prefix and drops null or blank ones and duplicates; for example [" ab ",
        // "ab", " "] becomes {"ab"}. Input made only of blanks gives an empty set, which is still
        // wrapped into a filter.
        Set<String> codesFilters = codes.stream()
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        return new StartWithCodeFilter(codesFilters);
    }

    private SnapshotConfiguration provideDefaultConfiguration(SnapshotExportConfigRequestDto requestConfig) {
        ProfileFilter globalProfileFilter = getGlobalProfileFilter(requestConfig);
        SnapshotConfiguration snapshotConfiguration = new SnapshotConfiguration();
        // Unlike the request-driven path, every import root element is configured here, including
        // TEST and TEST_PACKAGE, and no unsupported-element error is raised.
        for (SnapshotElement element : SnapshotElement.getImportRootElements()) {
            ElementConfiguration elementConfiguration = buildDefaultElementConfig(globalProfileFilter);
            if (element == SnapshotElement.PROFILE) {
                elementConfiguration.addSingleConfigurationItem(new ContextExportConfiguration(DEFAULT_EXPORT_WITH_CONTEXT_FLAG));
            }
            snapshotConfiguration.addConfiguration(element, elementConfiguration);
        }
        return snapshotConfiguration;
    }

    private boolean isMissingConfiguration(SnapshotExportConfigRequestDto requestConfig) {
        // The null check comes first so isNothingConfiguredForElements never dereferences a null
        // request.
        return requestConfig == null || isNothingConfiguredForElements(requestConfig);
    }

    private boolean isNothingConfiguredForElements(SnapshotExportConfigRequestDto requestConfig) {
        // A request counts as empty only if both flags are false and all three sections are null;
        // a non-null domain, parameter or function section, even one with nothing set, already
        // switches to the request-driven path.
        return !requestConfig.isTags()
                && !requestConfig.isProfile()
                && areParametersFunctionsAndDomainConfigsNotDefined(requestConfig);
    }

    private boolean areParametersFunctionsAndDomainConfigsNotDefined(SnapshotExportConfigRequestDto requestConfig) {
        return requestConfig.getParameters() == null
                && requestConfig.getFunctions() == null
                && requestConfig.getDomain() == null;
    }

    private ProfileFilter getGlobalProfileFilter(SnapshotExportConfigRequestDto requestConfig) {
        return new ProfileFilter(getProfilesToExport(requestConfig));
    }

    private Set<String> getProfilesToExport(SnapshotExportConfigRequestDto requestConfig) {
        // Loaded from the profile service on every call, even when only the current profile code
        // ends up used.
        Set<String> profilesInTheSystem = getProfilesCodes();
        if (requestConfig != null && !CollectionUtils.isEmpty(requestConfig.getProfiles())) {
            // Every requested code must exist: with {A, B} in the system, a request for [A, C]
            // fails here, while [A, A] passes and becomes {A} when copied into a set.
            if (!profilesInTheSystem.containsAll(requestConfig.getProfiles())) {
                throw new IllegalArgumentException(String.format("Some of given profiles does not exist in the system: %s", requestConfig.getProfiles()));
            }
            return ImmutableSet.copyOf(requestConfig.getProfiles());
        }
        // With no requested profiles, a non-blank current profile narrows the export to that one
        // code; all system profiles are exported only when it is blank.
        String currentProfileCode = LoginHelper.getCurrentProfileCode();
        if (StringUtils.isNotBlank(currentProfileCode)) {
            return ImmutableSet.of(currentProfileCode);
        }
        return ImmutableSet.copyOf(profilesInTheSystem);
    }

    private Set<String> getProfilesCodes() {
        return profileService.getAll().stream()
                .map(DomainProfileDto::getCode)
                .collect(Collectors.toSet());
    }
}
