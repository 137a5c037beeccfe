/*
 * Builds DomainElement objects that carry a profile, a code, and the code and type code of the
 * given type collection. The five-argument overload reuses the basic one and then also sets the
 * region code and version number.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;

class DomainElementFactory {

    private DomainElementFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * typColForSubdir must not be null, because both of its codes are read directly.
     */
    static DomainElement create(String profile, String code, DomainTypeCollection typColForSubdir) {
        DomainElement childElement = new DomainElement();
        childElement.setProfile(profile);
        childElement.setCode(code);
        childElement.setCollectionCode(typColForSubdir.getCode());
        childElement.setCollectionTypeCode(typColForSubdir.getCollectionTypeCode());
        return childElement;
    }

    static DomainElement create(String profile, String code, DomainTypeCollection typColForSubdir, String regionCode, String versionNumber) {
        DomainElement childElement = create(profile, code, typColForSubdir);
        childElement.setRegionCode(regionCode);
        childElement.setVersionNumber(versionNumber);
        return childElement;
    }
}
