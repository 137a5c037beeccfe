/*
 * Result of an existence lookup: a fixed found flag plus an optional region version set
 * afterwards.
 */
package pl.dormezo.mpp.ui.mp.util;

import lombok.Data;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

@Data
public class ExistenceStatus {

    private final boolean exist;
    private RegionVersionDto regionVersion;

    public ExistenceStatus(boolean exist) {
        this.exist = exist;
    }

}
