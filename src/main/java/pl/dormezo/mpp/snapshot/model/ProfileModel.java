package pl.dormezo.mpp.snapshot.model;

import io.oblevik.persistence.model.def.BundleDef;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitable;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

/**
 * The {@code ProfileModel} class represents a model of a profile.
 * It encapsulates information about a profile, including its display name, description,
 * and associated regions.
 */
@EqualsAndHashCode(of = {"displayName", "contextDefinition"})
@ToString
public final class ProfileModel implements ProfileVisitable {

    /**
     * The display name of the profile.
     */
    @Getter
    private final String displayName;

    /**
     * The description of the profile.
     */
    @Getter
    private final String description;

    // Backed by a HashSet, so a region equal to one already present is not added again, and
    // iteration order is unspecified.
    @Getter
    private final Set<RegionModel> regions = new HashSet<>();

    /**
     * The {@link BundleDef} bundle containing definition of profile local context.
     */
    @Getter
    private BundleDef contextDefinition;

    // Null until setConfiguration is called. It is not part of equals or hashCode.
    @Getter
    private ProfileConfigurationModel configuration;

    /**
     * Constructs a new {@code ProfileModel} instance with the given display name and description.
     *
     * @param displayName The display name of the profile.
     * @param description The description of the profile.
     */
    public ProfileModel(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Adds a {@link RegionModel} to this {@link ProfileModel}.
     *
     * @param regionModel The {@link RegionModel} to add.
     */
    public void addRegion(RegionModel regionModel) {
        // Adding a region equal to one already in the set leaves the set unchanged.
        regions.add(regionModel);
    }

    /**
     * Sets the {@link BundleDef} for this {@link ProfileModel}.
     *
     * @param contextDefinition The {@link BundleDef} to set.
     */
    public void setContextDefinition(BundleDef contextDefinition) {
        // contextDefinition is part of equals and hashCode, so changing it after this profile is
        // stored in a hash-based collection changes its hash.
        this.contextDefinition = contextDefinition;
    }

    /**
     * Accepts a visitor to perform operations on this {@link ProfileModel}.
     *
     * @param visitor The {@link ProfileVisitor} visiting this profile.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void accept(ProfileVisitor visitor) throws IOException {
        // The profile is visited before any of its regions; regions follow HashSet order, which
        // callers must not rely on.
        visitor.visitProfile(this);
        for (RegionModel region : this.regions) {
            region.accept(visitor);
        }
    }

    public void setConfiguration(ProfileConfigurationModel configuration){
        this.configuration = configuration;
    }
}
