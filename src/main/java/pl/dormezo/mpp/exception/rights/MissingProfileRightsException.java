package pl.dormezo.mpp.exception.rights;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Missing ProfileRight rights exception.<br/> Uses only {@link ProfileRight} enum values as missing rights argument.
 *
 */
public class MissingProfileRightsException extends MissingRightsException {

    /**
     * Profile code.
     */
    private final String profileCode;

    /**
     * Missing rights.
     */
    private final Set<ProfileRight> missingRights;

    /**
     * Constructor. Creates new exception with missing operation rights.
     *
     * @param profileCode   the profile functional code
     * @param missingRights the missing rights.
     */
    public MissingProfileRightsException(String profileCode, ProfileRight... missingRights) {
        this.profileCode = profileCode;
        // EnumSet.copyOf throws IllegalArgumentException when no rights are passed, so at least
        // one right is required. The array is copied, so later changes to it have no effect here.
        this.missingRights = EnumSet.copyOf(Arrays.asList(missingRights));
    }

    /**
     * @return the profile functional code
     */
    public String getProfileCode() {
        return profileCode;
    }

    /**
     * @return missing profile rights
     */
    public Set<ProfileRight> getMissingRights() {
        // Returns the internal set itself, not a copy.
        return missingRights;
    }

    /**
     * Enum list of available missing rights.
     */
    public enum ProfileRight {
        READ,
        WRITE;
    }
}
