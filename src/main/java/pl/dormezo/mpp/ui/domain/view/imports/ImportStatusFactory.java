/*
 * Turns a DomainImportResult into the ImportStatus the progress window displays. A successful
 * import becomes one entry per counted section, built by newMessage, and is marked finished. A
 * validation failure becomes one VALIDATION error entry per message, and any other failure with a
 * message becomes a single IMPORT error entry. A failure without a message yields an empty status
 * that is not marked finished.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import java.util.Set;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ValidationMessage;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;
import pl.dormezo.mpp.ui.Messages;

public class ImportStatusFactory {

	/**
	 * importResult must be non-null, since its status is read first.
	 */
	static ImportStatus create(DomainImportResult importResult, boolean onlyDefinition, boolean removeUnused) {
		ImportStatus status = new ImportStatus();
		if (importResult.getImportStatus() == GeneralImportStatus.OK) {
			convertDomainStatusToImportStatus(importResult.getDomainImportStatus(), status, onlyDefinition, removeUnused);
			status.setFinished(true);
		} else if (importResult.isValidationError()) {
			presentCriticalErrors(importResult.getValidationResult().getValidationErrorMessages(), status);
		} else if (importResult.getMessage() != null) {
			// The first argument is empty here, whereas validation entries put the message level
			// in that position.
			status.addFileStatus(new ImportStatus.FileImportStatus("", importResult.getMessage(), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
		}
		return status;
	}

	private static void presentCriticalErrors(Set<ValidationMessage> criticalErrors, ImportStatus status) {
		// Entries follow the iteration order of the given set.
		for (ValidationMessage domainMessage : criticalErrors) {
			ImportStatus.FileImportStatus fileImportStatus = new ImportStatus.FileImportStatus(domainMessage.getLevel(), domainMessage.getMessage(), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR);
			status.addFileStatus(fileImportStatus);
		}
	}

	private static void convertDomainStatusToImportStatus(DomainImportStatus domainStatus, ImportStatus status, boolean onlyDefinition, boolean removeUnused) {
		// The three type sections are always added; here the deleted label and its count are
		// joined into one extra string.
		StringBuilder message = newMessage(Messages.message("domain.import.result.section.type"), domainStatus.getHowManyTypes(),
				domainStatus.getHowManyTypesTheSame(), domainStatus.getHowManyTypesCreated(), domainStatus.getHowManyTypesModified(),
				Messages.message("common.import.result.section.deleted")+domainStatus.getHowManyTypesDeleted());
		// Each section becomes its own status entry, with its text set as fault info.
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
		message = newMessage(Messages.message("domain.import.result.section.typeColl"), domainStatus.getHowManyTypesCollection(),
				domainStatus.getHowManyTypesCollectionTheSame(), domainStatus.getHowManyTypesCollectionCreated(), domainStatus.getHowManyTypesCollectionModified(), 
				Messages.message("common.import.result.section.deleted")+domainStatus.getHowManyTypesCollectionDeleted());
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
		message = newMessage(Messages.message("domain.import.result.section.typeAttr"), domainStatus.getHowManyTypesAttribute(),
				domainStatus.getHowManyTypesAttributeTheSame(), domainStatus.getHowManyTypesAttributeCreated(), domainStatus.getHowManyTypesAttributeModified(), 
				Messages.message("common.import.result.section.deleted")+domainStatus.getHowManyTypesAttributeDeleted());
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));

		// With onlyDefinition the element sections are skipped, so the status ends after the three
		// type entries.
		if (onlyDefinition) {
			return;
		}
		// Element sections pass the deleted label and count as two separate extra strings.
		// newMessage appends them back to back, so the text comes out the same as in the type
		// sections.
		message = newMessage(Messages.message("domain.import.result.section.elements"), domainStatus.getHowManyElements(),
				domainStatus.getHowManyElementsTheSame(), domainStatus.getHowManyElementsCreated(),
				domainStatus.getHowManyElementsModified(),Messages.message("common.import.result.section.deleted"),
				Integer.toString(domainStatus.getHowManyElementsDeleted()));
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
		message = newMessage(Messages.message("domain.import.result.section.elementsAttr"),
				domainStatus.getHowManyElementsAttribute(), domainStatus.getHowManyElementsAttributeTheSame(),
				domainStatus.getHowManyElementsAttributeCreated(), domainStatus.getHowManyElementsAttributeModified(),
				Messages.message("common.import.result.section.deleted"), Integer.toString(domainStatus.getHowManyElementsAttributeDeleted()));
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
		message = newMessage(Messages.message("domain.import.result.section.elementsExtraAttr"),
				domainStatus.getHowManyElementsExtraAttr(), domainStatus.getHowManyElementsExtraAttrTheSame(),
				domainStatus.getHowManyElementsExtraAttrCreated(), domainStatus.getHowManyElementsExtraAttrModified(),
				Messages.message("common.import.result.section.deleted"), Integer.toString(domainStatus.getHowManyElementsExtraAttrDeleted()));
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
		// Only the reference deleted count depends on removeUnused, which is passed to its getter.
		message = newMessage(Messages.message("domain.import.result.section.elementsRefer"),
				domainStatus.getHowManyElementsReference(), domainStatus.getHowManyElementsReferenceTheSame(),
				domainStatus.getHowManyElementsReferenceCreated(), domainStatus.getHowManyElementsReferenceModified(),
				Messages.message("common.import.result.section.deleted"), Integer.toString(domainStatus.getHowManyElementsReferenceDeleted(removeUnused)));
		status.addFileStatus(new ImportStatus.FileImportStatus(true).withFaultInfo(message.toString()));
	}

	/**
	 * Appends the scope, then each label followed by its number, then every extra string, with no
	 * separators of its own, so all spacing comes from the message texts. For example, counts 10,
	 * 6, 3 and 1 with extras deleted label and 2 give: scope, sum label, 10, same label, 6, new
	 * label, 3, modified label, 1, deleted label, 2.
	 */
	private static StringBuilder newMessage(String scope, int all, int theSame, int created, int modified, String ...extraMessage) {
		StringBuilder message = new StringBuilder(scope);
		message.append(Messages.message("common.import.result.section.sum"));
		message.append(all);
		message.append(Messages.message("common.import.result.section.theSame"));
		message.append(theSame);
		message.append(Messages.message("common.import.result.section.new"));
		message.append(created);
		message.append(Messages.message("common.import.result.section.modified"));
		message.append(modified);
		for (String msg : extraMessage) {
			message.append(msg);
		}
		return message;
	}

}
