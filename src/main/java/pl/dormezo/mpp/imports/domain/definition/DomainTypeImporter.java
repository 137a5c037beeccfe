/*
 * Imports parsed XML domain types into the import's profile. A first pass creates or updates each
 * type by code, saves it, imports its attributes and records it in a code-to-entity map. A second
 * pass imports type collections only after every type exists, so a collection can refer to a type
 * defined later in the XML. Existing types that no XML type matched are queued in the context for
 * deletion when the configuration allows it. The import is aborted for a snapshot import that
 * deletes unused attributes while elements are in an open session.
 */
package pl.dormezo.mpp.imports.domain.definition;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.exception.ImportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.dao.domain.DomainProfileDao;
import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.ImportConfiguration;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;

@Component
public class DomainTypeImporter {
    private final DomainTypeDao domainTypeDao;
    private final DomainProfileDao domainProfileDao;
    private final DomainElementService domainElementService;
    private final DomainTypeCollectionDao domainTypeCollectionDao;
    private final DomainTypeAttributeImporter domainTypeAttributeImporter;
    private final DomainTypeCollectionImporter domainTypeCollectionImporter;

    /**
     * Transactional, so the ImportException thrown at the end rolls back every type, attribute and
     * collection change made in this call.
     */
    @Transactional
    public void importTypes(DomainImportContext ctx, List<DomainType> domainTypes) {
        // Checked before anything is changed, so it reflects the profile's state before this
        // import.
        boolean areElementsInOpenSessionBeforeImport = domainElementService.areElementsInOpenSessionFor(ctx.getProfileCode());
        Map<String, pl.dormezo.mpp.domain.objects.DomainType> all = findAllByCode(ctx.getProfileCode());
        // Starts as a copy of every existing type. Each XML type removes its match, so whatever
        // remains was not mentioned in the XML.
        Map<String, pl.dormezo.mpp.domain.objects.DomainType> allButInXml = new HashMap<>(all);
        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();
        for (DomainType xmlType : domainTypes) {
            ctx.notifyNextElement(xmlType.getCode());
            domainImportStatus.incrementType();
            pl.dormezo.mpp.domain.objects.DomainType domainType = createOrUpdate(all, xmlType, ctx);
            domainTypeDao.save(domainType);
            domainTypeAttributeImporter.importAttributes(xmlType, domainType, ctx);
            // Putting the saved entity under its XML code lets the second pass and later lookups
            // resolve it, including newly created types.
            all.put(xmlType.getCode(), domainType);
            allButInXml.remove(xmlType.getCode());
            // Removal by identity handles a reused root stored under an older code. Example:
            // existing root "R" and XML root "ROOT" give the same entity, remove("ROOT") removes
            // nothing, and this drops the "R" entry.
            allButInXml.values().removeIf(t -> t == domainType);
        }
        for (DomainType xmlType : domainTypes) {
            importTypeCollection(xmlType, ctx, all.get(xmlType.getCode()), all);
        }
        ImportConfiguration configuration = ctx.getImportConfiguration();
        if (configuration.isDeleteUnused()) {
            ctx.addAllDomainTypesToDelete(allButInXml.values());
            if (!configuration.isDeleteRoot()) {
                // Filters the context's delete list in place, keeping root types unless deleteRoot
                // is set.
                ctx.getDomainTypesToDelete().removeIf(pl.dormezo.mpp.domain.objects.DomainType::isRootType);
            }
        }
        // The abort needs all four conditions. When it triggers, the message is recorded in the
        // import status under "DEFINITION" before the exception is thrown.
        if (configuration.isDeleteUnused() && configuration.isSnapshotImport() && !ctx.getDomainTypeAttributesToDelete().isEmpty() && areElementsInOpenSessionBeforeImport) {
            String removeUnusedMsg = Messages.message("domain.import.openSession.removeUnused.message");
            ctx.getDomainImportStatus().addMessage("DEFINITION", removeUnusedMsg);
            throw new ImportException(removeUnusedMsg);
        }
    }

    /**
     * Three outcomes: an unknown code creates a new type, unless it is a root and a root exists,
     * which is reused and counted as modified. A known code that differs is updated and counted as
     * modified. A known code that matches is returned unchanged and counted as the same.
     */
    private pl.dormezo.mpp.domain.objects.DomainType createOrUpdate(Map<String, pl.dormezo.mpp.domain.objects.DomainType> allTypes, DomainType xmlDomainType, DomainImportContext ctx) {
        pl.dormezo.mpp.domain.objects.DomainType domainType = allTypes.get(xmlDomainType.getCode());
        if (domainType == null) {
            if (xmlDomainType.isRootType()) {
                Optional<pl.dormezo.mpp.domain.objects.DomainType> potentialRoot = findRoot(allTypes);
                if (potentialRoot.isPresent()) {
                    pl.dormezo.mpp.domain.objects.DomainType root = potentialRoot.get();
                    return update(xmlDomainType, ctx, root);
                }
            }
            domainType = new pl.dormezo.mpp.domain.objects.DomainType();
            update(domainType, xmlDomainType, ctx);
            ctx.getDomainImportStatus().incrementTypeCreated();
            return domainType;
        } else if (!DomainComparator.isEquals(domainType, xmlDomainType)) {
            return update(xmlDomainType, ctx, domainType);
        } else {
            ctx.getDomainImportStatus().incrementTypeTheSame();
            return domainType;
        }
    }

    private pl.dormezo.mpp.domain.objects.DomainType update(DomainType xmlDomainType, DomainImportContext ctx, pl.dormezo.mpp.domain.objects.DomainType domainType) {
        update(domainType, xmlDomainType, ctx);
        ctx.getDomainImportStatus().addMessage(Messages.message("domain.import.typeScope"), xmlDomainType.getCode());
        ctx.getDomainImportStatus().incrementTypeModified();
        return domainType;
    }

    /**
     * Copies the XML fields onto the entity. A missing profile throws an
     * OblevikIllegalStateException. TypeNature is mapped by enum constant name, and a null nature
     * clears the field.
     */
    private void update(pl.dormezo.mpp.domain.objects.DomainType domainType, DomainType xmlDomainType, DomainImportContext domainImportContext) {
        String profileCode = domainImportContext.getProfileCode();
        domainType.setCode(xmlDomainType.getCode());
        domainType.setName(xmlDomainType.getName());
        domainType.setDescription(xmlDomainType.getDescription());
        domainType.setProfile(domainProfileDao
                .findById(profileCode)
                .orElseThrow(() -> new OblevikIllegalStateException("Missing profile with code: " + profileCode)));
        domainType.setRootType(xmlDomainType.isRootType());
        if (xmlDomainType.getTypeNature() != null) {
            domainType.setTypeNature(TypeNature.valueOf(xmlDomainType.getTypeNature().name()));
        } else {
            domainType.setTypeNature(null);
        }
    }

    private void importTypeCollection(DomainType xmlType, DomainImportContext context, pl.dormezo.mpp.domain.objects.DomainType domainType,
                                      Map<String, pl.dormezo.mpp.domain.objects.DomainType> types) {
        // When the XML gives no collections element, every active collection owned by the type is
        // queued for deletion. Otherwise the collection importer reconciles them against the full
        // type map.
        if (xmlType.getTypeCollections() == null) {
            List<DomainTypeCollection> domainCollectionTypesToDelete = domainTypeCollectionDao.findAllByTypeAndArchiveFalse(domainType);
            context.addAllDomainTypeCollectionsToDelete(domainCollectionTypesToDelete);
        } else {
            domainTypeCollectionImporter.importTypeCollection(xmlType.getTypeCollections(), context, domainType, types);
        }
    }

    private Map<String, pl.dormezo.mpp.domain.objects.DomainType> findAllByCode(String profileCode) {
        // Collectors.toMap throws IllegalStateException if two stored types share a code.
        return domainTypeDao.findAllEntityByProfile(profileCode).stream()
                .collect(Collectors.toMap(pl.dormezo.mpp.domain.objects.DomainType::getCode, Function.identity()));
    }

    /**
     * With several root types stored, which one findFirst returns depends on the map's iteration
     * order.
     */
    private static Optional<pl.dormezo.mpp.domain.objects.DomainType> findRoot(Map<String, pl.dormezo.mpp.domain.objects.DomainType> allTypes) {
        return allTypes.values()
                .stream()
                .filter(pl.dormezo.mpp.domain.objects.DomainType::isRootType)
                .findFirst();
    }

    public DomainTypeImporter(DomainTypeDao domainTypeDao, DomainProfileDao domainProfileDao,
                              DomainElementService domainElementService, DomainTypeCollectionDao domainTypeCollectionDao,
                              DomainTypeAttributeImporter domainTypeAttributeImporter, DomainTypeCollectionImporter domainTypeCollectionImporter) {
        this.domainTypeDao = domainTypeDao;
        this.domainProfileDao = domainProfileDao;
        this.domainElementService = domainElementService;
        this.domainTypeCollectionDao = domainTypeCollectionDao;
        this.domainTypeAttributeImporter = domainTypeAttributeImporter;
        this.domainTypeCollectionImporter = domainTypeCollectionImporter;
    }
}
