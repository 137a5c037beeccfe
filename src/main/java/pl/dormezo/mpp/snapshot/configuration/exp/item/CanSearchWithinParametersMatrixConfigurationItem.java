/*
 * Configuration item with a searchWithin flag that applies only to FUNCTION and PARAM. It is read
 * by FilterUtils.isSearchWithinMatrix, which returns false when the item is missing.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;

import com.google.common.collect.Sets;

import javax.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class CanSearchWithinParametersMatrixConfigurationItem implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(FUNCTION, PARAM);

    @NotNull
    boolean searchWithin;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return appliesTo(snapshotElement);
    }

    /**
     * Static check that applicableTo delegates to, usable before an item instance exists.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
