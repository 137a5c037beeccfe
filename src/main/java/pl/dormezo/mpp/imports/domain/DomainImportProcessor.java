/*
 * Routes an import context to one strategy from the injected list and returns the status that
 * strategy produces.
 */
package pl.dormezo.mpp.imports.domain;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

import lombok.RequiredArgsConstructor;
import pl.dormezo.mpp.imports.domain.xml.DomainImportStatus;

@Component
@RequiredArgsConstructor
public class DomainImportProcessor {

	private final List<DomainImportStrategy> domainImportStrategies;

	public DomainImportStatus process(@NonNull DomainImportContext domainImportContext) {
		// Strategies are tried in list order and only the first whose applies returns true runs;
		// if none match, DomainImportStrategyNotFoundException is thrown.
		return domainImportStrategies.stream()
				.filter(domainImportStrategy -> domainImportStrategy.applies(domainImportContext))
				.findFirst()
				.orElseThrow(() -> new DomainImportStrategyNotFoundException(domainImportContext))
				.importDomain(domainImportContext);
	}
}
