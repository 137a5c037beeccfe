/*
 * Spring component that passes the same import context to every injected post-import visitor, one
 * after another in list order, all within one transactional call to visit.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DomainPostImportVisitorHandler {

    private final List<DomainPostImportVisitor> domainPostImportVisitors;

    @Transactional
    public void visit(@NonNull DomainImportContext domainImportContext) {
        domainPostImportVisitors.forEach(visitor -> visitor.visit(domainImportContext));
    }

    public DomainPostImportVisitorHandler(List<DomainPostImportVisitor> domainPostImportVisitors) {
        this.domainPostImportVisitors = domainPostImportVisitors;
    }
}
