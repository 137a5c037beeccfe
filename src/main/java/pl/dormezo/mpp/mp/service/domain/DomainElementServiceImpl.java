/*
 * Creates, edits, removes, clones and re-versions domain elements, recording each change in the
 * current user's work session. An edit or delete of a published (head) row is done on a copy made
 * by makeClone and marked as a session row. That copy is registered as UPDATE or DELETE with the
 * head's id as its base element. Rows that already belong to the session are edited or deleted in
 * place. Paths built by getFullPathToElement name elements both in work-session entries and in the
 * domain cache, so most write paths end by registering the element with the session and then
 * reloading or evicting that cache path. Subtrees are walked recursively for removal, cloning,
 * reverting and copying into region versions.
 */
package pl.dormezo.mpp.mp.service.domain;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainObjectImpl;
import io.oblevik.runtime.model.DomainTokenResolver;
import io.oblevik.runtime.model.RegionCached;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.domain.DomainElementAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainReferenceDao;
import pl.dormezo.mpp.dao.domain.DomainTypeAttributeDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainElementAttribute;
import pl.dormezo.mpp.domain.objects.DomainElementExtraAttr;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.exception.domain.DomainElementNotFoundException;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionRebaseElement;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.mp.service.converter.TagConverter;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil;

@Service
public class DomainElementServiceImpl implements DomainElementService {

    private static final Logger log = LoggerFactory.getLogger(DomainElementServiceImpl.class);
    /**
     * Sentinel returned by switchToDeletedElementId when no deleted element at the same path was
     * reused. Callers compare with equals, so a reused entry whose region version id is null still
     * counts as "changed" and takes the DELETE-to-CREATE switch branch.
     */
    private static final Integer NOT_CHANGE_REGION = -1;
    /**
     * Prefix for cloned codes and names: clone word, clone number, then an underscore before the
     * original code. With clone word W and two existing clones, getPrefixCode yields W_3_, so code
     * X becomes W_3_X.
     */
    private static final String CLONE_OBJECT_CODE_FORMAT = "%s_%s_";

    @Autowired
    private DomainElementDao deDao;
    @Autowired
    private DomainTypeCollectionDao dtcDao;
    @Autowired
    private DomainTypeAttributeDao dtaDao;
    @Autowired
    private DomainElementAttributeDao deaDao;
    @Autowired
    private DomainReferenceDao referenceDao;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private DomainCacheService domainCacheService;
    @Autowired
    private WorkSessionDao wsDao;
    @Autowired
    private DomainElementConverter deConverter;
    @Autowired
    private DomainElementUtils domainElementUtils;


    private final TagConverter tagConverter = new TagConverter();

    /**
     * Id of the current user's open work session, or -1 when none is open. DAO queries receive it
     * as the session filter for what the user may see.
     */
    private int getSessionIdToCondition() {
        String user = LoginHelper.getCurrentUserName();
        return wsDao.getOpenWorkSessionId(user).orElse(-1);
    }

    /**
     * A new DTO is converted, may take over the id of an element deleted at the same path in this
     * session, and gets its collection, parent, session marking and default attributes. It is then
     * saved, registered as CREATE and reloaded in cache. An existing DTO goes to modify with cache
     * update on.
     */
    @Override
    @Transactional
    public DomainElementBasicDto save(DomainElementBasicDto data, String currentProfileCode) {
        log.debug("enter save({})", data);
        if (data.isNew()) {
            DomainElement model = deConverter.toModel(data, currentProfileCode);
            // Must run before addBasicData, because it may set the model's id and region version.
            // setParentData inside addBasicData then replaces that region with the parent's
            // whenever the parent has one.
            Integer previousRegion = switchToDeletedElementId(data, model, currentProfileCode);
            DomainTypeCollection collection = addBasicData(data, model);
            setDefaultAttributes(model, collection.getCollectionType().getId());
            DomainElement saved = deDao.save(model);

            // A non-sentinel value means a DELETE entry was found and reused, so that entry is
            // turned into the CREATE. Otherwise a plain CREATE entry with no base element is
            // added.
            if (!NOT_CHANGE_REGION.equals(previousRegion)) {
                workSessionService.switchWorkSessionDeleteToUpdate(MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, getFullPathToElement(saved.getId(), true),
                        saved.getId(), previousRegion, saved.getRegionVersion());
            } else {
                workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, getFullPathToElement(saved.getId(), true),
                        saved.getId(), saved.getRegionVersion() == null ? null : saved.getRegionVersion().getId(),
                        null);

            }
            // Reloads the cache entry at the new element's path without profile; passing null as
            // previous code means nothing is renamed.
            reloadChildrenOf(saved.getId(), currentProfileCode);
            return deConverter.toDto(saved);
        }
        return modify(data, true, currentProfileCode);
    }

    /**
     * Looks for a DELETE session entry at the path the new element will occupy and, if found,
     * gives the model that entry's element id and re-resolves its region for the current profile.
     * For example, with no parent, profile PROF, collection C and code X, the searched path is
     * PROF/C[X]/. The search is skipped when the parent was itself created in this session.
     */
    private Integer switchToDeletedElementId(DomainElementBasicDto data, DomainElement model, String currentProfileCode) {
        Integer previousRegionVerId = NOT_CHANGE_REGION;
        if (data.getParentId() != null && workSessionService.isParentCreatedInThisSession(data.getParentId())) {
            return previousRegionVerId;
        }
        // The collection code is written onto the caller's DTO, so that DTO is changed as a side
        // effect; an unknown collection id throws here.
        if (data.getCollectionCode() == null) {
            DomainTypeCollection coll = getDomainTypeCollection(data.getCollectionId());
            data.setCollectionCode(coll.getCode());
        }
        String pathViaParent = String.format("%s%s[%s]/", getParentPath(data.getParentId(),currentProfileCode), data.getCollectionCode(), data.getCode());
        WorkSessionElement element = workSessionService.getElementOfDeletedObject(pathViaParent, MpElementType.DOMAIN_OBJECT);
        if (element != null) {
            previousRegionVerId = element.getRegionVersionId();
            // The region version is looked up by the part of the entry's region string before the
            // first slash, for the current profile. The result is written back to both the DTO and
            // the model.
            if ( element.getRegionVersionId() != null) {
                RegionVersionDto ver = regionService
                        .findVersionForCurrentProfileBy(StringUtils.substringBefore(element.getRegion(), "/"),
                                currentProfileCode);
                data.setRegionVersionId(ver.getId());
                data.setRegionCode(ver.getRegionCode());
                model.setRegionVersion(getRegionVersion(data));
            }
            // The model takes the element id recorded in the DELETE entry; save and
            // switchWorkSessionDeleteToUpdate then work with that id.
            model.setId(element.getElementId());
        }
        return previousRegionVerId;
    }

    private DomainTypeCollection getDomainTypeCollection(Integer collectionId) {
        return dtcDao.findById(collectionId).orElseThrow(() ->
                new OblevikIllegalStateException("Missing domain type collection with id: " + collectionId));
    }

    /**
     * A top-level element's parent path is the profile code plus a slash, e.g. PROF/. A child uses
     * the parent's full path with profile, which already ends in a slash, so appending C[X]/ needs
     * no separator.
     */
    private String getParentPath(Integer parentId, String currentProfileCode) {
        if (parentId == null) {
            return String.format("%s/", currentProfileCode);
        }
        return getFullPathToElement(parentId, true);
    }

    /**
     * Throws OblevikIllegalStateException when the collection is missing. A parent id that is not
     * found leaves the element without a parent. markSession opens the user's work session if
     * needed and marks the model as a non-head session row.
     */
    private DomainTypeCollection addBasicData(DomainElementBasicDto data, DomainElement model) {
        DomainTypeCollection collection = getDomainTypeCollection(data.getCollectionId());
        model.setCollection(collection);
        findParent(data.getParentId())
                .ifPresent(parent -> setParentData(model, parent));
        markSession(model);
        return collection;
    }

    /**
     * Adds one attribute per type attribute that declares a default, copying its default ref name
     * and ref type. Only save calls it, for new elements.
     */
    private void setDefaultAttributes(DomainElement model, Integer typeId) {
        List<DomainTypeAttribute> attr = dtaDao.findAttributesWithDefault(typeId);
        for (DomainTypeAttribute typeAttribute : attr) {
            DomainElementAttribute dea = new DomainElementAttribute();
            dea.setDomainElement(model);
            dea.setRefName(typeAttribute.getDefaultRefName());
            dea.setRefType(typeAttribute.getDefaultRefType());
            dea.setTypeAttribute(typeAttribute);
            model.getAttributes().add(dea);
        }
    }

    /**
     * A parent without a region leaves whatever region the model already has, rather than clearing
     * it.
     */
    private void setParentData(DomainElement model, DomainElement parent) {
        model.setParent(parent);
        if (parent.getRegionVersion() != null) {
            model.setRegionVersion(parent.getRegionVersion());
        }
    }

    /**
     * Empty for a null id as well as for an id with no row, so callers treat both as "no parent".
     */
    private Optional<DomainElement> findParent(Integer parentId) {
        if (parentId != null) {
            return deDao.findById(parentId);
        }
        return Optional.empty();
    }

    /**
     * Edits an existing element. A head row is copied into a new session row by
     * saveCompleteElement, while a row that already belongs to the session is edited in place by
     * modifyCompleteElement. With updateCache, the cache is reloaded at the resulting path. On a
     * code change the old path is evicted too, and a session row's entry is rebuilt under its new
     * path. Callers that only need the session copy of a parent pass false.
     */
    private DomainElementBasicDto modify(DomainElementBasicDto data, boolean updateCache, String currentProfileCode) {
        log.debug("enter modify({})", data);
        DomainElement baseElement = getDomainElement(data.getId());
        // Code and path are captured before editing so a rename can be detected and the old cache
        // path evicted afterwards.
        String codeBeforeModification = baseElement.getCode();
        String elementPathBeforeModification = getFullPathToElement(data.getId(), false);
        // Read before baseElement is replaced by the saved result, which is always a session row.
        boolean firstModification = baseElement.isHead();
        DomainElement parent = baseElement.getParent() == null ? null : findParent(baseElement.getParent().getId()).orElse(null);
        if (baseElement.isHead()) {
            baseElement = saveCompleteElement(data, baseElement, parent, currentProfileCode);
        } else {
            baseElement = modifyCompleteElement(data, baseElement);
        }
        if (updateCache) {
            String path = getFullPathToElement(baseElement.getId(), false);
            // getPreviousCode passes the old code only on a rename: A renamed to B passes A, an
            // unchanged A passes null.
            domainCacheService.reloadChild(path, baseElement.getId(), getPreviousCode(baseElement, codeBeforeModification), currentProfileCode);
            if(!codeBeforeModification.equals(baseElement.getCode())) {
                domainCacheService.removeFromCache(elementPathBeforeModification,currentProfileCode);

                // A head row already got a fresh UPDATE entry with the new path in
                // saveCompleteElement, so only an edited session row needs its entry replaced.
                if (!firstModification) {
                    replaceElementInWorkSession(data.getId(), baseElement);
                }
            }
        }
        return deConverter.toDto(baseElement);
    }

    private String getPreviousCode(DomainElement baseElement, String codeBeforeModification) {
        return !codeBeforeModification.equals(baseElement.getCode()) ? codeBeforeModification : null;
    }

    /**
     * Re-registers a session row's entry under its current path and region, keeping the entry's
     * operation and base element id. Throws IllegalStateException when the user has no work
     * session.
     */
    private void replaceElementInWorkSession(int previousElementId, DomainElement newElement) {
        WorkSession currentWorkSession = workSessionService.getWorkSession(false);
        if (currentWorkSession == null) {
            throw new IllegalStateException("cannot replace element in not existing session!");
        }
        // The entry is read before it is removed so its operation and base element id can be
        // carried over to the new entry.
        WorkSessionElement element = workSessionService.findElement(MpElementType.DOMAIN_OBJECT, previousElementId);
        workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT, previousElementId, currentWorkSession.getId(), MpOperation.OP_CHANGES);

        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, element.getOperation(),
                getFullPathToElement(newElement.getId(), true), newElement.getId(),
                newElement.getRegionVersion() == null ? null : newElement.getRegionVersion().getId(), element.getBaseElementId());
    }

    /**
     * Writes the DTO onto a row the session already owns and saves it: trimmed code, name,
     * description, attributes, extra attributes, tags and region version.
     */
    private DomainElement modifyCompleteElement(DomainElementBasicDto data, DomainElement baseElement) {
        baseElement.setCode(data.getCode().trim());
        baseElement.setName(data.getName());
        baseElement.setDescription(data.getDescription());
        updateAttributes(data, baseElement);
        updateExtraAttributes(data, baseElement);
        updateTags(data, baseElement);
        // Must be evaluated before setRegionVersion overwrites the old region; it is true only
        // when a full DTO assigns a region to an element that had none. In that case the session
        // entry's region is updated after saving.
        boolean updateRegion = isRegionChanged(data, baseElement);
        // The region always comes from the DTO, so a DTO without a region version id clears the
        // element's region.
        baseElement.setRegionVersion(getRegionVersion(data));
        baseElement.touch();
        DomainElement savedElement = deDao.save(baseElement);

        if(updateRegion){
            workSessionService.updateElementRegion(savedElement.getId(), savedElement.getRegionVersion());
        }

        return savedElement;
    }

    /**
     * Converts every tag DTO to a simple tag model and hands the whole list to addFreshTags on the
     * element.
     */
    private void updateTags(DomainElementBasicDto data, DomainElement baseElement) {
        List<Tag> tagList = data.getTags().stream()
                .map(tagDto -> tagConverter.toSimpleModel(tagDto))
                .collect(Collectors.toList());

        baseElement.addFreshTags(tagList);
    }

    /**
     * Copy-on-write for a head row. The session clone takes attributes and extra attributes from
     * the DTO when it marks them modified and from the head otherwise. References are copied and
     * the region comes from the DTO. An UPDATE entry is added whose base element is the head's id.
     */
    private DomainElement saveCompleteElement(DomainElementBasicDto data, DomainElement baseElement, DomainElement parent, String currentProfileCode) {
        DomainElement model = makeClone(data, baseElement, parent, currentProfileCode);
        saveAttributes(data, baseElement, model);
        saveExtraAttributes(data, baseElement, model);
        copyReferences(baseElement, model);
        model.setRegionVersion(getRegionVersion(data));
        model.touch();
        DomainElement savedElement = deDao.save(model);
        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.UPDATE, getFullPathToElement(savedElement.getId(), true),
                savedElement.getId(), savedElement.getRegionVersion() == null ? null : savedElement.getRegionVersion().getId(), data.getId());
        return savedElement;
    }

    /**
     * Creates a new reference per source reference with the same collection and element path but
     * the model as parent; the source's references are left in place.
     */
    private void copyReferences(DomainElement baseElement, DomainElement model) {
        if (baseElement.getReferences().isEmpty()) {
            return;
        }
        for (DomainReference ref : baseElement.getReferences()) {
            DomainReference newRef = new DomainReference();
            newRef.setCollection(ref.getCollection());
            newRef.setParent(model);
            newRef.setElementPath(ref.getElementPath());
            model.getReferences().add(newRef);
        }
    }


    /**
     * Only a full DomainElementDto counts, and only when a region is set on an element that had
     * none. Changing or clearing an existing region returns false.
     */
    private boolean isRegionChanged(DomainElementBasicDto data, DomainElement baseElement) {
        boolean updateRegion = false;
        if (data instanceof DomainElementDto) {
            updateRegion = baseElement.getRegionVersion() == null && data.getRegionVersionId() != null;
        }
        return updateRegion;
    }

    /**
     * A RegionVersion holding just the id, enough to set the association; null when the DTO
     * carries no region version id.
     */
    private RegionVersion getRegionVersion(DomainElementBasicDto dto) {
        RegionVersion version = null;
        if (dto.getRegionVersionId() != null) {
            version = new RegionVersion();
            version.setId(dto.getRegionVersionId());
        }
        return version;
    }

    /**
     * When a full DTO marks extra attributes modified, the list is rebuilt in DTO order. Rows
     * whose id matches a DTO entry are reused and overwritten, the rest are created. Existing rows
     * with no DTO counterpart drop out of the collection. Otherwise the element's extra attributes
     * are left unchanged.
     */
    private void updateExtraAttributes(DomainElementBasicDto data, DomainElement baseElement) {
        // Snapshot taken before the clear below, so existing rows can still be matched by id.
        List<DomainElementExtraAttr> sourceAttr = new ArrayList<>(baseElement.getExtraAttributes());
        if (data instanceof DomainElementDto && ((DomainElementDto) data).isExtraAttrModified()) {
            baseElement.getExtraAttributes().clear();
            for (DomainElementExtraAttrDto attr : ((DomainElementDto) data).getExtraAttributes()) {
                DomainElementExtraAttr attrModel = getExistingExtraAttribute(sourceAttr, attr);
                if(attrModel == null) {
                    attrModel = new DomainElementExtraAttr();
                    attrModel.setDomainElement(baseElement);
                }
                attrModel.setCode(attr.getCode());
                attrModel.setName(attr.getName());
                attrModel.setDescription(attr.getDescription());
                attrModel.setAttrType(attr.getType());
                attrModel.setAttrValue(attr.getValueWithoutTypePrefix());
                attrModel.setRefType(attr.getValueType());
                baseElement.getExtraAttributes().add(attrModel);
            }
        }
    }

    /**
     * Linear search by id; null means no match, and the caller then creates a new row owned by the
     * element.
     */
    private DomainElementExtraAttr getExistingExtraAttribute(List<DomainElementExtraAttr> sourceAttr, DomainElementExtraAttrDto attr) {
       for(DomainElementExtraAttr baseAttr : sourceAttr){
          if(baseAttr.getId() == attr.getId()){
              return baseAttr;
           }
        }
        return null;
    }

    /**
     * Builds extra attributes for a new copy from the DTO when it marks them modified, otherwise
     * copies the base element's. With a null base and an unmodified DTO, as in updateElement and
     * importNewElement, the model gets none.
     */
    private void saveExtraAttributes(DomainElementBasicDto data, DomainElement baseElement, DomainElement model) {
        if (data instanceof DomainElementDto && ((DomainElementDto) data).isExtraAttrModified()) {
            for (DomainElementExtraAttrDto attr : ((DomainElementDto) data).getExtraAttributes()) {
                DomainElementExtraAttr attrModel = new DomainElementExtraAttr();
                attrModel.setDomainElement(model);
                attrModel.setCode(attr.getCode());
                attrModel.setName(attr.getName());
                attrModel.setDescription(attr.getDescription());
                attrModel.setAttrType(attr.getType());
                attrModel.setAttrValue(attr.getValueWithoutTypePrefix());
                attrModel.setRefType(attr.getValueType());
                model.getExtraAttributes().add(attrModel);
            }
        } else if (baseElement != null) {
            copyExtraAttributes(baseElement, model);
        }
    }

    /**
     * Field-by-field copy onto new rows owned by the model; the source rows are not moved.
     */
    private void copyExtraAttributes(DomainElement baseElement, DomainElement model) {
        for (DomainElementExtraAttr attr : baseElement.getExtraAttributes()) {
            DomainElementExtraAttr attrModel = new DomainElementExtraAttr();
            attrModel.setDomainElement(model);
            attrModel.setCode(attr.getCode());
            attrModel.setName(attr.getName());
            attrModel.setDescription(attr.getDescription());
            attrModel.setAttrType(attr.getAttrType());
            attrModel.setAttrValue(attr.getAttrValue());
            attrModel.setRefType(attr.getRefType());
            model.getExtraAttributes().add(attrModel);
        }
    }

    /**
     * Rebuilds attributes like updateExtraAttributes, but DTO entries with a null ref type are
     * dropped. An entry is matched by comparing its id with each row's type attribute id, so the
     * DTO id is treated as the type attribute id. A new row also looks up its type attribute by
     * that same id and keeps none if it is not found.
     */
    private void updateAttributes(DomainElementBasicDto data, DomainElement baseElement) {
        List<DomainElementAttribute> sourceAttr = new ArrayList<>(baseElement.getAttributes());
        if (data instanceof DomainElementDto && ((DomainElementDto) data).isAttributesModified()) {
            baseElement.getAttributes().clear();
            for (DomainElementAttributeDto attr : ((DomainElementDto) data).getAttributes()) {
                if (attr.getRefType() != null) {
                    DomainElementAttribute attrModel = getExistingAttribute(sourceAttr, attr);
                    if(attrModel == null) {
                        attrModel = new DomainElementAttribute();
                        attrModel.setDomainElement(baseElement);
                        dtaDao.findById(attr.getId()).ifPresent(attrModel::setTypeAttribute);
                    }
                    attrModel.setRefName(attr.getRefName());
                    attrModel.setRefType(attr.getRefType());
                    baseElement.getAttributes().add(attrModel);
                }
            }
        }
    }

    /**
     * Returns the row whose type attribute id equals the DTO id, or null when none matches.
     */
    private DomainElementAttribute getExistingAttribute(List<DomainElementAttribute> sourceAttr, DomainElementAttributeDto attr) {
        for(DomainElementAttribute baseAttr : sourceAttr){
            if(baseAttr.getTypeAttribute().getId() == attr.getId()){
                return baseAttr;
            }
        }
        return null;
    }

    /**
     * For a new copy, builds attributes from the DTO when it marks them modified, skipping null
     * ref types, otherwise copies the base element's. With a null base and an unmodified DTO the
     * model gets none.
     */
    private void saveAttributes(DomainElementBasicDto data, DomainElement baseElement, DomainElement model) {
        if (data instanceof DomainElementDto && ((DomainElementDto) data).isAttributesModified()) {
            for (DomainElementAttributeDto attr : ((DomainElementDto) data).getAttributes()) {
                if (attr.getRefType() != null) {
                    DomainElementAttribute attrModel = new DomainElementAttribute();
                    attrModel.setDomainElement(model);
                    attrModel.setRefName(attr.getRefName());
                    attrModel.setRefType(attr.getRefType());
                    dtaDao.findById(attr.getId()).ifPresent(attrModel::setTypeAttribute);
                    model.getAttributes().add(attrModel);
                }
            }
        } else if (baseElement != null) {
            copyAttributes(baseElement, model);
        }
    }

    /**
     * Copies only attributes that have a ref type; the copies share the source's type attribute.
     */
    private void copyAttributes(DomainElement baseElement, DomainElement model) {
        for (DomainElementAttribute attr : baseElement.getAttributes()) {
            if (attr.getRefType() != null) {
                DomainElementAttribute attrModel = new DomainElementAttribute();
                attrModel.setDomainElement(model);
                attrModel.setRefName(attr.getRefName());
                attrModel.setRefType(attr.getRefType());
                attrModel.setTypeAttribute(attr.getTypeAttribute());
                model.getAttributes().add(attrModel);
            }
        }
    }

    @Override
    @Transactional
    public void remove(DomainElementBasicDto data, String currentProfileCode) {
        log.debug("enter remove({})", data);
        removeAndCacheUpdate(data, true, currentProfileCode);
    }

    /**
     * References are removed first, grouped by parent so each parent gets one session copy in
     * removeReference. Then the element and its subtree are removed with cache eviction.
     */
    @Override
    @Transactional
    public void removeElementAndReferences(DomainElementBasicDto data, List<DomainReferenceDto> references,  String currentProfileCode){
        log.debug("enter remove({})", data);
        Map<Integer, List<DomainReferenceDto>> groupedByParent = groupReferencesByParentId(references);
        for(Map.Entry<Integer, List<DomainReferenceDto>> entry : groupedByParent.entrySet()){
            removeReference(entry.getKey(), entry.getValue(), currentProfileCode);
        }
        removeAndCacheUpdate(data, true, currentProfileCode);
    }

    /**
     * Collectors.groupingBy rejects a null key, so each reference must carry a parent id.
     */
    private Map<Integer, List<DomainReferenceDto>> groupReferencesByParentId(List<DomainReferenceDto> references) {
        return references.stream().collect(Collectors.groupingBy(DomainElementBasicDto::getParentId));
    }

    /**
     * The path is computed before anything is deleted, because the row may be gone afterwards. An
     * id with no row ends the call without changes.
     */
    private void removeAndCacheUpdate(DomainElementBasicDto data, boolean cacheUpdate, String currentProfileCode) {
        String path = getFullPathToElement(data.getId(), false);
        Optional<DomainElement> elementOpt = deDao.findById(data.getId());
        if (!elementOpt.isPresent()) {
            return;
        }
        DomainElement element = elementOpt.get();
        // A head row is not deleted. An archived session clone is saved and registered as DELETE
        // with the head as base, and then the children are removed recursively.
        if (element.isHead()) {
            DomainElement model = makeClone(data, element, element.getParent(), currentProfileCode);
            model.setArchive(true);
            deDao.save(model);
            workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.DELETE, getFullPathToElement(element.getId(), true),
                    model.getId(), element.getRegionVersion() == null ? null : element.getRegionVersion().getId(), element.getId());

            removeExistingChild(element, cacheUpdate, currentProfileCode);
        } else {

            // Children are removed before the session row they hang off is deleted.
            removeExistingChild(element, cacheUpdate, currentProfileCode);
            removeModifiedRecordAndItsSessionData(element, data.getId());

            // If this session row was copied from another row, the full remove runs on that row
            // too. For a head this yields an archived clone and a DELETE entry, so deleting an
            // edited element also deletes the published one.
            markPreviousRowAsDeleted(element, currentProfileCode);
        }

        // Recursive calls inherit cacheUpdate; detachRegionFromProduct passes false to skip
        // per-element eviction.
        if(cacheUpdate) {
            domainCacheService.removeFromCache(path, currentProfileCode);
        }
    }

    /**
     * Loads the row this one was copied from, throwing if it is missing, and runs the public
     * remove on it with cache eviction.
     */
    private void markPreviousRowAsDeleted(DomainElement element, String currentProfileCode) {
        if (element.getCopyFromId() != null) {
            DomainElement primary = getDomainElement(element.getCopyFromId());
            remove(deConverter.toDto(primary), currentProfileCode);
        }
    }

    /**
     * Does nothing when the session already marks the element as deleted. Otherwise the session
     * entry is removed and the row is deleted.
     */
    private void removeModifiedRecordAndItsSessionData(DomainElement element, int currentRecordId) {
        boolean isElementMarkAsDelete = workSessionService.isElementMarkAsDelete(MpElementType.DOMAIN_OBJECT, element.getId(), element.getWorkSessionId());

        if (!isElementMarkAsDelete) {
            workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT, element.getId(), element.getWorkSessionId(), MpOperation.OP_CHANGES);
            deDao.deleteById(currentRecordId);
            // Flushing makes the delete visible to later queries in the same transaction.
            deDao.flush();
        }
    }

    /**
     * Children are looked up within the user's open session (or -1). The region list holds only
     * the element's region version, or is null when the element has none. Each child is removed
     * recursively with the same cacheUpdate flag.
     */
    private void removeExistingChild(DomainElement element, boolean cacheUpdate, String currentProfileCode) {
        List<RegionVersion> regionVersions = null;
        if(element.getRegionVersion() != null) {
            regionVersions = new ArrayList<>();
            regionVersions.add(element.getRegionVersion());
        }

        for (DomainElementBasicDto child : deDao.findChildrenOf(element.getId(), getSessionIdToCondition(), regionVersions)) {
            removeAndCacheUpdate(child, cacheUpdate, currentProfileCode);
        }
    }

    /**
     * Collects collection-qualified tokens from the element up through its parents, reverses them
     * to root-first order and joins them. With root token T1, element token T2 and profile P the
     * result is P/T1/T2/, or /T1/T2/ without profile.
     */
    @Override
    @Transactional(readOnly = true)
    public String getFullPathToElement(Integer objectId, boolean withProfile) {
        log.trace("enter getFullPathToObject(objectId={})", objectId);
        List<String> codes = new ArrayList<>();
        DomainElement object = deDao.findOneWithCollectionData(objectId);
        codes.add(getFullCode(object));
        DomainElement parent = object.getParent();
        while (parent != null) {
            codes.add(getFullCode(parent));
            parent = parent.getParent();
        }
        Collections.reverse(codes);
        return convertListToPath(withProfile, codes, object.getProfile().getCode());
    }

    /**
     * Starts from the profile code or an empty string, prefixes each token with a slash and
     * appends a closing slash, e.g. P plus [T1, T2] gives P/T1/T2/.
     */
    private String convertListToPath(boolean withProfile, List<String> codes, String profileCode) {
        StringBuilder path = new StringBuilder(withProfile ? profileCode : "");
        for (String string : codes) {
            path.append("/").append(string);
        }
        if (path.length() > 0) {
            path.append("/");
        }
        return path.toString();
    }

    /**
     * Token combining collection code and element code, as built by DomainTokenResolver; the same
     * tokens make up every path segment.
     */
    private String getFullCode(DomainElement object) {
        return DomainTokenResolver.resolveFullToken(object.getCollection().getCode(), object.getCode());
    }

    /**
     * Undoes one session change for an element. The current work session must exist, since its id
     * is read without a null check. An element with no session entry only logs a warning.
     */
    @Override
    @Transactional
    public void revertDomainElementModification(Integer elementId, MpOperation operation, String currentProfileCode) {
        log.debug("reverting {} operation on element:{}", operation, elementId);
        WorkSession session = workSessionService.getWorkSession(false);
        int sid = session.getId();
        WorkSessionElement element = workSessionService.findElement(MpElementType.DOMAIN_OBJECT, elementId);

        if (Objects.nonNull(element)) {
            revertDomainElementModification(elementId, operation, sid, element, currentProfileCode);
        } else {
            log.warn("no domain element with id:{} to revert", elementId);
        }
    }

    /**
     * For DELETE only the delete entry is dropped. For CREATE the children are reverted first. For
     * other operations, children with their own entries are moved back to the head parent. Then
     * the entry is removed with OP_CHANGES. In every case the row recorded in the entry is deleted
     * (for a DELETE, the archived clone) and its code is evicted from cache.
     */
    private void revertDomainElementModification(Integer elementId, MpOperation operation, int sid, WorkSessionElement element, String currentProfileCode) {

        if (MpOperation.DELETE == operation) {
            revertDomainElementRemoval(elementId, sid, element);
        } else {

            if (MpOperation.CREATE == operation) {
                revertElementCreation(sid, element, currentProfileCode);
            } else {
                revertElementUpdate(sid, element, currentProfileCode);
            }

            workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT, elementId, sid, MpOperation.OP_CHANGES);
        }

        // The entry's element id, not the elementId argument, names the row to delete; for a
        // DELETE it is the archived clone saved in removeAndCacheUpdate.
        deDao.deleteById(element.getElementId());
        domainCacheService.removeFromCache(element.getElementCode(), currentProfileCode);
    }

    private void revertDomainElementRemoval(Integer elementId, int sid, WorkSessionElement element) {
        log.debug(" reverting deleted element with code in worksessionelement {}", element.getElementCode());
        workSessionService.removeElementFromSession(MpElementType.DOMAIN_OBJECT, elementId, sid, MpOperation.OP_DELETES);
    }

    /**
     * Each child found in this session under the created element is reverted as a CREATE through
     * the public method. That way its own session entry is looked up, and its row is deleted
     * before the parent's.
     */
    private void revertElementCreation(int sid, WorkSessionElement element, String currentProfileCode) {
        log.debug(" reverting domain element creation with code in worksessionelement {}", element.getElementCode());

        for (DomainElementBasicDto child : findChildren(element.getElementId(), sid, currentProfileCode)) {
            revertDomainElementModification(child.getId(), MpOperation.CREATE, currentProfileCode);
        }
    }

    /**
     * Children of the reverted session copy that have their own session entries are moved under
     * the head parent found in cache for the entry's code. Each is then passed to save. Children
     * without an entry are left as they are.
     */
    private void revertElementUpdate(int sid, WorkSessionElement element, String currentProfileCode) {
        log.debug(" reverting domain element update operation with code in worksessionelement {}", element.getElementCode());

        String userName = getUserName(sid);

        for (DomainElementBasicDto child : findChildren(element.getElementId(), sid, currentProfileCode)) {

            if (childExistsInSession(child.getId())) {
                updateParent(userName, element.getElementCode(), child.getId());
                save(child, currentProfileCode);
            }
        }
    }

    /**
     * Null when the session id has no session.
     */
    private String getUserName(int sid) {
        WorkSession workSession = workSessionService.get(sid);
        return Objects.isNull(workSession) ? null : workSession.getUserName();
    }

    /**
     * Children in the given session, limited to the user's active region versions for the profile.
     */
    private Collection<DomainElementBasicDto> findChildren(int elementId, int sessionId, String currentProfileCode) {
        return deDao.findChildrenOf(elementId, sessionId, regionService.getUserActiveVersionEntities(currentProfileCode));

    }

    private boolean childExistsInSession(Integer childId) {
        return Objects.nonNull(workSessionService.findElement(MpElementType.DOMAIN_OBJECT, childId));
    }

    /**
     * Re-points the child entity at the head parent and touches it; the loaded entity is changed
     * in place, without a DAO save here.
     */
    private void updateParent(String userName, String domainElementCode, int childId) {
        DomainElement child = getDomainElement(childId);
        DomainElement parent = getHeadParent(userName, domainElementCode);
        child.setParent(parent);
        child.touch();
    }

    private DomainElement getDomainElement(int id) {
        return deDao.findById(id).orElseThrow(() -> new OblevikIllegalStateException("Domain element was not found with id: " + id));
    }

    /**
     * Splits the session element code into profile and path with WorkSessionUtil and asks the
     * cache for the head visible to that user. getDomainElement throws if that head's id has no
     * row.
     */
    private DomainElement getHeadParent(String userName, String domainElementCode) {
        DomainElementDto headParent = domainCacheService.getHead(WorkSessionUtil.getProfileFromDomainElement(domainElementCode), userName,
                WorkSessionUtil.getPathFromDomainElement(domainElementCode));

        return getDomainElement(headParent.getId());
    }

    /**
     * Clones the element and its subtree as a sibling under the same parent. Only the top element
     * gets the clone prefix; the children keep their codes.
     */
    @Override
    @Transactional
    public void cloneObject(DomainElementDto dto, String currentProfileCode) {
        log.debug("enter cloneObject(dto={})", dto);
        String prefix = getPrefixCode(dto, currentProfileCode);
        List<Integer> selectedIds = new ArrayList<>();
        selectedIds.add(dto.getId());
        cloneObjectAndItsChildren(selectedIds, dto.getParentId(), prefix, false, null, currentProfileCode);
    }

    /**
     * Counts existing clones using the clone word among siblings in the same collection, session
     * and profile, and numbers the new one count + 1. For example, two existing clones give W_3_.
     */
    private String getPrefixCode(DomainElementDto dto, String currentProfileCode) {
        String newCode = Messages.message("domainObject.CLONE");
        long howMany = deDao.howManyClones(dto.getCollectionId(), dto.getParentId(), newCode, getSessionIdToCondition(), currentProfileCode);
        return String.format(CLONE_OBJECT_CODE_FORMAT, newCode, ++howMany);
    }

    /**
     * For each id, loads the complete source and turns it into a DTO with id -1. It applies the
     * prefix to code and name, clears or replaces the region fields, sets the new parent, clones
     * and reloads cache. It then recurses into the source's children under the new id with no
     * prefix. Returns the id of the last clone made, or null for an empty list.
     */
    private Integer cloneObjectAndItsChildren(List<Integer> selectedIds, Integer parentId, String prefix,
                                              boolean clearRegion, Integer newRegionVersion, String currentProfileCode) {
        Integer newId = null;
        for (Integer selectedId : selectedIds) {
            DomainElement element = deDao.findComplete(selectedId);
            DomainElementDto dto = deConverter.toCompleteDto(element);
            dto.setId(-1);
            if (prefix != null) {
                dto.setCode(prefix + dto.getCode());
                dto.setName(prefix + dto.getName());
                dto.setDescription(dto.getDescription());
            }
            // clearRegion takes precedence over newRegionVersion; with neither, the copy keeps the
            // source's region.
            if (clearRegion) {
                dto.setRegionVersionInfo(null);
                dto.setRegionNumber(null);
                dto.setRegionVersionId(null);
            } else if (newRegionVersion != null) {
                dto.setRegionVersionInfo(null);
                dto.setRegionNumber(null);
                dto.setRegionVersionId(newRegionVersion);
            }
            dto.setParentId(parentId);
            // Child ids are taken from the source element before the clone is saved.
            List<Integer> childrenIds = getChildrenIdsAccordingToObjectState(element);
            newId = clone(dto, element, currentProfileCode);
            reloadChildrenOf(newId, currentProfileCode);
            cloneObjectAndItsChildren(childrenIds, newId, null, clearRegion, newRegionVersion, currentProfileCode);
        }
        return newId;
    }


    /**
     * Builds a new session row from the DTO with the base model's attributes and extra attributes
     * and, after saving, its references. It may reuse the id of an element deleted at the same
     * path. It registers either a plain CREATE or turns the DELETE entry into CREATE.
     */
    private Integer clone(DomainElementDto dto, DomainElement baseModel, String currentProfileCode) {
        DomainElement model = deConverter.toModel(dto, currentProfileCode);
        addBasicData(dto, model);
        copyAttributes(baseModel, model);
        copyExtraAttributes(baseModel, model);
        // Unlike save, this runs after addBasicData, so a region found for a reused deleted
        // element replaces the one inherited from the parent.
        Integer previousRegion = switchToDeletedElementId(dto, model, currentProfileCode);
        DomainElement saved = deDao.save(model);
        copyReferences(baseModel, model);
        if (!NOT_CHANGE_REGION.equals(previousRegion)) {
            workSessionService.switchWorkSessionDeleteToUpdate(MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, getFullPathToElement(saved.getId(), true),
                    saved.getId(), previousRegion, saved.getRegionVersion());
        } else {
            workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, getFullPathToElement(saved.getId(), true),
                    saved.getId(), saved.getRegionVersion() == null ? null : saved.getRegionVersion().getId(),
                    null);
        }
        return saved.getId();
    }

    /**
     * Children of the element united with, for a session copy, the children still attached to the
     * row it was copied from; the set drops ids found twice. For example, copy 7 of row 3 yields
     * children of 3 plus children of 7. A head row, or one with no copy source, is queried twice
     * by its own id.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Integer> getChildrenIdsAccordingToObjectState(DomainElement element) {
        Set<Integer> result;
        if (element.isHead() || element.getCopyFromId() == null) {
            result = getChildrenIdsWithinSession(element.getId());
        } else {
            result = getChildrenIdsWithinSession(element.getCopyFromId());
        }
        result.addAll(getChildrenIdsWithinSession(element.getId()));
        return new ArrayList<>(result);
    }

    /**
     * Children visible in the user's session, with a null region-version list.
     */
    private Set<Integer> getChildrenIdsWithinSession(Integer parentId) {
        Set<Integer> childrenIds = new HashSet<>();
        for (DomainElementBasicDto basicDto : deDao.findChildrenOf(parentId, getSessionIdToCondition(), null)) {
            childrenIds.add(basicDto.getId());
        }
        return childrenIds;
    }

    /**
     * Puts the list on the DTO and runs modify with cache update. Whether it is applied depends on
     * the DTO's isAttributesModified flag, which updateAttributes and saveAttributes check.
     */
    @Override
    @Transactional
    public DomainElementBasicDto saveAttributes(DomainElementDto dto, List<DomainElementAttributeDto> attributes, String currentProfileCode) {
        dto.setAttributes(attributes);
        return modify(dto, true, currentProfileCode);
    }

    /**
     * Puts the list on the DTO and runs modify with cache update. Whether it is applied depends on
     * isExtraAttrModified, checked in updateExtraAttributes and saveExtraAttributes.
     */
    @Override
    @Transactional
    public DomainElementBasicDto saveExtraAttr(DomainElementDto dto, List<DomainElementExtraAttrDto> attributes, String currentProfileCode) {
        dto.setExtraAttributes(attributes);
        return modify(dto, true, currentProfileCode);
    }

    /**
     * For each region version, copies every selected element and its subtree into new session rows
     * carrying that version. After all versions are done, the original elements are removed with
     * cache eviction.
     */
    @Override
    @Transactional
    public void assignRegionVersions(List<Integer> elementIds, List<RegionVersionDto> regionVersions, ProcessProgressListener listener, String currentProfileCode) {
        log.debug("assigning region versions (elementIds={},selectedVersion={},...)", elementIds, regionVersions);
        if (listener != null) {
            listener.setHeadTotal(regionVersions.size());
            // The subheading total is the countAllChildren result divided by the number of
            // selected elements, with integer division.
            listener.setSubheadingTotal(countAllChildren(elementIds) / elementIds.size());
        }
        int index = 1;
        for (RegionVersionDto version : regionVersions) {
            if (listener != null) {
                listener.processHeadPosition(index++, version.getRegionCode() + "/" + version.getNumber());
            }
            // A fresh alreadyCopied set per version, so each version gets its own copy of every
            // element.
            setVersionForProductAndItsChildren(elementIds, version, null, listener, 1, currentProfileCode, new HashSet<>());
        }
        // Uses the id-based overload, which loads a complete DTO and removes with cache eviction.
        elementIds.forEach(elementId -> removeAndCacheUpdate(elementId, currentProfileCode));
    }

    private void removeAndCacheUpdate(Integer elementId, String currentProfileCode) {
        DomainElement baseElement = getDomainElement(elementId);
        DomainElementDto dto = deConverter.toCompleteDto(baseElement);
        removeAndCacheUpdate(dto, true, currentProfileCode);
    }

    /**
     * Returns 1 plus the recursive result for each id's children, so each call adds one even for
     * an empty list. [] gives 1, one leaf gives 1 + 1 = 2, and an element with two leaf children
     * gives 1 + (1 + 1 + 1) = 4.
     */
    private int countAllChildren(List<Integer> selectedIds) {
        log.debug("enter countAllChildren(elementIds={})", selectedIds);
        int sumOfChildren = 1;
        for (Integer selectedId : selectedIds) {
            DomainElement element = getDomainElement(selectedId);
            List<Integer> childrenIds = getChildrenIdsAccordingToObjectState(element);
            sumOfChildren += countAllChildren(childrenIds);
        }
        return sumOfChildren;
    }

    /**
     * Depth-first copy into one region version. Ids already copied are skipped, for example a
     * child reached both under a session copy and under its source. For each remaining id, the
     * version is set on the DTO, progress is reported, the element is copied with cloneForRegion
     * and cache is reloaded. The recursion then follows the source's children under the new id.
     * Returns the next progress position.
     */
    private Integer setVersionForProductAndItsChildren(List<Integer> selectedIds, RegionVersionDto version,
                                                       Integer parentId, ProcessProgressListener listener,
                                                       Integer current, String currentProfileCode, HashSet<Integer> alreadyCopied) {
        for (Integer selectedId : selectedIds) {
            if(alreadyCopied.contains(selectedId)) {
                continue;
            }
            DomainElement baseElement = getDomainElement(selectedId);
            DomainElementDto dto = deConverter.toCompleteDto(baseElement);
            dto.setRegionVersionId(version.getId());
            dto.setRegionNumber(version.getNumber());
            // Top-level calls pass a null parentId, so those copies keep the source's parent.
            if (parentId != null && !Objects.equals(parentId, dto.getParentId())) {
                dto.setParentId(parentId);
            }
            if (listener != null) {
                listener.processSubheading(current++, dto.getCode());
            }
            List<Integer> childrenIds = getChildrenIdsAccordingToObjectState(baseElement);
            Integer newId = cloneForRegion(dto, baseElement, currentProfileCode);
            reloadChildrenOf(newId, currentProfileCode);
            alreadyCopied.add(selectedId);
            current = setVersionForProductAndItsChildren(childrenIds, version, newId, listener, current, currentProfileCode, alreadyCopied);
        }
        return current;
    }

    /**
     * Like clone, but it never reuses a deleted element's id and always registers a plain CREATE
     * entry.
     */
    private Integer cloneForRegion(DomainElementDto dto, DomainElement baseModel, String currentProfileCode) {
        dto.setId(-1);
        DomainElement model = deConverter.toModel(dto, currentProfileCode);
        addBasicData(dto, model);
        copyAttributes(baseModel, model);
        copyExtraAttributes(baseModel, model);
        // Set after addBasicData, so the requested version wins over any region inherited from the
        // parent.
        model.setRegionVersion(getRegionVersion(dto));
        DomainElement saved = deDao.save(model);
        copyReferences(baseModel, model);
        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, getFullPathToElement(saved.getId(), true),
                saved.getId(), saved.getRegionVersion() == null ? null : saved.getRegionVersion().getId(), null);
        return saved.getId();
    }


    /**
     * Copies the element and its subtree with regions cleared under the same parent. It then
     * removes every element with the same code, region and collection found for the profile and
     * session, without per-element cache eviction. It returns the new copy after reloading its
     * cache entry. The element must have a region version, since getRegion is called on it
     * directly.
     */
    @Override
    @Transactional
    public DomainElementDto detachRegionFromProduct(Integer elementId, String currentProfileCode) {
        log.debug("enter detachRegionFromProduct(id={})", elementId);
        DomainElement element = getDomainElement(elementId);
        SessionManager.openGroup();
        try {
            // Queried before the copy is made, so the new region-less copy is not in this list and
            // survives the removals below.
            List<DomainElement> allObjectInRegion = deDao.findAllByCodeAndRegion(element.getCode(),
                    element.getRegionVersion().getRegion(), element.getCollection().getId(), currentProfileCode, getSessionIdToCondition());

            List<Integer> selectedIds = new ArrayList<>();
            selectedIds.add(element.getId());
            Integer parentId = element.getParent() != null ? element.getParent().getId() : null;
            Integer newObjectId = cloneObjectAndItsChildren(selectedIds, parentId, null, true, null, currentProfileCode);

            for (DomainElement model : allObjectInRegion) {
                DomainElementDto dto = deConverter.toCompleteDto(model);
                removeAndCacheUpdate(dto, false, currentProfileCode);
            }
            if(newObjectId == null) {
                return null;
            }
            reloadChildrenOf(newObjectId, currentProfileCode);
            return deConverter.toCompleteDto(getDomainElement(newObjectId));
        } finally {
            SessionManager.closeGroup();
        }
    }

    /**
     * Reloads the cache subtree at the element's path without profile, with no previous code.
     */
    private void reloadChildrenOf(Integer newObjectId, String currentProfileCode) {
        String path = getFullPathToElement(newObjectId, false);
        domainCacheService.reloadChild(path, newObjectId, null, currentProfileCode);
    }

    /**
     * With no current id and a new DTO, a new element is created. With a current id and a head
     * DTO, the current element is removed with cache eviction and then a new one is created. With
     * any other current id, the element is edited in place without touching its session entry.
     * Otherwise null is returned, e.g. no current id and a DTO that is not new.
     */
    @Override
    @Transactional
    public DomainElementDto importCompleteElement(DomainElementDto element, Integer currentElementId, String currentProfileCode) {
        if (currentElementId == null && element.isNew()) {
            return importNewElement(element, currentProfileCode);
        } else if (currentElementId != null && element.isHead()) {
            return removeAndImportNew(element, currentElementId, currentProfileCode);
        } else if (Objects.nonNull(currentElementId)) {
            final DomainElement modifiedElement = modifyCompleteElement(element, deDao.findComplete(currentElementId));
            return deConverter.toCompleteDto(modifiedElement, true, true);
        }
        return null;
    }

    /**
     * For a head DTO, a session clone of the current element takes attributes only from the DTO,
     * copies references and is registered as UPDATE based on the DTO's id. Otherwise the current
     * element is edited in place and its entry rebuilt under the new path. No cache reload happens
     * here.
     */
    @Override
    @Transactional
    public DomainElementDto updateElement(DomainElementDto element, Integer currentElementId, String currentProfileCode) {
        DomainElement savedElement;
        if (element.isHead()) {
            final DomainElement currentElement = deDao.findComplete(currentElementId);
            DomainElement model = makeClone(element, currentElement, currentElement.getParent(), currentProfileCode);
            // The null base means an unmodified DTO leaves the clone without attributes instead of
            // copying the current element's.
            saveAttributes(element, null, model);
            saveExtraAttributes(element, null, model);
            copyReferences(currentElement, model);
            model.setRegionVersion(getRegionVersion(element));
            model.touch();
            savedElement = deDao.save(model);
            workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.UPDATE, getFullPathToElement(savedElement.getId(), true),
                    savedElement.getId(), savedElement.getRegionVersion() == null ? null : savedElement.getRegionVersion().getId(), element.getId());
        } else {
            savedElement = modifyCompleteElement(element, deDao.findComplete(currentElementId));
            replaceElementInWorkSession(element.getId(), savedElement);
        }
        return deConverter.toCompleteDto(savedElement, true, true);
    }

    /**
     * Removes the current element and its subtree with cache eviction, then creates the imported
     * element fresh.
     */
    private DomainElementDto removeAndImportNew(DomainElementDto element, Integer currentElementId, String currentProfileCode) {
        DomainElement currentElement = deDao.findComplete(currentElementId);
        removeAndCacheUpdate(deConverter.toCompleteDto(currentElement), true, currentProfileCode);
        return importNewElement(element, currentProfileCode);

    }

    /**
     * Unlike save, there are no default attributes and no reuse of a deleted element's id.
     * Attributes and extra attributes come only from the DTO, and the DTO's region is set after
     * addBasicData so it overrides the parent's.
     */
    private DomainElementDto importNewElement(DomainElementDto dto, String currentProfileCode) {
        final DomainElement model = deConverter.toModel(dto, currentProfileCode);
        model.setId(0);
        addBasicData(dto, model);
        model.setRegionVersion(getRegionVersion(dto));
        saveAttributes(dto, null, model);
        saveExtraAttributes(dto, null, model);
        DomainElement saved = deDao.save(model);
        workSessionService.addToWorkSession(MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, getFullPathToElement(saved.getId(), true), saved.getId(),
                saved.getRegionVersion() == null ? null : saved.getRegionVersion().getId(),
                null);
        return deConverter.toCompleteDto(saved, true, true);
    }

    /**
     * Gets the parent's session copy via modify without cache update. It then adds one reference
     * per selected id with that element's path without profile, flushes and reloads the parent in
     * cache. With a null or unknown parent id, the references have no parent and no reload
     * happens.
     */
    @Override
    @Transactional
    public void saveReferences(List<Integer> selected, Integer parentId, Integer collectionId, String currentProfileCode) {
        log.info("enter saveReferences(selected={}, parentId={},collectionId={})", selected, parentId, collectionId);
        Optional<DomainElement> modifiedParent = getModifiedParent(parentId,currentProfileCode);
        DomainTypeCollection collection = getDomainTypeCollection(collectionId);
        for (Integer id : selected) {
            DomainReference reference = new DomainReference();
            reference.setCollection(collection);
            modifiedParent.ifPresent(reference::setParent);
            reference.setElementPath(getFullPathToElement(id, false));
            referenceDao.save(reference);
        }
        referenceDao.flush();
        modifiedParent.ifPresent(parent -> reloadChildrenOf(parent.getId(), currentProfileCode));
    }

    /**
     * Empty for a null or unknown id; otherwise the session copy produced by getNewParent.
     */
    private Optional<DomainElement> getModifiedParent(Integer parentId, String currentProfileCode) {
        Optional<DomainElement> parentOtp = parentId == null ? Optional.empty() : deDao.findById(parentId);
        return parentOtp.flatMap(parent -> getNewParent(parent, currentProfileCode));
    }

    /**
     * modify returns either a new session copy of a head parent or the same session row edited;
     * the entity is reloaded by that returned id.
     */
    private Optional<DomainElement> getNewParent(DomainElement parent, String currentProfileCode) {
        DomainElementBasicDto newParent = modify(deConverter.toCompleteDto(parent), false, currentProfileCode);
        return deDao.findById(newParent.getId());
    }

    @Override
    @Transactional
    public void remove(DomainReferenceDto data, Integer parentId, String currentProfileCode) {
        removeNested(data, parentId, currentProfileCode);
    }

    /**
     * Deletes the reference from the parent's session copy, created by modify without cache
     * update, then reloads that copy in cache.
     */
    private void removeNested(DomainReferenceDto data, Integer parentId,String currentProfileCode) {
        String fullPath = data.getPath();
        // A path ending in a double slash loses its last slash, e.g. P/a// becomes P/a/.
        if (fullPath.endsWith("//")) {
            fullPath = StringUtils.substringBeforeLast(fullPath, "/");
        }
        log.info("enter remove(reference={}, parentId={}) path {}", data, parentId, fullPath);
        DomainElement parent = getDomainElement(parentId);
        DomainElementBasicDto newDto = modify(deConverter.toCompleteDto(parent), false, currentProfileCode);
        parent = getDomainElement(newDto.getId());
        // The reference is matched by the session copy's id, path and collection id.
        referenceDao.deleteReference(parent.getId(), fullPath, data.getCollectionId());
        reloadChildrenOf(newDto.getId(), currentProfileCode);
    }
    /**
     * Same as removeNested for a batch under one parent: one session copy, one cache reload, and
     * paths used exactly as given, without trimming.
     */
    private void removeReference(Integer parentId,  List<DomainReferenceDto> references, String currentProfileCode) {
        DomainElement parent = getDomainElement(parentId);
        DomainElementBasicDto newDto = modify(deConverter.toCompleteDto(parent), false, currentProfileCode);
        Integer newParentId = newDto.getId();
        for (DomainReferenceDto reference : references) {
            String fullPath = reference.getPath();

            log.debug("enter remove(reference={}, parentId={}) path {}", fullPath, newParentId, fullPath);
            referenceDao.deleteReference(newParentId, fullPath, reference.getCollectionId());
        }
        reloadChildrenOf(newParentId, currentProfileCode);
    }



    /**
     * Root-first list of tokens from the root down to the element, with each element's collection
     * code placed before its token when the collection is visible. For example, a root T1 in a
     * visible collection A and an element T2 in a hidden collection give [A, T1, T2].
     */
    @Override
    @Transactional(readOnly = true)
    public List<String> findPathsToReloadForReference(Integer id) {
        List<String> codes = new ArrayList<>();
        DomainElement object = deDao.findOneWithCollectionData(id);
        codes.add(getFullCode(object));
        if (object.getCollection().isVisible()) {
            codes.add(object.getCollection().getCode());
        }
        DomainElement parent = object.getParent();
        while (parent != null) {
            codes.add(getFullCode(parent));
            if (parent.getCollection().isVisible()) {
                codes.add(parent.getCollection().getCode());
            }
            parent = parent.getParent();
        }
        Collections.reverse(codes);
        return codes;
    }

    /**
     * True when at least one reference in the user's session points at the element's path without
     * profile.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isElementInReference(Integer id) {
        String fullPath = getFullPathToElement(id, false);
        long howMany = referenceDao.countByPath(fullPath, getSessionIdToCondition());
        return howMany > 0;
    }

    @Override
    public long countByRegionVersion(int regionVersionId) {
        return deDao.countBy(regionVersionId, getSessionIdToCondition());
    }

    /**
     * Copies every element of the source version visible in the session, with subtrees, into the
     * target version. Unlike assignRegionVersions, the originals are kept.
     */
    @Override
    @Transactional
    public void copyObjectsToNewVersion(RegionVersionDto fromVersion, RegionVersionDto toVersion, ProcessProgressListener listener, String currentProfileCode) {
        log.debug("enter copyObjectsToNewVersion(fromVersion={},toVersion={})", fromVersion, toVersion);
        List<Integer> productsIds = deDao.findDomainElementIdsForRegionVersionAndSession(fromVersion.getId(), getSessionIdToCondition());

        if (listener != null) {
            listener.setSubheadingTotal(countAllChildren(productsIds));

        }
        setVersionForProductAndItsChildren(productsIds, toVersion, null, listener, 1, currentProfileCode, new HashSet<>());
    }

    /**
     * One for the parent plus all descendants. For example, a parent with two leaf children and no
     * copy source gives 1 + 2 = 3.
     */
    @Override
    public int countAllDescendant(int parentId, Integer copyFrom, String currentProfileCode) {
        int count = 1;
        count += countAllDescendants(parentId, copyFrom, currentProfileCode);
        return count;
    }

    /**
     * Counts children under the parent and, when copyFrom is positive, also under that row,
     * restricted to the user's active versions. It then adds each child's descendants, following
     * the child's own copy source.
     */
    private int countAllDescendants(int parentId, Integer copyFrom, String currentProfileCode) {
        int localCount = 0;
        Collection<RegionVersion> userActiveVersions = regionService.getUserActiveVersionEntities(currentProfileCode);
        List<DomainElement> children = deDao.findChildrenEntityOf(currentProfileCode, parentId, getSessionIdToCondition(),userActiveVersions);
        if (copyFrom != null && copyFrom > 0) {
            children.addAll(deDao.findChildrenEntityOf(currentProfileCode, copyFrom, getSessionIdToCondition(),userActiveVersions));
        }
        localCount += children.size();
        for (DomainElement child : children) {
            localCount += countAllDescendants(child.getId(), child.getCopyFromId(), currentProfileCode);
        }
        return localCount;
    }

    /**
     * Finds parent and source in the cache by path, throwing DomainElementNotFoundException for
     * either. It makes a copy of the source under the parent with the given code, name,
     * description and collection and the parent's cached region. The source's real children are
     * then cloned beneath it into the parent's region version.
     */
    @Override
    @Transactional
    public void makeDeepCopy(String parentPath, DomainReferenceDto newElementParams, String currentProfileCode) {
        DomainObjectImpl parentElement = (DomainObjectImpl) ((DomainCacheServiceImpl) domainCacheService).getDomainObject(currentProfileCode, parentPath)
                .orElseThrow(() -> new DomainElementNotFoundException(parentPath,currentProfileCode));
        DomainObjectImpl sourceElement = (DomainObjectImpl) ((DomainCacheServiceImpl) domainCacheService).getDomainObject(currentProfileCode, newElementParams.getPath())
                .orElseThrow(() -> new DomainElementNotFoundException(newElementParams.getPath(),currentProfileCode));
        DomainElement element = deDao.findComplete(sourceElement.getId());
        DomainElementDto dto = new DomainElementDto(newElementParams.getCode());
        dto.setId(-1);
        dto.setName(newElementParams.getName());
        dto.setDescription(newElementParams.getDescription());
        dto.setParentId(parentElement.getId());
        dto.setCollectionId(newElementParams.getCollectionId());
        RegionCached region = parentElement.getRegion();
        if (region != null) {
            dto.setRegionVersionId(region.getVersionId());
            dto.setRegionNumber(region.getVersionNumber());
            dto.setRegionCode(region.getRegionCode());
        } else {
            dto.setRegionVersionId(null);
            dto.setRegionNumber(null);
            dto.setRegionCode(null);
        }
        Integer newId = clone(dto, element, currentProfileCode);
        List<Integer> childrenIds = new ArrayList<>();
        for (DomainObjectImpl child : sourceElement.getChildren()) {
            if (sourceElement.isRealChild(child.getId())) {
                childrenIds.add(child.getId());
            }
        }
        // With no parent region, null is passed and the children keep their own regions, while the
        // top copy has none.
        cloneObjectAndItsChildren(childrenIds, newId, null, false, getRegionVersionId(region), currentProfileCode);
    }

    private Integer getRegionVersionId(RegionCached region) {
        return region == null ? null : region.getVersionId();
    }


    /**
     * Edits the element itself, without making a session copy. With removeNotExisting, all
     * references are cleared and flushed before the given ones are added, so the set is replaced.
     * Otherwise only references not already present by path and collection id are added.
     */
    @Override
    @Transactional
    public DomainElementDto importReferences(List<DomainReferenceDto> references, DomainElementDto el, boolean removeNotExisting) {
        DomainElement element = getDomainElement(el.getId());
        if(removeNotExisting) {
            element.getReferences().clear();
            deDao.flush(); //  delete the removed
            for (DomainReferenceDto referenceDto : references) {
                createAndAddReference(element, referenceDto);
            }
        } else {
            List<DomainReference> currentReferences = new ArrayList<>(element.getReferences());//iterate over copy
            for(DomainReferenceDto referenceDto : references){
                if(!findCurrent(currentReferences,referenceDto).isPresent()) {
                    createAndAddReference(element, referenceDto);
                }
            }
        }
        return deConverter.toCompleteDto(deDao.save(element), true, true);
    }

    private void createAndAddReference(DomainElement element, DomainReferenceDto referenceDto){
        DomainReference referenceEntity = createReferenceEntity(referenceDto, element);
        element.getReferences().add(referenceEntity);
    }

    /**
     * The collection stays unset when the collection id has no row.
     */
    private DomainReference createReferenceEntity(DomainReferenceDto referenceDto, DomainElement parent) {
        DomainReference ref = new DomainReference();
        ref.setElementPath(referenceDto.getPath());
        dtcDao.findById(referenceDto.getCollectionId()).ifPresent(ref::setCollection);
        ref.setParent(parent);
        return ref;
    }

    /**
     * Matches on exact element path and collection id; the first match wins.
     */
    private Optional<DomainReference> findCurrent(List<DomainReference> currentAll, DomainReferenceDto searched) {
        return currentAll.stream()
                .filter(ref -> ref.getElementPath().equals(searched.getPath()) && ref.getCollection().getId() == searched.getCollectionId())
                .findFirst();
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findAllElementsWithAttr(int attrId) {
        List<DomainElement> elements = deaDao.findAllElementsWithAttr(attrId);
        return convertToDomainElementInfo(elements);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findElementsInOpenSessionWithAttr(int attrId) {
        List<DomainElement> elements = deaDao.findElementsInOpenSessionWithAttr(attrId);
        return convertToDomainElementInfo(elements);
    }

    /**
     * Groups elements by path without profile plus region code and number, e.g. /T1/-R/2, or /T1/-
     * for an element without a region. Each group lists which sessions hold it: <pub> for head
     * rows, otherwise the user name of the open session. Rows from findOpenSession are read as
     * [session id, name].
     */
    private List<DomainElementInfo> convertToDomainElementInfo(List<DomainElement> elements) {
        Map<String, DomainElementInfo> result = new HashMap<>();
        Map<Integer, String> openSessions = new HashMap<>();
        for (Object row : wsDao.findOpenSession()) {
            Object[] sessionIds = (Object[]) row;
            openSessions.put((Integer) sessionIds[0], (String) sessionIds[1]);
        }
        for (DomainElement domainElement : elements) {
            String regionVersion = domainElement.getRegionVersion() == null ? "" :
                    domainElement.getRegionVersion().getRegionCode() + "/" + domainElement.getRegionVersion().getNumber();
            StringBuilder fullPath = new StringBuilder(getFullPathToElement(domainElement.getId(), false));
            StringBuilder full = new StringBuilder(fullPath).append('-').append(regionVersion);
            DomainElementInfo info;
            // The first element of a group fixes its id and path; later elements only add
            // sessions.
            if (result.containsKey(full.toString())) {
                info = result.get(full.toString());
            } else {
                info = new DomainElementInfo(domainElement.getId(), fullPath.toString(), regionVersion);
            }
            // A session row whose session is not open adds a null name.
            if (domainElement.isHead()) {
                info.addSession("<pub>");
            } else {
                info.addSession(openSessions.get(domainElement.getWorkSessionId()));
            }
            result.put(full.toString(), info);
        }
        return new ArrayList<>(result.values());
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementInfo> findAllElementsWithColl(Integer collId) {
        List<DomainElement> elements = deDao.findAllElementsWithColl(collId);
        return convertToDomainElementInfo(elements);
    }

    @Override
    public void rebaseElement(WorkSessionRebaseElement elementToRebase) {
        deDao.rebaseElement(elementToRebase.getElementId(), elementToRebase.getNewBaseElementId());
    }

    @Override
    public List<DomainElementBasicDto> findRootElementInVersion(RegionVersion version) {
        return deDao.findRootElementInVersion(version.getId());
    }

    /**
     * An unknown id yields an empty string instead of throwing.
     */
    @Override
    public String getElementCode(Integer elementId) {
        return deDao.findById(elementId).map(DomainElement::getCode).orElse("");
    }

    @Override
    @Transactional(readOnly = true)
    public List<DomainElementDto> findElementsByIds(Set<Integer> elementIds) {
        return StreamSupport.stream(deDao.findAllById(elementIds).spliterator(), false)
                .map(r -> deConverter.toCompleteDto(r,true, true))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<DomainElementDto> findElementById(int elementId) {
        return deDao.findById(elementId)
                .map(e -> deConverter.toCompleteDto(e,true,true));
    }

    /**
     * Empty when no row matches the id for that user. It is also empty when the element's region
     * version is not among the user's active versions, because Optional.map turns the null from
     * getElementForMyActiveVersion into an empty Optional.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<DomainElementDto> findCurrentlyVisibleElementBy(int elementId, String userName, String currentProfileCode) {
        Optional<DomainElement> model = deDao.findOneWithCollectionDataForMatchedUser(elementId, userName);
        return model.map(de -> getElementForMyActiveVersion(de, currentProfileCode));
    }

    private DomainElementDto getElementForMyActiveVersion(DomainElement de, String currentProfileCode) {
        Collection<RegionVersionDto> activeRegionVersions = regionService.getUserActiveVersions(currentProfileCode);
        RegionVersion elementsRegionVersion = de.getRegionVersion();
        if (elementsRegionVersion != null && !isElementInActiveRegionVersion(activeRegionVersions, elementsRegionVersion)) {
            return null;
        }
        return deConverter.toCompleteDto(de);
    }

    /**
     * Elements without a region never reach this check; they are always returned.
     */
    private boolean isElementInActiveRegionVersion(Collection<RegionVersionDto> activeVersions, RegionVersion elementsRegionVersion) {
        return activeVersions.stream()
                .anyMatch(v -> isSameRegionVersion(elementsRegionVersion, v));
    }

    /**
     * Compares region code and version number rather than ids.
     */
    private boolean isSameRegionVersion(RegionVersion v1, RegionVersionDto v2) {
        return v2.getRegionCode().equals(v1.getRegionCode()) && v2.getNumber().equals(v1.getNumber());
    }

    @Transactional(readOnly = true)
    @Override
    public boolean areElementsInOpenSessionFor(String profileCode){
        return deDao.countElementsInOpenSessionForProfile(profileCode) > 0;
    }

    /**
     * Keyed by region version id, so at most one element per version is returned;
     * createDuplicateElementsOperator picks which element is kept for a version.
     */
    @Transactional(readOnly = true)
    @Override
    public Collection<DomainElementDto> getElementsWithSameCode(String elementCode, int collectionId, Integer parentId, String profileCode) {

        Map<Integer, DomainElementDto> collect = getElementsWithSameCode(elementCode, collectionId, parentId, getSessionIdToCondition(), profileCode)
                .map(deConverter::toCompleteDto)
                .collect(Collectors.toMap(DomainElementBasicDto::getRegionVersionId, element -> element, createDuplicateElementsOperator()));

        return collect.values();
    }

    /**
     * Children of the parent, or the roots when the parent is null, across all region versions of
     * the profile. For a session copy with a positive copy source, children still attached to that
     * source are included.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<DomainElementDto> findAllChildren(String profileCode, DomainElementDto parent) {
      Integer sessionId = getSessionIdToCondition();
            List<DomainElement> result = deDao.findChildrenEntityOf(profileCode, parent==null?null:parent.getId(),sessionId, regionService.getAllVersions(profileCode));
            if(parent!=null && !parent.isHead() && parent.getCopyFromId()!=null && parent.getCopyFromId()>0){
                result.addAll(deDao.findChildrenEntityOf(profileCode, parent.getCopyFromId(),sessionId, regionService.getAllVersions(profileCode)));
            }
            return result.stream()
                .map(element -> deConverter.toCompleteDto(element, true, true))
                .collect(Collectors.toList());
    }

    /**
     * The DAO returns a count; zero means the profile has no elements.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isEmptyDomain(String currentProfileCode) {
        return deDao.isEmpty(currentProfileCode) == 0;
    }

    /**
     * Returns the DAO's boolean for the collection, profile and session unchanged.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isMoreThanOneElementPerCollection(int collectionId, String currentProfileCode) {
        return deDao.countElementsInCollections(collectionId, currentProfileCode, getSessionIdToCondition());
    }

    /**
     * Removes each root element with cache eviction; the subtrees go through
     * removeAndCacheUpdate's recursion.
     */
    @Override
    @Transactional
    public void removeAll(String profile){
        for (DomainElementDto element : findAllChildren(profile, null)){
            log.debug("enter removeAll({})", element);
            removeAndCacheUpdate(element, true, profile);
        }
    }

    /**
     * A null parent selects the DAO overload without a parent filter.
     */
    private Stream<DomainElement> getElementsWithSameCode(String elementCode, int collectionId, Integer parentId, int sessionId, String profileCode) {
        List<DomainElement> elements;
        if (parentId == null) {
            elements = deDao.getElementsWithSameCode(elementCode, collectionId, sessionId, profileCode);
        } else {
            elements = deDao.getElementsWithSameCode(elementCode, collectionId, parentId, sessionId, profileCode);
        }

        return elements.stream();
    }

    /**
     * Keeps the earlier element unless it is a head, in which case the later one wins. So a
     * session row beats a head, and of two heads the later one wins.
     */
    private BinaryOperator<DomainElementDto> createDuplicateElementsOperator() {
        return (oldElement, newElement) -> {
            if (oldElement.isHead()) {
                return newElement;
            }
            return oldElement;
        };
    }

    /**
     * Each new or copied row gets the session id and is marked non-head. modify later checks
     * isHead to edit such a row in place instead of copying it again.
     */
    private void markSession(DomainElement model) {
        int sid = workSessionService.openAndGetWorkSessionId();
        model.setWorkSessionId(sid);
        model.setHead(false);
    }

    /**
     * The copy comes from domainElementUtils; this wrapper adds the session marking, so every row
     * it produces is a session row.
     */
    private DomainElement makeClone(DomainElementBasicDto data, DomainElement baseElement, DomainElement parent, String currentProfileCode) {
        DomainElement model = domainElementUtils.makeClone(data, baseElement, parent, currentProfileCode);
        markSession(model);
        return model;
    }


}
