/*
 * Builds snapshot models of the domain profiles for export. It loads all DomainProfile rows
 * through JPA and keeps those the ProfileFilter in the element configuration allows, or all of
 * them when there is no filter. Each kept profile becomes a ProfileModel with its active regions,
 * the non-archived versions of those regions and an optional configuration. When asked, it also
 * carries a context definition, which is read through a GmoSandboxLoader built on the "dataSource"
 * DataSource. The result is a Set, so the code order used by the query is not kept.
 */
package pl.dormezo.mpp.snapshot.job.exp.profile;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandboxDao;
import io.oblevik.persistence.sandbox.GmoSandboxLoader;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.ProfileConfiguration;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.model.ProfileConfigurationModel;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionVersionModel;

@Service
public class SnapshotProfileModelServiceImpl implements SnapshotProfileModelService {
    /**
     * Used when the configuration has no ProfileFilter, so every profile is exported.
     */
    private static final Predicate<DomainProfile> DEFAULT_PROFILE_SELECTOR = anyProfile -> true;

    @PersistenceContext
    private EntityManager em;
    /**
     * Built once in the constructor rather than injected, and it reads through its own DAO on the
     * qualified DataSource.
     */
    private GmoSandboxLoader contextService;

    @Autowired
    public SnapshotProfileModelServiceImpl(@Qualifier("dataSource") DataSource dataSource) {
        contextService = new GmoSandboxLoader(new GmoSandboxDao(dataSource));
    }

    @Override
    @Transactional
    public Set<ProfileModel> getSnapshotProfileModel(boolean withContext, ElementConfiguration elementConfiguration) {
        Predicate<DomainProfile> profileSelector = getProfileSelector(elementConfiguration);

        // The query sorts by code, but Collectors.toSet gives no order guarantee, so callers must
        // not rely on the sorting.
        return getProfiles().stream()
                .filter(profileSelector)
                .map(input -> createModel(input, withContext))
                .collect(Collectors.toSet());
    }

    private Predicate<DomainProfile> getProfileSelector(ElementConfiguration elementConfiguration) {
        // If getProfilesToExport returns null, Optional.map yields empty and all profiles pass. An
        // empty code list lets none pass. For example, with codes [A, B] a profile with code C is
        // dropped.
        return elementConfiguration.getConfigurationItem(ProfileFilter.class)
                .map(ProfileFilter::getProfilesToExport)
                .map(profileCodes -> (Predicate<DomainProfile>) profile -> profileCodes.contains(profile.getCode()))
                .orElse(DEFAULT_PROFILE_SELECTOR);
    }

    private List<DomainProfile> getProfiles() {
        return em.createQuery("select p from DomainProfile p order by p.code", DomainProfile.class)
                .getResultList();
    }

    private ProfileModel createModel(DomainProfile profile, boolean withContext) {
        ProfileModel result = new ProfileModel(profile.getCode(), profile.getDescription());

        // Loading the context is skipped unless requested, so the model's context definition is
        // left unset.
        if (withContext) {
            result.setContextDefinition(createContextDefinition(profile));
        }

        // Only active regions are exported, and each region becomes a new RegionModel per profile.
        for (Region region : profile.getActiveProfileRegions()) {
            result.addRegion(createModel(region));
        }

        ProfileConfiguration config = profile.getProfileConfiguration();
        // A profile without configuration gets no configuration model, and no placeholder is
        // created.
        if (config != null) {
            result.setConfiguration(createModel(config, profile.getDescription()));
        }

        return result;
    }

    private ProfileConfigurationModel createModel(ProfileConfiguration config, String profileDescription) {
        ProfileConfigurationModel model = new ProfileConfigurationModel();
        // The description comes from the profile, not from the configuration entity.
        model.setDescription(profileDescription);
        model.setDefaultTag(config.getDefaultTag());

        model.setAddTagAutomaticallyToNewFunctions(config.isAddTagAutomaticallyToNewFunctions());
        model.setAddTagAutomaticallyToNewParameters(config.isAddTagAutomaticallyToNewParameters());
        model.setAddTagAutomaticallyToNewFlows(config.isAddTagAutomaticallyToNewFlows());

        model.setShouldFilterFunctions(config.isShouldFilterFunctions());
        model.setShouldFilterParameters(config.isShouldFilterParameters());
        model.setShouldFilterFlows(config.isShouldFilterFlows());

        return model;
    }

    private BundleDef createContextDefinition(DomainProfile profile) {
        try {
            // Looked up by profile code. The two true flags are passed through as they are.
            return contextService.getDefinition(profile.getCode(), true, true);
        } catch (OblevikPersistenceException e) {
            // A persistence failure gives a null context definition instead of failing the export,
            // so that profile is exported without context.
            return null;
        }
    }

    private RegionModel createModel(Region region) {
        RegionModel result = new RegionModel(region.getId(), region.getCode(), region.getDescription());
        for (RegionVersion regionVersion : region.getRegionVersions()) {
            // Archived versions are dropped. A region whose versions are all archived is still
            // exported, with no versions.
            if (!regionVersion.isArchive()) {
                result.addRegionVersion(createModel(regionVersion));
            }
        }
        return result;
    }

    private RegionVersionModel createModel(RegionVersion regionVersion) {
        return new RegionVersionModel(regionVersion.getNumber(), regionVersion.getDescription());
    }
}
