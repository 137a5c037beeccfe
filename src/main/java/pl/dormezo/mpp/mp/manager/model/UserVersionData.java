/*
 * Pairs a user name with a VersionData built from raw column values; Lombok generates getters,
 * equals, hashCode and toString over both fields.
 */
package pl.dormezo.mpp.mp.manager.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public final class UserVersionData {

    private final String user;
    private final VersionData versionData;

    public UserVersionData(String user, Integer id, Integer regionId, String regionCode, String profile, String number, Integer active, String description) {
        this.user = user;
        this.versionData = new VersionData(id, regionId, regionCode, profile, number, active, description);
    }
}
