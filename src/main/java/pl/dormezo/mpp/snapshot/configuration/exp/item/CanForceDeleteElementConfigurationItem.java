/*
 * Configuration item with a force flag that applies only to FUNCTION and PARAM.
 * FilterUtils.isForceDelete reads it and returns false when the item is absent.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class CanForceDeleteElementConfigurationItem implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(FUNCTION, PARAM);

    boolean force;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return appliesTo(snapshotElement);
    }

    /**
     * Static check shared with applicableTo, so callers can test an element before building the
     * item.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
