/*
 * Configuration item carrying a delete flag that applies to FUNCTION, PARAM and DOMAIN.
 * FilterUtils.isRemoveNotInSnapshot reads it and treats a missing item as false. Lombok @Value
 * makes the flag final and generates the constructor and the isShouldDelete getter.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;

import com.google.common.collect.Sets;

import javax.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class CanDeleteElementsConfigurationItem implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(FUNCTION, PARAM, DOMAIN);

    @NotNull
    boolean shouldDelete;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return appliesTo(snapshotElement);
    }

    /**
     * Static, so an element can be checked without an instance; applicableTo delegates here so
     * both answers always agree.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
