/*
 * Runs domain imports started from the GUI through the shared AbstractDomainImporter, with two
 * validators: the session-not-open check and the legacy check, listed in that order. importDomain
 * turns an ERROR result into a GuiImportException that carries the result, and DomainImporter
 * catches it to still build a status. getCurrentRootType gives the progress window the profile's
 * root type for its override check.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import com.google.common.collect.Lists;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.domain.AbstractDomainImporter;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainImportProcessor;
import pl.dormezo.mpp.imports.domain.DomainImportResult;
import pl.dormezo.mpp.imports.domain.DomainPostImportVisitor;
import pl.dormezo.mpp.imports.domain.validator.DomainImportValidator;
import pl.dormezo.mpp.imports.domain.validator.LegacyDomainImportValidator;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;

/**
 * Serwis zwykłego importu domeny (z GUI).
 */
@Component
public class GuiDomainImporter extends AbstractDomainImporter {
    private final DomainExpImpService domainExpImpService;

    @Autowired
    public GuiDomainImporter(DomainImportProcessor domainImportProcessor,
                             List<DomainPostImportVisitor> domainPostImportVisitors,
                             LegacyDomainImportValidator legacyDomainImportValidator,
                             SessionIsNotOpenDomainImportValidator sessionIsNotOpenDomainImportValidator,
                             DomainExpImpService domainExpImpService) {
        super(domainImportProcessor,
                Lists.<DomainImportValidator>newArrayList(sessionIsNotOpenDomainImportValidator, legacyDomainImportValidator),
                domainPostImportVisitors);
        this.domainExpImpService = domainExpImpService;
    }

    @Override
    @Transactional
    public DomainImportResult importDomain(DomainImportContext domainImportContext) {
        DomainImportResult importResult = super.importDomain(domainImportContext);
        if(importResult.getImportStatus() == GeneralImportStatus.ERROR) {
            // importDomain declares no throws clause, so this exception is unchecked. Thrown out
            // of a @Transactional method, it causes a rollback under the annotation's defaults,
            // and the result still reaches the caller inside it.
            throw new GuiImportException(importResult);
        }
        return importResult;
    }

    String getCurrentRootType(String profileCode, String currentProfileCode) {
        return domainExpImpService.getCurrentRootTypeCode(profileCode, currentProfileCode);
    }
}
