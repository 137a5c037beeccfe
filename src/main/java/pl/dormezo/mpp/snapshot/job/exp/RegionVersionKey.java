package pl.dormezo.mpp.snapshot.job.exp;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * All nulls means global (no region, no profile, no version)
 */
@Value
@AllArgsConstructor
public class RegionVersionKey {
    public static final RegionVersionKey GLOBAL = new RegionVersionKey();

//@formatter:off
    private RegionVersionKey() {
        this(null, null, null);
    }
//@formatter:on

    String profile;
    String regionCode;
    String regionVersionNumber;
}
