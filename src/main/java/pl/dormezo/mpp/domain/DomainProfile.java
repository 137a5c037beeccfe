/*
 * JPA entity for a domain profile, keyed by an upper-cased code. It owns lists of domain types,
 * domain elements and regions, each mapped by their profile, plus an optional configuration. The
 * active-list getters copy only non-archived items and turn a null collection into an empty list.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.region.Region;

/**
 * Represents a profile in the system.
 */
@Setter
@EqualsAndHashCode(of = "code")
@Entity
@Table(name = "DOMAIN_PROFILE")
public class DomainProfile {

    /**
     * Primary key and the only field used by equals and hashCode.
     */
    @Id
    @Getter
    private String code;

    @Getter
    private String description;

    /**
     * Orphan removal deletes a domain type row once it is removed from this list.
     */
    @OneToMany(mappedBy = "profile", orphanRemoval = true)
    @Getter
    private List<DomainType> domainTypes;

    @OneToMany(mappedBy = "profile", orphanRemoval = true)
    @Getter
    private List<DomainElement> domainElements;

    @OneToMany(mappedBy = "profile", orphanRemoval = true)
    @Getter
    private List<Region> regions;

    /**
     * Changes to the profile, deletions included, cascade to its configuration, which loads
     * lazily.
     */
    @OneToOne(mappedBy = "profile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @Getter
    private ProfileConfiguration profileConfiguration;

    /**
     * Stores the code upper-cased, so "abc" becomes "ABC"; a null code throws
     * NullPointerException.
     */
    public void setCode(String code) {
        this.code = code.toUpperCase();
    }

    /**
     * Null collection gives an immutable empty list; otherwise a new list without archived types,
     * so changing it leaves the mapped list alone.
     */
    public List<DomainType> getActiveDomainTypes() {
        return domainTypes == null ? Collections.emptyList() : getActiveTypes();
    }

    private List<DomainType> getActiveTypes() {
        var existingTypes = new ArrayList<DomainType>();
        for (DomainType type : domainTypes) {
            if (!type.isArchive()) {
                existingTypes.add(type);
            }
        }
        return existingTypes;
    }

    /**
     * Same null and archive handling as for domain types, applied to elements.
     */
    public List<DomainElement> getDomainActiveElements() {
        return domainElements == null ? Collections.emptyList() : getActiveElements();
    }

    private List<DomainElement> getActiveElements() {
        var headElements = new ArrayList<DomainElement>();
        for (DomainElement element : domainElements) {
            if (!element.isArchive()) {
                headElements.add(element);
            }
        }
        return headElements;
    }

    /**
     * Same null and archive handling, applied to regions.
     */
    public List<Region> getActiveProfileRegions() {
        return regions == null ? Collections.emptyList() : getActiveRegions();
    }

    private List<Region> getActiveRegions() {
        var activeRegions = new ArrayList<Region>();
        for (Region region : regions) {
            if (!region.isArchive()) {
                activeRegions.add(region);
            }
        }
        return activeRegions;
    }

    /**
     * Prints only code and description, so no lazy collection or configuration is touched.
     */
    @Override
    public String toString() {
        return "DomainProfile [code=" + code + ", description=" + description + "]";
    }
}
