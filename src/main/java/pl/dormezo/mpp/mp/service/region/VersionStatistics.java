package pl.dormezo.mpp.mp.service.region;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Counts of the elements attached to a version that is being removed. */
@Getter
@AllArgsConstructor
public class VersionStatistics {

    private final long domainElements;
    private final long parameters;
    private final long functions;
}
