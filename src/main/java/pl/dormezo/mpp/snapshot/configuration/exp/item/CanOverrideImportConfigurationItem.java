/*
 * Configuration item whose overrideIfExists flag applies only to TAG and PROFILE. It is read by
 * FilterUtils.isOverrideImport, which falls back to false when no such item is configured.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.PROFILE;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TAG;

import javax.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Used during import to decide if item should be overridden if exists
 */
@Value
public class CanOverrideImportConfigurationItem implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(TAG, PROFILE);

    @NotNull
    boolean overrideIfExists;

    @Override
    public boolean applicableTo(SnapshotElement configuredElement) {
        return appliesTo(configuredElement);
    }

    /**
     * Static form of the applicability check; applicableTo delegates here, so both give the same
     * answer for every element.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
