/*
 * Gathers a profile's domain elements into two lists, root elements and other versions of
 * elements, through add methods that return this for chaining.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class DomainElementsModel {
    private final String profileCode;
    /**
     * Getters hand out these live lists, and equals and hashCode compare them along with
     * profileCode.
     */
    private final Collection<DomainElementModel> rootElements = new ArrayList<>();
    private final Collection<DomainElementModel> otherVersionsOfElements = new ArrayList<>();

    public DomainElementsModel(String profileCode) {
        this.profileCode = profileCode;
    }

    public DomainElementsModel addElement(DomainElementModel domainElementModel) {
        rootElements.add(domainElementModel);
        return this;
    }

    public DomainElementsModel addRootElements(Collection<DomainElementModel> rootElements) {
        this.rootElements.addAll(rootElements);
        return this;
    }

    public DomainElementsModel addOtherVersionElements(Collection<DomainElementModel> otherVersionsForPath) {
        this.otherVersionsOfElements.addAll(otherVersionsForPath);
        return this;
    }

    /**
     * Only root elements count here, so a model that holds just other versions still reports
     * empty.
     */
    public boolean isEmpty() {
        return rootElements.isEmpty();
    }
}
