/*
 * Resolves parameters held in ParamCacheManager's parameter groups in three ways: the id of an
 * editable copy inside a work session, the parameter as seen through a session's perspective, or
 * the head parameter. Each public method first checks that the code is cached. An unknown code
 * throws in obtainPidForModification and getHeadParameter, while getParameter returns null. The
 * region is taken from a parameter the session already marks for update, falling back to the
 * group's head region. The version comes from the identifier, checked against that region, or else
 * from the region's active version for the current user. Thread-bound resources (an EntityManager
 * or the WorkSession) are bound around the work and released in finally blocks.
 */
package pl.dormezo.mpp.integration.service.parameter;

import java.util.Objects;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.exception.MissingActiveVersionException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.objects.HyperonElementIdentifier;
import pl.dormezo.mpp.integration.model.objects.HyperonVersionIdentifier;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

/**
 * Parameter resolver for obtaining and copying parameters in different perspectives based on {@link WorkSession}.
 */
@Service
public class ParameterResolver {

    private static final Logger log = LoggerFactory.getLogger(ParameterResolver.class);

    /**
     * Creates the per-call EntityManager and also serves as the key under which it is bound to the
     * thread.
     */
    private EntityManagerFactory entityManagerFactory;
    private MpCrudService2 mpCrudService;
    private ParameterManager parameterManager;
    private ParamCacheManager paramCacheManager;
    private VersionCacheManager versionCacheManager;
    private PerspectiveProvider perspectiveProvider;

    @Autowired
    public ParameterResolver(EntityManagerFactory entityManagerFactory,
                             MpCrudService2 mpCrudService,
                             ParameterManager parameterManager,
                             ParamCacheManager paramCacheManager, VersionCacheManager versionCacheManager,
                             PerspectiveProvider perspectiveProvider) {
        this.entityManagerFactory = entityManagerFactory;
        this.mpCrudService = mpCrudService;
        this.parameterManager = parameterManager;
        this.paramCacheManager = paramCacheManager;
        this.versionCacheManager = versionCacheManager;
        this.perspectiveProvider = perspectiveProvider;
    }


    /**
     * Uses the default of copying the head's rows into the new temp parameter.
     */
    public int obtainPidForModification(WorkSession workSession, HyperonElementIdentifier param) {
        return obtainPidForModification(workSession, param, true);
    }

    /**
     * Get parameter for modification in the given work session:
     * <ul>
     * <li>the parameter already marked to update in the session</li>
     * <li>otherwise, unless marked to delete, a temp copy of the head parameter
     * (in the session region and the given version, or the active version if none given)
     * activated in the session</li>
     * </ul>
     * An entity manager is bound to the current thread for the duration of the call.
     *
     * @return id of the parameter to modify
     */
    public int obtainPidForModification(WorkSession workSession, HyperonElementIdentifier param, boolean copyRows) {
        // A null session fails before the cache check or any entity manager is created.
        Objects.requireNonNull(workSession);
        if (codeNotExistInCache(param.getCode())) {
            throw new OblevikRuntimeException("no parameter found with code " + param.getCode());
        }
        ParameterDto result;
        EntityManager txEm = entityManagerFactory.createEntityManager();
        // bindResource throws IllegalStateException if this thread already has a resource for the
        // factory; the flag keeps the finally block from unbinding that other holder.
        boolean bound = false;
        try {
            // Binding lets the crud and manager calls below that look up the transactional entity
            // manager for this factory share txEm on this thread.
            TransactionSynchronizationManager.bindResource(entityManagerFactory,
                    new EntityManagerHolder(txEm));
            bound = true;
            String code = param.getCode();
            ParameterGroup group = paramCacheManager.getGroup(code);
            log.trace("found group: {}", group);
            RegionDto region = getRegion(workSession, group);
            log.trace("found region: {}", region);
            String versionNumber = null;
            String profileCode = null;

            // Without a region, both version and profile stay null and the head lookup below runs
            // with all three arguments null.
            if (region != null) {
                profileCode = region.getProfileCode();
                // An explicit version must belong to this region or getVersion throws; without
                // one, the active version is used, and a region with no active version raises
                // MissingActiveVersionException.
                versionNumber = getVersion(param.getVersion(), region.getCode(), region.getProfileCode())
                        .orElseThrow(() -> new MissingActiveVersionException(region.getProfileCode(), region.getCode()));
            }

            ParameterDto head = group.getHead(region, versionNumber, profileCode).orElse(null);
            // A missing head is only logged here and is still passed on to createTempParameter.
            if (head == null) {
                log.trace("no head found in current perspective: {}", code);
            }
            Session session = paramCacheManager.getSession(workSession.getId());
            // Marks are keyed by code and version, so the same code in another version counts as a
            // separate entry.
            if (session.isParamMarkedToUpdate(code, versionNumber)) {
                result = session.getParams().getToUpdate(code, versionNumber);
            } else {
                // A parameter already marked for deletion in this session cannot be taken for
                // modification.
                if (session.isParamMarkedToDelete(code, versionNumber)) {
                    throw new OblevikRuntimeException("paramIdentifier marked for deletion");
                }
                // The temp copy is created under the logged-in user's profile code, not the
                // region's profile code.
                ParameterDto tempParameter = mpCrudService.createTempParameter(head, LoginHelper.getCurrentProfileCode());
                if (copyRows) {
                    // With copyRows false, the temp parameter is activated without the head's
                    // rows.
                    mpCrudService.copyRows(head, tempParameter, null, null);
                }
                result = mpCrudService.activateParameter(workSession, tempParameter.getId(), code);
                // Updates the cache so that later session lookups find the activated parameter,
                // for example on the next call, which then takes the marked-to-update branch.
                paramCacheManager.putAndInvalidateIndex(result);
            }
            // Runs for both branches, so an existing session copy is also reloaded before its id
            // is returned.
            parameterManager.reloadIfNeeded(result.getId());
            return result.getId();
        } finally {
            // The entity manager is closed even when resolution throws, and it is closed before
            // the thread binding is released.
            txEm.close();
            if (bound) {
                TransactionSynchronizationManager.unbindResourceIfPossible(entityManagerFactory);
            }
        }
    }

    /**
     * Get up to date parameter based on the given {@link WorkSession}
     * and optionally {@link HyperonVersionIdentifier}
     *
     * @param workSession     optional, head parameter is returned if null
     * @param paramIdentifier base identifier for search
     * @return parameter or null if nothing found
     */
    public ParameterDto getParameter(WorkSession workSession, HyperonElementIdentifier paramIdentifier) {
        // Unlike the other lookups, an unknown code yields null here instead of an exception.
        if (codeNotExistInCache(paramIdentifier.getCode())) {
            return null;
        }
        if (workSession == null) {
            return getHeadParameter(paramIdentifier);
        }
        // Only the profile of the version identifier reaches the perspective lookup; its region
        // and version number are not used on this path.
        String profile = paramIdentifier.getVersion() == null ? null : paramIdentifier.getVersion().getProfile();
        try {
            // The session is visible to perspectiveProvider only while bound and is unbound in
            // finally, so it does not stay on the thread after the call.
            SessionManager.bind(workSession);
            log.trace("getting parameter:{} with profile:{}", paramIdentifier.getCode(), profile);
            ParameterDto parameter = perspectiveProvider.getParameter(paramIdentifier.getCode(), LoginHelper.getCurrentUserName(), profile);
            log.trace("received parameter:{}", parameter);
            return parameter;
        } finally {
            SessionManager.unbind();
        }

    }

    /**
     * Get head parameter, optionally for the given {@link HyperonVersionIdentifier}
     * (active version of the head region otherwise)
     *
     * @param paramIdentifier base identifier for search
     * @return parameter or null if nothing found
     */
    public ParameterDto getHeadParameter(HyperonElementIdentifier paramIdentifier) {
        // An unknown code throws; null comes back only for a known code whose group has no
        // matching head.
        if (codeNotExistInCache(paramIdentifier.getCode())) {
            throw new OblevikRuntimeException("no parameter found with code " + paramIdentifier.getCode());
        }
        ParameterGroup group = paramCacheManager.getGroup(paramIdentifier.getCode());
        log.trace("found group: {}", group);
        // A version identifier given by the caller is used as it is, without the region check that
        // getVersion performs.
        HyperonVersionIdentifier versionIdentifier = getVersionIdentifier(paramIdentifier.getVersion(), group);
        ParameterDto head = getHead(versionIdentifier, group);
        if (head == null) {
            log.trace("no head found in current perspective: {}", paramIdentifier.getCode());
        } else {
            log.trace("received parameter:{}", head);
        }
        return head;
    }

    private HyperonVersionIdentifier getVersionIdentifier(HyperonVersionIdentifier versionIdentifier, ParameterGroup group) {
        if (versionIdentifier == null) {
            return getVersionIdentifierFromGroup(group);
        }
        return versionIdentifier;
    }

    private HyperonVersionIdentifier getVersionIdentifierFromGroup(ParameterGroup group) {
        RegionDto regionDto = getRegion(group);
        log.trace("found region: {}", regionDto);
        if (regionDto != null) {
            String profileCode = regionDto.getProfileCode();
            String regionCode = regionDto.getCode();
            // With no active version for the region, this returns null, and getHead then falls
            // back to the group's default head.
            return getVersion(null, regionCode, profileCode)
                    .map(version -> new HyperonVersionIdentifier(profileCode, regionCode, version))
                    .orElse(null);
        } else {
            return null;
        }
    }

    private ParameterDto getHead(HyperonVersionIdentifier versionIdentifier, ParameterGroup group) {
        if (versionIdentifier == null) {
            // Without a version identifier, the group's default head is returned.
            return group.getHead().orElse(null);
        }
        return group.getHead(versionIdentifier.getRegion(),
                versionIdentifier.getVersion(), versionIdentifier.getProfile()).orElse(null);
    }

    private boolean codeNotExistInCache(String code) {
        return !paramCacheManager.exists(code);
    }

    private RegionDto getRegion(ParameterGroup group) {
        return getRegion(null, group);
    }

    /**
     * A session copy overrides the head region: if the head region is R1 but the session's first
     * to-update parameter with this code lies in R2, R2 is returned.
     */
    private RegionDto getRegion(WorkSession session, ParameterGroup group) {
        String code = group.getCode();
        RegionDto region = group.getHeadRegion().orElse(null);

        if (session != null) {
            int sid = session.getId();
            // Only the first matching to-update parameter counts, because of the break.
            for (ParameterDto par : paramCacheManager.getSession(sid).getParamsToUpdate()) {
                if (par.getCode().equals(code)) {
                    region = par.getRegion();
                    break;
                }
            }
        }
        return region;
    }

    /**
     * Returns the active version when none is given. An explicit version is checked against the
     * region and resolved to its number, and failures throw, so an empty Optional can only come
     * from the active-version lookup.
     */
    private Optional<String> getVersion(HyperonVersionIdentifier version, String regionCode, String profileCode) {
        if (version == null) {
            return versionCacheManager.getActiveVersion(regionCode, LoginHelper.getCurrentUserName(), profileCode);
        } else if (!regionCodeMatchesVersionRegionCode(regionCode, version.getRegion())) {
            throw new OblevikRuntimeException("parameter region doesn't match");
        } else {
            // Looks up the version by region code and the identifier's version, and returns the
            // stored number from VersionData rather than the caller's value.
            VersionData versionData = versionCacheManager.get(regionCode, version.getVersion());
            if (versionData == null) {
                throw new OblevikRuntimeException("no such version");
            }
            log.trace("found active version: {}", versionData);
            return Optional.of(versionData.getNumber());
        }
    }

    private boolean regionCodeMatchesVersionRegionCode(String regionCode, String versionRegionCode) {
        // An exact, case-sensitive comparison: for example, region codes "R1" and "r1" count as
        // different.
        return regionCode.equals(versionRegionCode);
    }
    
}
