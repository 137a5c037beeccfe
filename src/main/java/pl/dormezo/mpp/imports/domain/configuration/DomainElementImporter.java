/*
 * Imports a tree of XML domain elements for one profile, depth-first, matching each against the
 * stored element and either counting it as unchanged or saving it and its references through
 * DomainElementService. One DomainElementImportParams object is created per import; at each level
 * its element list is reset to the stored children of the parent, matched elements are taken out
 * of it, and it goes to deleteUnused once all siblings are done. For every element, each injected
 * DomainConfigurationImporter runs first, and any difference it reports forces a save. Children
 * recurse with parameters from getParametersForChild, while elements without children go to
 * deleteUnusedChild.
 */
package pl.dormezo.mpp.imports.domain.configuration;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.xml.DomainComparator;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.Reference;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.service.domain.DomainElementService;

/**
 * Imports domain element from xml file.
 */
@Component
public class DomainElementImporter {

	private final DomainElementImportParamsFactory domainElementImportParamsFactory;
	private final DomainElementFactory domainElementFactory;
	private final DomainElementImportHelper domainElementImportHelper;
	private final DomainElementService domainElementService;
	private final List<DomainConfigurationImporter> domainElementConfigurationImporters;

	public void importDomainElements(DomainImportContext domainImportContext) {
		DomainElementImportParams params = domainElementImportParamsFactory.create(domainImportContext);
		// A null parent marks the top level; the XML list is recursed into through each element's
		// children.
		doImportElements(null, domainImportContext.getDomainElements(), domainImportContext, params);
	}

	private void doImportElements(DomainElementDto parent,
	                              List<DomainElement> domainElements,
	                              DomainImportContext ctx,
	                              DomainElementImportParams params) {
		// Overwrites the element list held by params with the stored children of this parent, so
		// the rest of this level works against that list.
		params.setElements(domainElementImportHelper.findAllChildren(ctx.getProfileCode(), parent));

		// some local vars for lambda
		String currentProfileCode = ctx.getProfileCode();
		DomainImportStatus domainImportStatus = ctx.getDomainImportStatus();
		boolean snapshotImport = ctx.getImportConfiguration().isSnapshotImport();
		// Looked up once per level and passed to every removal and deletion call below.
		Map<String, String> regionCodeToActiveVersionMapping =
				domainElementImportHelper.getActiveVersions(currentProfileCode);

		domainElements.forEach(xmlElement -> {
			// Progress and the element counter advance before any comparison, so every XML element
			// is counted, whatever its outcome.
			ctx.notifyNextElement(xmlElement.getCode());
			domainImportStatus.incrementElement();

			DomainElementDto currentElement =
					domainElementImportHelper.getCurrentElement(params, xmlElement, currentProfileCode);
			DomainElementDto newElement =
					domainElementFactory.createBasicElementDto(ctx.getProfileCode(), parent, currentElement, xmlElement);

			boolean isCurrentElementPresent = Objects.nonNull(currentElement);

			if(isCurrentElementPresent) {
				// Only a matched stored element is taken out of params, which keeps it apart from
				// what deleteUnused receives at the end of this level.
				domainElementImportHelper.removeFromImportParameters(currentElement, params, regionCodeToActiveVersionMapping, snapshotImport);
			}

			// Only elements with neither a region code nor a version number trigger deletion from
			// other regions.
			if(Objects.isNull(xmlElement.getRegionCode()) && Objects.isNull(xmlElement.getVersionNumber())) {
				domainElementImportHelper.deleteFromOtherRegions(xmlElement, currentProfileCode, params, regionCodeToActiveVersionMapping, snapshotImport);
			}
			DomainTypeCollectionDto typeCollectionDto = params.getCollection(xmlElement.getCollectionCode(),
					xmlElement.getCollectionTypeCode());
			DomainElementImportContext domainElementImportContext =
					DomainElementImportContext.of(xmlElement, currentElement, ctx, params);

			// The importers must run before the check below, because their isDifference result
			// decides whether the element counts as unchanged.
			domainElementConfigurationImporters.forEach(importer -> importer.process(domainElementImportContext));

			// An element is left untouched only if a stored one exists, equals the XML, and no
			// importer reported a difference.
			if(isCurrentElementPresent &&
					DomainComparator.isEquals(currentElement, xmlElement) &&
					!domainElementImportContext.isDifference()) {
				domainImportStatus.incrementElementTheSame();
			} else {
				domainElementImportHelper.fillElementDto(newElement, xmlElement, typeCollectionDto,
						domainElementImportContext.attributesImportContext(),
						domainElementImportContext.extraAttributesImportContext(), currentProfileCode);

				// A matching code or region updates the stored element in place; any other case,
				// including no stored element, goes through importCompleteElement.
				if(isCurrentElementPresent && DomainComparator.isCodeOrRegionEqual(currentElement, xmlElement)) {
					currentElement =
							domainElementService.updateElement(newElement,
									domainElementImportHelper.getCurrentElementId(currentElement), currentProfileCode);
				} else {
					currentElement =
							domainElementService.importCompleteElement(newElement,
									domainElementImportHelper.getCurrentElementId(currentElement), currentProfileCode);
				}
				DomainConfigurationImportContext<DomainReferenceDto, Reference> referencesImportContext = domainElementImportContext.referencesImportContext();
				// References are saved after the element itself, using the list the reference
				// importer left in its context.
				currentElement = domainElementService.importReferences(referencesImportContext.getElementsAfterImport(), currentElement, params.isDeleteUnused());
				// The argument is true when no stored element existed, so new and updated elements
				// are counted apart.
				domainImportStatus.incrementElementsChanged(!isCurrentElementPresent);
			}

			params.setProductPath(currentElement);
			if (xmlElement.getChildren() != null) {
				// Recursion depth follows the XML nesting, with the saved or current element as
				// the new parent.
				doImportElements(currentElement, xmlElement.getChildren().getChildElement(),
						ctx, params.getParametersForChild(xmlElement.getCode(), xmlElement.getCollectionCode()));
			} else {
				domainElementImportHelper.deleteUnusedChild(ctx.getProfileCode(), currentElement, params,
						domainImportStatus, currentProfileCode);
			}
		});

		// Runs once per level, after all siblings and their subtrees are handled.
		domainElementImportHelper.deleteUnused(params, domainImportStatus, currentProfileCode, regionCodeToActiveVersionMapping, ctx.getImportConfiguration());
	}

	public DomainElementImporter(DomainElementImportParamsFactory domainElementImportParamsFactory, DomainElementFactory domainElementFactory, DomainElementImportHelper domainElementImportHelper, DomainElementService domainElementService, List<DomainConfigurationImporter> domainElementConfigurationImporters) {
		this.domainElementImportParamsFactory = domainElementImportParamsFactory;
		this.domainElementFactory = domainElementFactory;
		this.domainElementImportHelper = domainElementImportHelper;
		this.domainElementService = domainElementService;
		this.domainElementConfigurationImporters = domainElementConfigurationImporters;
	}
}
