/*
 * Applies parsed XML domain elements to the stored ones during a configuration import.
 * getCurrentElement looks up, in one DomainElementImportParams level, the stored element that an
 * XML element corresponds to, using its region version or the user's active version.
 * fillElementDto then copies the XML values, the resolved region version, the attribute results
 * and the tags onto the DTO. Elements handled by the import are taken out of the params through
 * removeFromImportParameters, or through deleteFromOtherRegions, which also deletes them. Whatever
 * is still left in the params is removed by deleteUnused through DomainElementService, after its
 * descendants are counted into the import status.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Component
class DomainElementImportHelper {

    private static final Logger log = LoggerFactory.getLogger(DomainElementImportHelper.class);
    private final TagService tagService;
    private final RegionService regionService;
    private final DomainElementService domainElementService;

    /**
     * Overwrites code, name, description and collection id from the XML element and its
     * collection. The region version id is only touched when the XML names a region, and it
     * becomes null when no matching version is found. Attributes and extra attributes are taken
     * from the contexts' post-import lists, so those must be filled before this call. Tags are
     * replaced only when the XML has tags; a null tags value leaves the DTO's current tags
     * unchanged.
     */
    void fillElementDto(DomainElementDto elementDto,
                        DomainElement xmlElement,
                        DomainTypeCollectionDto typeCollectionDto,
                        DomainConfigurationImportContext<DomainElementAttributeDto, DomainAttribute> attributeStats,
                        DomainConfigurationImportContext<DomainElementExtraAttrDto,
                                DomainExtraAttribute> extraAttributeStats,
                        String currentProfileCode) {
        elementDto.setCode(xmlElement.getCode());
        elementDto.setName(xmlElement.getName());
        elementDto.setDescription(xmlElement.getDescription());
        elementDto.setCollectionId(typeCollectionDto.getId());
        if (StringUtils.isNotBlank(xmlElement.getRegionCode())) {
            RegionVersionDto region = getRegionVersionDto(xmlElement, currentProfileCode);
            elementDto.setRegionVersionId(region == null ? null : region.getId());
        }
        elementDto.setAttributes(attributeStats.getElementsAfterImport());
        elementDto.setExtraAttributes(extraAttributeStats.getElementsAfterImport());
        if (xmlElement.getTags() == null) {
            return;
        }

        // Tags are resolved through a helper built per call on the shared TagService.
        DomainTagsHelper domainTagsHelper = new DomainTagsHelper(tagService);
        elementDto.setTags(domainTagsHelper.getExistingTagDtos(xmlElement));
    }

    /**
     * Accepts null so callers can pass the result of getCurrentElement straight in, since that
     * returns null when nothing matches.
     */
    Integer getCurrentElementId(DomainElementDto element) {
        return Objects.isNull(element) ? null : element.getId();
    }

    /**
     * Maps each region code to the number of its active version for the profile. Collectors.toMap
     * throws IllegalStateException if two returned versions share a region code, and
     * NullPointerException if a version number is null.
     */
    Map<String, String> getActiveVersions(String currentProfileCode) {
        return regionService.getUserActiveVersions(currentProfileCode).stream()
                .collect(Collectors.toMap(
                        RegionVersionDto::getRegionCode,
                        RegionVersionDto::getNumber
                ));
    }

    /**
     * Takes an element out of the params' pending pool so that deleteUnused will not remove it. A
     * global element is removed under the global key, and a regional one under its own region
     * number. Outside snapshot imports, a regional element also removes the entry for its region's
     * active version when that differs. For example, an element on version 2 while 3 is active
     * removes the entries for both 2 and 3.
     */
    void removeFromImportParameters(DomainElementDto element,
                                    DomainElementImportParams importParameters,
                                    Map<String, String> regionCodeToActiveVersionMapping,
                                    boolean snapshotImport
    ) {
        if (element.isGlobal()) {
            importParameters.removeElement(element.getCode(), element.getCollectionCode());
        } else {
            importParameters.removeElement(element.getCode(), element.getCollectionCode(), element.getRegionNumber());
            String activeVersionNumber = regionCodeToActiveVersionMapping.get(element.getRegionCode());
            if (!snapshotImport && !isElementAttachedToActiveVersion(activeVersionNumber, element.getRegionNumber())) {
                importParameters.removeElement(element.getCode(), element.getCollectionCode(), activeVersionNumber);
            }
        }
    }

    /**
     * Finds the stored element matching the XML element at this params level. Candidates with the
     * same code and collection are keyed by region number, or by "noVersion" for the global one.
     * The XML element asks for "noVersion" when it has no region code and for its version number
     * otherwise. An exact key hit wins; otherwise getCurrentActiveElement picks a fallback, which
     * may be null.
     */
    DomainElementDto getCurrentElement(
            DomainElementImportParams importParameters,
            DomainElement xmlElement,
            String currentProfileCode
    ) {
        String noRegionVersionIdentifier = "noVersion";
        Map<String, DomainElementDto> versionToElementMapping =
                createElementMapping(importParameters, xmlElement, noRegionVersionIdentifier);
        String elementIdentifier = getElementIdentifier(xmlElement, noRegionVersionIdentifier);

        if (versionToElementMapping.containsKey(elementIdentifier)) {
            return versionToElementMapping.get(elementIdentifier);
        }

        return getCurrentActiveElement(
                xmlElement,
                noRegionVersionIdentifier,
                versionToElementMapping,
                currentProfileCode
        );
    }

    /**
     * Keys cannot collide, because ElementHolder already keeps at most one element per region
     * number plus one global element.
     */
    private Map<String, DomainElementDto> createElementMapping(
            DomainElementImportParams importParameters,
            DomainElement xmlElement,
            String noRegionVersionIdentifier
    ) {
        return importParameters.getElement(xmlElement.getCode(), xmlElement.getCollectionCode())
                .stream()
                .collect(Collectors.toMap(
                        element -> element.isGlobal() ? noRegionVersionIdentifier : element.getRegionNumber(),
                        Function.identity()
                ));
    }

    private String getElementIdentifier(
            DomainElement xmlElement,
            String noRegionVersionIdentifier
    ) {
        // With a region code but no version number this yields null, which is never a key, so the
        // lookup falls through to the active-version fallback.
        return StringUtils.isEmpty(xmlElement.getRegionCode()) ? noRegionVersionIdentifier : xmlElement.getVersionNumber();
    }

    /**
     * There are three fallbacks. An XML element without a region gets the stored variant on the
     * active version of its stored variants' region, or null when there are no candidates. A
     * regional XML element without a version number gets the variant on its region's active
     * version. A regional XML element whose version was not found gets the global variant. Each of
     * these lookups may return null.
     */
    private DomainElementDto getCurrentActiveElement(
            DomainElement xmlElement,
            String noRegionVersionIdentifier,
            Map<String, DomainElementDto> versionToElementMapping,
            String currentProfileCode
    ) {
        if (StringUtils.isEmpty(xmlElement.getRegionCode())) {
            if (versionToElementMapping.isEmpty()) {
                return null;
            }
            // The global key did not match, so every entry here has a region number and
            // getRegionCode cannot throw on this path.
            return versionToElementMapping
                    .get(getActiveVersionNumber(getRegionCode(versionToElementMapping), currentProfileCode));
        } else if (StringUtils.isEmpty(xmlElement.getVersionNumber())) {
            return versionToElementMapping
                    .get(getActiveVersionNumber(xmlElement.getRegionCode(), currentProfileCode));
        } else {
            return versionToElementMapping
                    .get(noRegionVersionIdentifier);
        }
    }

    /**
     * Takes the region code of the first regional entry in HashMap iteration order, which is
     * unspecified, so with candidates from several regions any of them may be chosen.
     */
    private String getRegionCode(Map<String, DomainElementDto> versionToElementMapping) {
        return versionToElementMapping.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getValue().getRegionNumber()))
                .findFirst()
                .map(entry -> entry.getValue().getRegionCode())
                .orElseThrow(() -> new IllegalStateException("there are no elements attached to region"));
    }

    /**
     * Null when the region has no version for the current profile.
     */
    private String getActiveVersionNumber(String regionCode, String currentProfileCode) {
        RegionVersionDto activeVersion = getActiveVersion(regionCode, currentProfileCode);
        return activeVersion == null ? null : activeVersion.getNumber();
    }

    /**
     * An explicit version number is looked up under the profile named in the XML, not the current
     * one. Without one, the version chosen for the current profile is used.
     */
    private RegionVersionDto getRegionVersionDto(DomainElement xmlElement, String currentProfileCode) {
        RegionVersionDto region;
        if (StringUtils.isNotBlank(xmlElement.getVersionNumber())) {
            region = regionService.findExistingVersionBy(
                    xmlElement.getProfile(),
                    xmlElement.getRegionCode(),
                    xmlElement.getVersionNumber()
            );
        } else {
            region = regionService.findVersionForCurrentProfileBy(xmlElement.getRegionCode(), currentProfileCode);
        }
        return region;
    }

    /**
     * When the import deletes unused elements, removes every child of the element found in the
     * given profile. Each child's descendant count is added to the status before the child is
     * removed. The copy-source id is passed only for non-head elements.
     */
    void deleteUnusedChild(
            String profileCode,
            DomainElementDto element,
            DomainElementImportParams importParameters,
            DomainImportStatus status,
            String currentProfileCode
    ) {
        if (!importParameters.isDeleteUnused()) {
            return;
        }
        for (DomainElementDto children : findAllChildren(profileCode, element)) {
            status.incrementElementDeleted(domainElementService.countAllDescendant(
                    children.getId(),
                    children.isHead() ? null : children.getCopyFromId(),
                    currentProfileCode
            ));
            domainElementService.remove(children, currentProfileCode);
        }
    }

    /**
     * Removes the elements still left in the params once the import has matched what it keeps.
     * Simple XML and snapshot imports delete every leftover. Other imports only delete leftovers
     * that are global or on their region's active version, and, for single-product imports, only
     * those under the imported product's path.
     */
    void deleteUnused(DomainElementImportParams importParameters,
                      DomainImportStatus status,
                      String currentProfileCode,
                      Map<String, String> regionCodeToActiveVersionMapping,
                      ImportConfiguration importConfiguration
    ) {
        if (importParameters.isDeleteUnused()) {
            for (DomainElementDto elementToDelete : importParameters.getElementsToDelete()) {
                if (!importConfiguration.isSimpleXml() && !importConfiguration.isSnapshotImport()) {
                    if (!isElementToDelete(importParameters, regionCodeToActiveVersionMapping, elementToDelete)) {
                        continue;
                    }
                }

                // The descendant count is taken before remove, so the tally covers the subtree
                // that is about to go.
                status.incrementElementDeleted(domainElementService.countAllDescendant(
                        elementToDelete.getId(),
                        elementToDelete.isHead() ? null : elementToDelete.getCopyFromId(),
                        currentProfileCode
                ));
                domainElementService.remove(elementToDelete, currentProfileCode);
            }
        }
    }

    Collection<DomainElementDto> findAllChildren(String profileCode, DomainElementDto parent) {
        return domainElementService.findAllChildren(profileCode, parent);
    }

    /**
     * Example: in a single-product import where no product path was recorded,
     * isChildOfImportedProduct returns false, so no leftover is deleted.
     */
    private boolean isElementToDelete(DomainElementImportParams importParameters,
                                      Map<String, String> regionCodeToActiveVersionMapping,
                                      DomainElementDto elementToDelete
    ) {
        return isGlobalOrAttachedToActiveVersion(regionCodeToActiveVersionMapping, elementToDelete) && (
                !importParameters.isOneProduct() || importParameters.isChildOfImportedProduct(elementToDelete)
        );
    }

    private boolean isGlobalOrAttachedToActiveVersion(Map<String, String> regionCodeToActiveVersionMapping,
                                                      DomainElementDto elementToDelete
    ) {
        // A region missing from the mapping gives a null active number, and StringUtils.equals
        // matches that only against a null region number. Regional elements of such a region are
        // therefore kept.
        return isGlobalElement(elementToDelete)
                || isElementAttachedToActiveVersion(
                regionCodeToActiveVersionMapping.get(elementToDelete.getRegionCode()),
                elementToDelete.getRegionNumber());
    }

    private boolean isElementAttachedToActiveVersion(String activeVersionNumber, String number) {
        return StringUtils.equals(activeVersionNumber, number);
    }

    /**
     * Global means no region number, the same test that ElementHolder uses.
     */
    private boolean isGlobalElement(DomainElementDto element) {
        return Objects.isNull(element.getRegionNumber());
    }

    private RegionVersionDto getActiveVersion(String regionCode, String currentProfileCode) {
        return regionService.findVersionForCurrentProfileBy(regionCode, currentProfileCode);
    }

    /**
     * Deletes every stored variant at this level, global or regional, that has the XML element's
     * code and collection code. Each variant is first taken out of the params, so deleteUnused
     * does not meet it again. The list is a separate copy, so the params can change during the
     * loop.
     */
    void deleteFromOtherRegions(DomainElement xmlElement,
                                String currentProfileCode,
                                DomainElementImportParams params,
                                Map<String, String> regionCodeToActiveVersionMapping,
                                boolean snapshotImport) {
        List<DomainElementDto> elementsFromOtherRegions = params.getElementsFromOtherRegions(xmlElement);
        for (DomainElementDto domainElement : elementsFromOtherRegions) {
            removeFromImportParameters(domainElement, params, regionCodeToActiveVersionMapping, snapshotImport);
            domainElementService.remove(domainElement, currentProfileCode);
        }
    }


    /**
     * Spring injects the three services through this constructor.
     */
    public DomainElementImportHelper(TagService tagService,
                                     RegionService regionService,
                                     DomainElementService domainElementService) {
        this.tagService = tagService;
        this.regionService = regionService;
        this.domainElementService = domainElementService;
    }
}
