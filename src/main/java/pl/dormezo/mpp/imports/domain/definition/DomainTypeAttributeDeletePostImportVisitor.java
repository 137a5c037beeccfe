/*
 * Archives every domain type attribute that the import queued for deletion, after the import has
 * run. The @Order value of 2 sets its place among the post-import visitors. Each queued attribute
 * is archived, merged through the entity manager and counted on the import status.
 */
package pl.dormezo.mpp.imports.domain.definition;

import javax.persistence.EntityManager;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.imports.domain.DomainImportContext;
import pl.dormezo.mpp.imports.domain.DomainPostImportVisitor;

@Slf4j
@AllArgsConstructor
@Component
@Order(2)
public class DomainTypeAttributeDeletePostImportVisitor implements DomainPostImportVisitor {

    private final EntityManager entityManager;

    @Override
    public void visit(DomainImportContext domainImportContext) {

        // DomainTypeAttributeImporter adds to this list only when deleteUnused is set, with the
        // active attributes the XML did not match.
        List<DomainTypeAttribute> domainTypeAttributesToDelete = domainImportContext.getDomainTypeAttributesToDelete();

        // Covers both a null and an empty list.
        if (CollectionUtils.isEmpty(domainTypeAttributesToDelete)) {
            log.debug("No domain type attributes to delete. skipping");
            return;
        }

        for (DomainTypeAttribute domainTypeAttribute : domainTypeAttributesToDelete) {
            deleteDomainTypeAttribute(domainTypeAttribute, domainImportContext);
        }
    }

    private void deleteDomainTypeAttribute(DomainTypeAttribute domainTypeAttribute, DomainImportContext domainImportContext) {

        // Deleting means setting the archive flag, not removing the row. The merge writes the flag
        // even if the attribute is detached.
        domainTypeAttribute.archive();
        entityManager.merge(domainTypeAttribute);

        // The count is per list entry, so an attribute queued twice is archived and counted twice.
        domainImportContext.getDomainImportStatus().incrementTypeAttributeDeleted();
    }
}
