/*
 * Manages region versions: it creates a version from a template, looks versions up as DTOs,
 * refreshes the in-memory version cache from the DAO, and attaches elements of one type to a set
 * of versions. Every attach request first turns the version ids into DTOs. It then dispatches on
 * MpElementType to the domain element service or to the facade, and reports completion to an
 * optional progress listener. Entities become DTOs through one converter instance that the class
 * creates itself rather than having injected.
 */
package pl.dormezo.mpp.mp.service.region;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.sync.SyncResult;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.region.RegionDao;
import pl.dormezo.mpp.dao.region.RegionVersionDao;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionEditionValidationResult;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.dao.common.CommonDao;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.model.VersionData;
import pl.dormezo.mpp.mp.service.converter.RegionVersionConverter;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

@Slf4j
@Service
public class RegionVersionServiceImpl implements RegionVersionService {

    @Autowired
    private MppFacade facade;
    @Autowired
    private UserVersionCustomDao userVersionDao;
    @Autowired
    private RegionVersionDao regionVersionDao;
    @Autowired
    private RegionDao regionDao;
    @Autowired
    private CommonDao commonDao;
    @Autowired
    private VersionCacheManager versionManager;
    @Autowired
    private DomainElementService domainElementService;

    /**
     * Built with the service rather than injected, so every call shares this one converter.
     */
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();

    /**
     * Synchronized so two reloads cannot interleave their reads and syncs against the shared cache
     * manager. It reads all region versions and lets the cache manager compute the differences.
     * The full cache state is logged at debug level only when the sync reports a change.
     */
    @Override
    public synchronized void reloadVersionCache() {
        List<VersionData> versions = userVersionDao.getAllRegionVersions();
        SyncResult<VersionData> sync = versionManager.sync(versions);
        if (sync.hasAnyChanges()) {
            log.debug("\n{}", versionManager.printState());
        }
    }

    @Override
    public List<RegionVersionDto> findRegionVersions(List<Integer> regionVersionIds) {
        return regionVersionConverter.toDto((regionVersionDao.find(regionVersionIds)));
    }

    /**
     * Propagation.NEVER makes Spring throw if a transaction is already active when this is called.
     * The write is done by persistTx, not by a surrounding transaction.
     */
    @Transactional(propagation = Propagation.NEVER)
    @Override
    public RegionVersionDto createRegionVersion(RegionVersionDto template, String number, boolean archive) {
        log.debug("creating region version: template={}, number={}, archive={}", template, number, archive);
        // An unknown region id fails here with OblevikIllegalStateException, before anything is
        // persisted.
        Region region = getRegionOfThisVersion(template);
        RegionVersion ver = createRegionVersion(template.getDescription(), number, archive, region);
        commonDao.persistTx(ver);
        log.debug("created region version: {}", ver);
        return regionVersionConverter.toDto(ver);
    }

    private Region getRegionOfThisVersion(RegionVersionDto template) {
        Integer regionId = template.getRegionId();
        return regionDao.findById(regionId)
                .orElseThrow(() -> new OblevikIllegalStateException("Region not found with id: " + regionId));
    }

    /**
     * New versions always start inactive. The template supplies only the description and region;
     * the number and archive flag come from the caller.
     */
    private RegionVersion createRegionVersion(String description, String number, boolean archive, Region region) {
        RegionVersion ver = new RegionVersion();
        ver.setRegion(region);
        ver.setActive(false);
        ver.setDescription(description);
        ver.setNumber(number);
        ver.setArchive(archive);
        return ver;
    }

    /**
     * The version ids are resolved and logged before the type is checked, so an unsupported type
     * still costs that lookup before it throws OblevikRuntimeException. FUNCTION and FLOW share
     * the function path.
     */
    @Override
    public void attachElementsToVersions(MpElementType elementType, List<Integer> elementIds, List<Integer> regionVersionIds, ProcessProgressListener listener, String currentProfileCode) {
        List<RegionVersionDto> selectedVersions = findRegionVersions(regionVersionIds);
        log.info("assigning elements of type [{}]", elementType);
        log.info("element ids to assign:{}", elementIds);
        log.info("region versions:{}", selectedVersions);
        switch (elementType) {
            case DOMAIN_OBJECT:
                assignDomainElementToVersions(elementIds, listener, selectedVersions, currentProfileCode);
                return;
            case PARAMETER:
                assignParametersToVersions(elementIds, selectedVersions, listener, currentProfileCode);
                return;
            case FUNCTION:
            case FLOW:
                assignFunctionToVersions(elementIds, selectedVersions, listener, currentProfileCode);
                return;
            default:
                throw new OblevikRuntimeException("Unsupported type to set version");
        }
    }

    private void assignDomainElementToVersions(List<Integer> elementIds, ProcessProgressListener listener, List<RegionVersionDto> selectedVersions, String currentProfileCode) {
        // The group is opened around the domain element assignment and closed in finally, so it is
        // closed even when the assignment throws. In that case finishProcess is skipped and the
        // listener gets no finish message.
        SessionManager.openGroup();
        try {
            domainElementService.assignRegionVersions(elementIds, selectedVersions, listener, currentProfileCode);
            finishProcess(listener);
        } finally {
            SessionManager.closeGroup();
        }
    }

    /**
     * Unlike the domain path, this path and the function path open no session group. If the facade
     * call throws, the listener is not told the process finished.
     */
    private void assignParametersToVersions(List<Integer> parameterIds, List<RegionVersionDto> selectedVersions, ProcessProgressListener listener, String currentProfileCode) {
        facade.assignRegionVersionsToParametersConsideringAliases(parameterIds, selectedVersions, listener, currentProfileCode);
        finishProcess(listener);
    }

    private void assignFunctionToVersions(List<Integer> functionIds, List<RegionVersionDto> selectedVersions, ProcessProgressListener listener, String currentProfileCode) {
        facade.assignRegionVersionsToFunctions(functionIds, selectedVersions, listener, currentProfileCode);
        finishProcess(listener);
    }

    /**
     * The listener is optional; with null, completion is simply not reported.
     */
    private void finishProcess(ProcessProgressListener listener) {
        if (Objects.nonNull(listener)) {
            listener.processIsFinished(Messages.message("common.attach.finish"));
        }
    }

    /**
     * Runs in a read-only transaction. The regionId is passed to the DAO unchecked.
     */
    @Transactional(readOnly = true)
    @Override
    public List<RegionVersionDto> getRegionVersionWithoutDisabled(Integer regionId) {
        log.debug("getting region versions not disabled for edition with region id:{}", regionId);
        return regionVersionConverter.toDto(regionVersionDao.findByRegionIdWithoutDisabled(regionId));
    }

    /**
     * Only wraps the versions that the DAO reports as edition-disabled for this work session; the
     * result object decides what counts as disabled.
     */
    @Override
    public RegionVersionEditionValidationResult isRegionVersionEditionDisabled(int workSessionId) {
        return new RegionVersionEditionValidationResult(regionVersionDao.findWithEditionDisabled(workSessionId));
    }
}
