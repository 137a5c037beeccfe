/*
 * Import result for a profile's context, adding the profile code to the inherited status and
 * message. equals, hashCode and toString all combine the superclass state with the message and the
 * profile code.
 */
package pl.dormezo.mpp.imports.profile;

import java.util.Objects;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

public class ContextImportResult extends ImportResult {

    private final String profileCode;

    public ContextImportResult(GeneralImportStatus importStatus, String profileCode) {
        // Delegates with a null message.
        this(importStatus, profileCode, null);
    }

    public ContextImportResult(GeneralImportStatus importStatus, String profileCode, String message) {
        super(importStatus);
        this.profileCode = profileCode;
        setMessage(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality is checked first, so two results with equal message and code but
        // different inherited state are unequal.
        if (!super.equals(o)) return false;
        ContextImportResult that = (ContextImportResult) o;
        return Objects.equals(message, that.message) &&
                Objects.equals(profileCode, that.profileCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), message, profileCode);
    }

    @Override
    public String toString() {
        return "ContextImportResult{" +
                "message='" + message + '\'' +
                ", profileCode='" + profileCode + '\'' +
                ", importStatus=" + importStatus +
                '}';
    }

    public String getProfileCode() {
        return profileCode;
    }
}
