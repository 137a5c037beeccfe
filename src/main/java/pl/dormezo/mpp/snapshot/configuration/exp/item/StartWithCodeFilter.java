/*
 * Configuration item carrying code prefixes for FUNCTION, PARAM, TEST and TEST_PACKAGE. It is read
 * by FilterUtils.getStartWithCodeFilterValues, which falls back to an empty set. The Lombok @Value
 * constructor stores the given set reference without copying, and the getter returns that same
 * set.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TEST;
import static pl.dormezo.mpp.snapshot.SnapshotElement.TEST_PACKAGE;

import com.google.common.collect.Sets;

import javax.validation.constraints.NotNull;

import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Value
public class StartWithCodeFilter implements SingleConfigurationItem<SnapshotElement> {
    private static final Set<SnapshotElement> APPLIES_TO = Sets.immutableEnumSet(FUNCTION, PARAM, TEST, TEST_PACKAGE);

    @NotNull
    Set<String> codePrefixes;

    /**
     * Static check that applicableTo delegates to, so an element can be tested without building
     * the item.
     */
    public static boolean appliesTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return appliesTo(snapshotElement);
    }
}
