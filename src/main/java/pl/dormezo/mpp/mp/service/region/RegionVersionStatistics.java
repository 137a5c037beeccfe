/*
 * Holds, for one region version, the number of domain elements, parameters and functions attached
 * to it, together with the region and version entities. The id, number and code getters read
 * through those entities, so a null region or version makes them throw NullPointerException.
 * Equality and hashing cover all five fields.
 */
package pl.dormezo.mpp.mp.service.region;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;

/**
 * Stores number of specific objects attached to region versions
 */
@Getter
@EqualsAndHashCode
@ToString
public final class RegionVersionStatistics {
    private final Region region;
    private final RegionVersion version;
    private final long domainElements;
    private final long parameters;
    private final long functions;

    public int getVersionId() {
        return this.version.getId();
    }

    public String getVersionNumber() {
        return this.version.getNumber();
    }

    public String getRegionCode() {
        return this.region.getCode();
    }

    public int getRegionId() {
        return this.region.getId();
    }

    /**
     * True when the three counts add up past zero. For example, 2 domain elements, 0 parameters
     * and 1 function give a total of 3.
     */
    boolean hasElements() {
        return getTotal() > 0;
    }

    boolean hasDomainElements() {
        return this.domainElements > 0;
    }

    boolean hasParameters() {
        return this.parameters > 0;
    }

    boolean hasFunctions() {
        return this.functions > 0;
    }

    public long getTotal() {
        return this.domainElements + this.parameters + this.functions;
    }

    public RegionVersionStatistics(Region region, RegionVersion version, long domainElements, long parameters, long functions) {
        this.region = region;
        this.version = version;
        this.domainElements = domainElements;
        this.parameters = parameters;
        this.functions = functions;
    }
}
