package pl.dormezo.mpp.snapshot.job.imp.domain;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;

/**
 * A domain element read from a snapshot together with the type of its collection.
 */
public class DomainWrapper {
    private final DomainElement domainElement;
    private final DomainType domainType;

    public DomainWrapper(DomainElement domainElement, DomainType domainType) {
        this.domainElement = domainElement;
        this.domainType = domainType;
    }

    public DomainElement getDomainElement() {
        return domainElement;
    }

    public DomainType getDomainType() {
        return domainType;
    }
}
