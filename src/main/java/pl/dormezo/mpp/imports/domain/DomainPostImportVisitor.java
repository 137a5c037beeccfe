/*
 * Callback contract: visit receives an import context and returns no value.
 */
package pl.dormezo.mpp.imports.domain;

import org.springframework.lang.NonNull;

public interface DomainPostImportVisitor {

	void visit(@NonNull DomainImportContext domainImportContext);

}
