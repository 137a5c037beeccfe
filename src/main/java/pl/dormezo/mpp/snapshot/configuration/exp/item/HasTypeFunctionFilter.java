/*
 * Configuration item for snapshot exports that holds function type codes and attaches only to
 * function and flow elements.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.FLOW;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;

import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Keeps only the functions whose type code is one of the given codes.
 */
@Value
public class HasTypeFunctionFilter implements SingleConfigurationItem<SnapshotElement> {
    /**
     * FLOW is listed alongside FUNCTION, so this filter is also offered for flow elements.
     */
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(FUNCTION, FLOW);

    Set<String> functionTypes;

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
