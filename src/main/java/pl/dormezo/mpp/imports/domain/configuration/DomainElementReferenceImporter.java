/*
 * Third of the ordered per-element importers, this class reconciles one XML element's references
 * with the stored references held in its import context. Each XML reference is keyed by collection
 * and path, looked up among the stored ones, and classed as new, changed or the same, with
 * matching DomainImportStatus counters. The context ends up holding the resulting reference list,
 * which DomainElementImporter later passes to importReferences. Whether the element differs is
 * derived from the modified-reference count before and after the import, or set by
 * deleteAllElements when everything is removed.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.configuration.DomainConfigurationImportContext.ElementKeyWrapper;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;

@Component
@Order(3)
class DomainElementReferenceImporter implements DomainConfigurationImporter {

	private static final Logger log = LoggerFactory.getLogger(DomainElementReferenceImporter.class);

	/**
	 * Builds the reference DTO that goes into the context from an XML reference and its resolved
	 * collection.
	 */
	private final DomainElementReferenceFactory domainElementReferenceFactory;

	@Override
	public void process(@NotNull DomainElementImportContext domainElementImportContext) {
		String elementCode = domainElementImportContext.getElementCode();
		log.debug("Importing references for domain element {}", elementCode);
		boolean isDeleteUnused = domainElementImportContext.isDeleteUnused();
		DomainImportStatus domainImportStatus = domainElementImportContext.domainImportStatus();
		var ctx = domainElementImportContext.referencesImportContext();

		// Returns before any counter or context change, leaving the context's difference flag as
		// it was.
		if (isNothingToImport(ctx, isDeleteUnused)) {
			log.debug("Xml does not have any reference for domain element {} to import and delete unused is not checked. Skipping", elementCode);
			return;
		}

		// Every existing reference is counted as deleted in one step. deleteAllElements sets
		// isDifference when any reference is deleted.
		if (areAllElementsToDelete(ctx, isDeleteUnused)) {
			// The count is read before deleteAllElements empties the context.
			int referencesCount = ctx.getElementsSize();
			domainImportStatus.addDeletedElementsReference(referencesCount);
			log.debug("Deleting all references (count {}) for domain element {}", referencesCount, elementCode);
			ctx.deleteAllElements();
			return;
		}

		// Comparing this count with the one taken after doImport makes isDifference true only when
		// doImport changed the modified-reference count.
		int modifiedReferencesCountBeforeImport = domainImportStatus.countModifiedReferences();
		log.debug("Modified references for domain element {} before import: {}", elementCode, modifiedReferencesCountBeforeImport);

		doImport(ctx, domainElementImportContext, domainImportStatus, isDeleteUnused, elementCode);

		int modifiedReferencesCountAfterImport = domainImportStatus.countModifiedReferences();
		log.debug("Modified references for domain element {} after import: {}", elementCode, modifiedReferencesCountAfterImport);

		ctx.setDifference(modifiedReferencesCountBeforeImport != modifiedReferencesCountAfterImport);
	}

	private void doImport(DomainConfigurationImportContext<DomainReferenceDto, Reference> ctx,
	                      DomainElementImportContext domainElementImportContext,
	                      DomainImportStatus domainImportStatus,
	                      boolean isDeleteUnused,
	                      String elementCode) {
		// toMap throws IllegalStateException if two stored references share the same collection
		// code and id-path key.
		Map<ElementKeyWrapper, DomainReferenceDto> allReferences = createReferencesMapping(ctx.getElements());
		List<DomainReferenceDto> sameReferences = new ArrayList<>();
		List<DomainReferenceDto> newReferences = new ArrayList<>();
		List<DomainReferenceDto> changedReferences = new ArrayList<>();

		ctx
				.getXmlElements()
				.forEach(wrapper -> {
					Reference xmlReference = wrapper.xmlElement();
					String collectionTypeCode = wrapper.collectionTypeCode();

					domainImportStatus.incrementElementsReference();
					DomainElement xmlElement = domainElementImportContext.xmlElement();

					DomainTypeCollectionDto collection = getDomainTypeCollectionDto(domainElementImportContext, xmlElement, xmlReference);
					// Same format as getElementCode, for example collection id 12 and path "a/b"
					// give "12-a/b", so it can find the stored reference by key.
					String referenceCode = collection.getId() + "-" + xmlReference.getPath();
					ElementKeyWrapper contextKey = new ElementKeyWrapper(collectionTypeCode, referenceCode);
					DomainReferenceDto reference = allReferences.get(contextKey);
					// Built for every XML reference, so even unchanged references are stored as
					// this fresh DTO rather than the one from the context.
					DomainReferenceDto newReference = domainElementReferenceFactory.create(xmlReference, collection);

					if (Objects.isNull(reference)) {
						log.info("Adding new reference with path {} for domain element {}", newReference.getPath(), elementCode);
						newReferences.add(newReference);
						domainImportStatus.incrementElementsReferenceCreated();
					} else {
						if (!DomainComparator.isEquals(reference, xmlReference)) {
							log.info("Reference with path {} for domain element {}", newReference.getPath(), elementCode);
							changedReferences.add(newReference);
							domainImportStatus.incrementElementsReferenceModified();
						} else {
							log.debug("Reference with path {} for domain element {} not changed", newReference.getPath(), elementCode);
							sameReferences.add(newReference);
							domainImportStatus.incrementElementReferenceTheSame();
						}
					}
					// Matched keys are removed so that afterwards the map holds only stored
					// references absent from the XML; removing a missing key does nothing.
					allReferences.remove(contextKey);
				});

		// With delete-unused set, the leftovers are only counted as deleted and are not added
		// back, so they drop out of the context's list.
		if (isDeleteUnused) {
			int referenceCount = allReferences.size();
			log.debug("Deleting extra attributes (count {}) for domain element {}", referenceCount, elementCode);
			domainImportStatus.addDeletedElementsReference(referenceCount);
		} else {
			addUnused(ctx, allReferences, elementCode, domainImportStatus);
		}

		// The list is appended in the order same, then new, then changed.
		ctx.addAll(sameReferences);
		ctx.addAll(newReferences);
		ctx.addAll(changedReferences);
	}

	private DomainTypeCollectionDto getDomainTypeCollectionDto(
			DomainElementImportContext domainElementImportContext,
			DomainElement xmlElement,
			Reference xmlReference) {
		// The collection is resolved from the element's collection code and type together with the
		// reference's own collection code and type.
		return domainElementImportContext.params()
				.getCollection(
						domainElementImportContext.xmlElement().getCollectionCode(),
						xmlElement.getCollectionTypeCode(),
						xmlReference.getCollectionCode(),
						xmlReference.getCollectionTypeCode());
	}

	private void addUnused(DomainConfigurationImportContext<DomainReferenceDto, Reference> ctx,
	                       Map<ElementKeyWrapper, DomainReferenceDto> allReferences,
	                       String elementCode,
	                       DomainImportStatus domainImportStatus) {
		// Each kept reference is a copy made with the copy constructor, counted as unchanged.
		allReferences
				.values()
				.stream()
				.map(DomainReferenceDto::new)
				.forEach(referenceCopy -> {
					log.debug("Reference with path {} for domain element {} not changed", referenceCopy.getPath(), elementCode);
					ctx.add(referenceCopy);
					domainImportStatus.incrementElementReferenceTheSame();
				});
	}

	private Map<ElementKeyWrapper, DomainReferenceDto> createReferencesMapping(Map<ElementKeyWrapper, DomainReferenceDto> references) {
		return references
				.values()
				.stream()
				.collect(Collectors.toMap(ref -> new ElementKeyWrapper(ref.getCollectionCode(), getElementCode(ref)), Function.identity()));
	}

	private String getElementCode(DomainReferenceDto ref) {
		return ref.getCollectionId() + "-" + ref.getPath();
	}

	public DomainElementReferenceImporter(DomainElementReferenceFactory domainElementReferenceFactory) {
		this.domainElementReferenceFactory = domainElementReferenceFactory;
	}
}
