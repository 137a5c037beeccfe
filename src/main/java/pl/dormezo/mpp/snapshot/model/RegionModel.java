package pl.dormezo.mpp.snapshot.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.oblevik.runtime.core.datasource.snapshot.version.RegionScheduleModel;

import lombok.AllArgsConstructor;
import lombok.Data;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitable;
import pl.dormezo.mpp.snapshot.model.visitor.ProfileVisitor;

/**
 * Region holding its versions and schedules.
 */
@Data
@AllArgsConstructor
public class RegionModel implements ProfileVisitable {
    /**
     * The collections are final and initialised, so the generated constructor takes only id,
     * displayName and description. The generated equals and hashCode include both collections, so a region's hash
     * changes as versions or schedules are added.
     */
    private final Integer id;
    private final String displayName;
    private final String description;

    private final Set<RegionVersionModel> regionVersions = new HashSet<>();
    private final List<RegionScheduleModel> schedules = new ArrayList<>();

    public void addRegionVersion(RegionVersionModel regionVersionModel) {
        this.regionVersions.add(regionVersionModel);
    }

    /**
     * Appends in the given order. A null list throws NullPointerException.
     */
    public void addSchedules(List<RegionScheduleModel> schedules) {
        this.schedules.addAll(schedules);
    }

    /**
     * Read-only views; changes go through the add methods.
     */
    public Set<RegionVersionModel> getRegionVersions() {
        return Collections.unmodifiableSet(regionVersions);
    }

    public List<RegionScheduleModel> getSchedules() {
        return Collections.unmodifiableList(schedules);
    }

    /**
     * Only versions are visited, in HashSet order; schedules are not visited.
     */
    @Override
    public void accept(final ProfileVisitor visitor) throws IOException {
        visitor.visitRegion(this);
        for (RegionVersionModel regionVersion : regionVersions) {
            regionVersion.accept(visitor);
        }
    }
}
