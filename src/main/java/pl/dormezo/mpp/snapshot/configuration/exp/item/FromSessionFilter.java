/*
 * Configuration item with an exportFromSession flag that applies only to FUNCTION and PARAM. It is
 * read by FilterUtils.isSessionExport, which defaults to false.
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
public class FromSessionFilter implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(FUNCTION, PARAM);

    boolean exportFromSession;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return appliesTo(snapshotElement);
    }

    /**
     * Static check shared with applicableTo, so both always agree on which elements accept this
     * item.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
