/*
 * Unchecked exception raised when no import strategy fits a context; its message embeds the
 * context's import configuration through that object's toString.
 */
package pl.dormezo.mpp.imports.domain;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DomainImportStrategyNotFoundException extends OblevikRuntimeException {
    public DomainImportStrategyNotFoundException(DomainImportContext domainImportContext) {
        super(String.format("Cannot find proper strategy to import domain for the configuration: %s",
                domainImportContext.getImportConfiguration()));
    }
}
