/*
 * Configuration item holding an includeContext flag that applies only to PROFILE. applicableTo
 * compares by identity, which is enough for enum constants.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.PROFILE;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class ContextExportConfiguration implements SingleConfigurationItem<SnapshotElement> {
    boolean includeContext;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return snapshotElement == PROFILE;
    }
}
