/*
 * Syncs the type collections of one domain type with a list from the import XML. Existing
 * non-archived collections are loaded into a map keyed by code. Each XML entry is created, updated
 * when it differs, or counted as unchanged, then saved and removed from the map. Collections left
 * over are queued on the context for deletion only when deleteUnused is set. Their collection
 * types are resolved by code through the supplied map of types.
 */
package pl.dormezo.mpp.imports.domain.definition;

import pl.dormezo.mpp.utils.Messages;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.domain.DomainTypeCollectionDao;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollections;

@Component
@AllArgsConstructor
class DomainTypeCollectionImporter {

    private final DomainTypeCollectionDao domainTypeCollectionDao;

    void importTypeCollection(DomainTypeCollections domainTypeCollections, DomainImportContext ctx, DomainType domainType, Map<String, DomainType> types) {

        DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();

        Map<String, DomainTypeCollection> all = findAllByType(domainType);

        for (pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection domainTypeCollectionXml : domainTypeCollections.getTypeCollection()) {

            domainImportStatus.incrementTypeCollection();
            // all.get returns null for a code not yet stored, which makes createOrUpdate build a
            // new collection.
            DomainTypeCollection domainTypeCollection = createOrUpdate(all.get(domainTypeCollectionXml.getCode()), domainTypeCollectionXml, ctx, domainType, types);

            // Saving happens for every entry, unchanged ones included.
            domainTypeCollectionDao.save(domainTypeCollection);
            all.remove(domainTypeCollectionXml.getCode());
        }

        if (ctx.getImportConfiguration().isDeleteUnused()) {
            // These queued collections are what the delete post-import visitor later archives or
            // schedules for deletion.
            ctx.addAllDomainTypeCollectionsToDelete(all.values());
        }
    }

    private Map<String, DomainTypeCollection> findAllByType(DomainType domainType) {
        // Collectors.toMap throws IllegalStateException when two active collections of the type
        // share a code.
        return domainTypeCollectionDao.findAllByTypeAndArchiveFalse(domainType).stream()
            .collect(Collectors.toMap(DomainTypeCollection::getCode, Function.identity()));
    }

    private DomainTypeCollection createOrUpdate(DomainTypeCollection domainTypeCollection, pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection domainTypeCollectionXml,
                                                DomainImportContext ctx, DomainType type, Map<String, DomainType> types) {

        if (Objects.isNull(domainTypeCollection)) {
            domainTypeCollection = new DomainTypeCollection();
            domainTypeCollection.setType(type);
            // An unknown collection type code yields null here. update below repeats the same
            // lookup and assignment.
            domainTypeCollection.setCollectionType(types.get(domainTypeCollectionXml.getCollectionTypeCode()));

            // New collections count only as created. They get no scope message, and their fields
            // are not compared.
            ctx.getDomainImportStatus().incrementTypesCollectionCreated();
            update(domainTypeCollection, domainTypeCollectionXml, types);
            return domainTypeCollection;

        }

        // Only existing collections that differ from the XML get the scope message and the
        // modified count.
        if (!DomainComparator.isEquals(domainTypeCollection, domainTypeCollectionXml)) {

            update(domainTypeCollection, domainTypeCollectionXml, types);
            ctx.getDomainImportStatus().addMessage(Messages.message("domain.import.subtypeScope"), domainTypeCollectionXml.getCode());
            ctx.getDomainImportStatus().incrementTypesCollectionModified();
            return domainTypeCollection;
        }

        ctx.getDomainImportStatus().incrementTypeCollectionTheSame();
        return domainTypeCollection;
    }

    private void update(DomainTypeCollection domainTypeCollection, pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection domainTypeCollectionXml, Map<String, DomainType> types) {

        domainTypeCollection.setCode(domainTypeCollectionXml.getCode());
        domainTypeCollection.setName(domainTypeCollectionXml.getName());
        domainTypeCollection.setVisible(domainTypeCollectionXml.isVisible());
        domainTypeCollection.setMultiple(domainTypeCollectionXml.isMultiple());
        domainTypeCollection.setCollectionType(types.get(domainTypeCollectionXml.getCollectionTypeCode()));

        // A null order in the XML keeps the current collOrder, and a new collection keeps its
        // default.
        if (domainTypeCollectionXml.getOrder() != null) {
            domainTypeCollection.setCollOrder(domainTypeCollectionXml.getOrder());
        }
    }
}
