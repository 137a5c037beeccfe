/*
 * Spring component that sets up the shared domain import base with the given import processor, the
 * post-import visitor handler and a validator list holding only the snapshot domain validator.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.domain.AbstractDomainImporter;
import pl.dormezo.mpp.imports.domain.DomainImportProcessor;
import pl.dormezo.mpp.imports.domain.DomainPostImportVisitorHandler;
import pl.dormezo.mpp.snapshot.job.imp.domain.validator.SnapshotDomainImportValidator;

@Component
public class SnapshotDomainImporter extends AbstractDomainImporter {

    @Autowired
    public SnapshotDomainImporter(DomainImportProcessor domainImportProcessor,
                                  DomainPostImportVisitorHandler postImportVisitorHandler,
                                  SnapshotDomainImportValidator snapshotDomainImportValidator) {
        // The base constructor takes the validator list second and the handler last, an order that
        // differs from this constructor's parameters.
        super(domainImportProcessor, Collections.singletonList(snapshotDomainImportValidator), postImportVisitorHandler);
    }

}
