/*
 * Holds one region version's display name and description as an immutable value, equal by both
 * fields, and hands itself to a profile visitor.
 */
package pl.dormezo.mpp.snapshot.model;

import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitable;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

/**
 * A version of a region: its number (shown as its name) and description.
 */
@Getter
@ToString
@EqualsAndHashCode
public class RegionVersionModel implements ProfileVisitable {
    private final String displayName;
    private final String description;

    public RegionVersionModel(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public void accept(ProfileVisitor visitor) throws IOException {
        // The visitor's version-specific method handles this object, and any IOException it throws
        // passes through.
        visitor.visitRegionVersion(this);
    }
}
