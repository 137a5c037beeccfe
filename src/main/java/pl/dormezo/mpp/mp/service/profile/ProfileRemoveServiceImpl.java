/*
 * Deletes a profile and its dependent data in two phases within one transaction. In the first
 * phase, the parameters and functions of every region version of the profile are marked for
 * deletion and its domain elements are removed, all through a work session that is then published.
 * A runtime failure there rejects the session with a message naming the exception, then rethrows.
 * In the second phase, domain types with their collections, context types and regions are removed
 * directly. The profile is then cleared from related objects and deleted, or an exception is
 * thrown if it is still used. Region versions are loaded once and passed to both phases.
 */
package pl.dormezo.mpp.mp.service.profile;

import pl.dormezo.mpp.utils.Messages;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileUtils;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class ProfileRemoveServiceImpl implements ProfileRemoveService {

    private static final Logger log = LoggerFactory.getLogger(ProfileRemoveServiceImpl.class);
    /**
     * Filled with the exception's simple class name and its message, for example "Type:
     * IllegalStateException . Message: <message>".
     */
    private static final String REJECT_SESSION_MSG_TEMPLATE = "Session was rejected due to an error. Type: %s . Message: %s";

    private final MppFacade mppFacade;
    private final MpService mpService;
    private final RegionService regionService;
    private final ParameterManager parameterManager;
    private final FunctionManager functionManager;
    private final DomainElementService domainElementService;
    private final DomainProfileUtils domainProfileUtils;
    private final DomainTypeService domainTypeService;
    private final DomainProfileService profileService;
    private final WorkSessionService workSessionService;
    private final ContextTypesDefinitionService contextTypesDefinitionService;


    @Override
    @Transactional
    public void removeProfileWithAllRelatedElements(String profileCode) {
        log.debug("entering delete DomainProfile with code: {}", profileCode);
        // Versions are read before anything is removed, because the second phase deletes the
        // regions they belong to.
        Collection<RegionVersion> regionVersions = regionService.getAllVersions(profileCode);
        // The session phase must finish first. If it throws, the exception propagates, the direct
        // removal never runs, and Spring's default rollback for runtime exceptions applies to this
        // transaction.
        tryToRemoveElementsViaSession(profileCode, regionVersions);
        removeElementsWithoutSession(profileCode, regionVersions);
        log.debug("DomainProfile with code: {} deleted successfully", profileCode);
    }

    private void tryToRemoveElementsViaSession(String profileCode, Collection<RegionVersion> regionVersions) {
        // The session is obtained outside the try block, so a failure while getting it is not
        // turned into a session rejection.
        WorkSession workSession = workSessionService.getWorkSession(true);
        try {
            removeElementsViaSession(profileCode, regionVersions);
            // Publishing happens only after every marking and removal has succeeded. A failure
            // while publishing also rejects the session.
            publishWorkSession(profileCode, workSession.getId());
        } catch (RuntimeException exc) {
            String rejectSessionMsg = String.format(REJECT_SESSION_MSG_TEMPLATE, exc.getClass().getSimpleName(), exc.getMessage());
            workSessionService.rejectWorkSession(workSession.getId(), rejectSessionMsg, profileCode);
            // Rethrowing after the rejection lets the caller and the transaction see the original
            // failure.
            throw exc;
        }
    }

    private void removeElementsViaSession(String profileCode, Collection<RegionVersion> regionVersions) {
        // Both filters are created once and reused for every region version.
        ParamFilter paramFilter = new ParamFilter();
        FunctionFilter functionFilter = new FunctionFilter();
        for (RegionVersion version : regionVersions) {
            String regionCode = version.getRegionCode();
            // Parameter ids are fetched per region version, keyed by profile, region code and
            // version number.
            Collection<Integer> paramIds = mpService.getMultiParamToExport(profileCode, regionCode, version.getNumber(), paramFilter);
            for (Integer paramId : paramIds) {
                // Parameters are marked one at a time with the profile code, while functions are
                // marked in a single bulk call.
                parameterManager.markParameterToDelete(paramId, profileCode);
            }

            Collection<Integer> functionIds = mpService.getMultiFunctionToExport(profileCode, regionCode, version.getNumber(), functionFilter);
            functionManager.markFunctionsToDelete(functionIds);
        }

        // Each child domain element of the profile is removed together with its own references.
        for (DomainElementDto element : domainElementService.findAllChildren(profileCode, null)) {
            domainElementService.removeElementAndReferences(element, element.getReferences(), profileCode);
        }
    }

    private void publishWorkSession(String profileCode, int id) {
        String message = Messages.message("profile.deletion.message", profileCode);
        mppFacade.publishWorkSession(id, message);
    }

    private void removeElementsWithoutSession(String profileCode, Collection<RegionVersion> regionVersions) {
        // Types, context types and regions are removed before the profile is cleared and deleted.
        // This lets the final usage check run after these dependents are gone.
        removeProfileDomainElements(profileCode);
        removeProfileContextElements(profileCode);
        removeProfileRegions(profileCode, regionVersions);

        domainProfileUtils.clearProfileInAllRelatedObjects(profileCode);
        // This is the last step. It throws if the profile is still in use, which aborts the whole
        // removal.
        profileService.deleteProfileIfNotUsedOrThrow(profileCode);
    }

    private void removeProfileDomainElements(String profileCode) {
        for (var type : domainTypeService.getTypesForProfile(profileCode)) {
            // A type's collections are removed before the type itself.
            for (var typeCollection : domainTypeService.getCollectionList(type.getId())) {
                domainTypeService.remove(typeCollection);
            }
            domainTypeService.remove(type);
        }
    }

    private void removeProfileContextElements(String profileCode) {
        for (var type : contextTypesDefinitionService.getAllTypes(profileCode)) {
            contextTypesDefinitionService.deleteTypeAndItsAttributes(type.getId(), profileCode);
        }
    }

    private void removeProfileRegions(String profileCode, Collection<RegionVersion> regionVersions) {
        for (var regionVersion : regionVersions) {
            Region region = regionVersion.getRegion();
            // The region is resolved from each version and removed together with its attached
            // elements; the third argument is passed as null.
            regionService.removeRegionWithAttachedElements(region.getId(), profileCode, null);
        }
    }

    public ProfileRemoveServiceImpl(MppFacade mppFacade, MpService mpService, RegionService regionService, ParameterManager parameterManager, FunctionManager functionManager, DomainElementService domainElementService, DomainProfileUtils domainProfileUtils, DomainTypeService domainTypeService, DomainProfileService profileService, WorkSessionService workSessionService, ContextTypesDefinitionService contextTypesDefinitionService) {
        this.mppFacade = mppFacade;
        this.mpService = mpService;
        this.regionService = regionService;
        this.parameterManager = parameterManager;
        this.functionManager = functionManager;
        this.domainElementService = domainElementService;
        this.domainProfileUtils = domainProfileUtils;
        this.domainTypeService = domainTypeService;
        this.profileService = profileService;
        this.workSessionService = workSessionService;
        this.contextTypesDefinitionService = contextTypesDefinitionService;
    }
}
