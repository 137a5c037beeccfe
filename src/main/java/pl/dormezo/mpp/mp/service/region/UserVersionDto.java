package pl.dormezo.mpp.mp.service.region;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A version of a region as the user sees it: the user's chosen version, whether it is active, its description and number. */
@Getter
@AllArgsConstructor
public class UserVersionDto {

    private final String userVersionNumber;
    private final boolean versionActive;
    private final String versionDescription;
    private final String versionNumber;
}
