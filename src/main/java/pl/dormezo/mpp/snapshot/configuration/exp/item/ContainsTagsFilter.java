/*
 * Configuration item for snapshot exports that holds a set of tags and reports which snapshot
 * element kinds it may be attached to.
 */
package pl.dormezo.mpp.snapshot.configuration.exp.item;

import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FLOW;
import static pl.dormezo.mpp.snapshot.SnapshotElement.FUNCTION;
import static pl.dormezo.mpp.snapshot.SnapshotElement.PARAM;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import lombok.Value;

import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Keeps only the elements that carry one of the tags; no tags keep all.
 */
@Value
public class ContainsTagsFilter implements SingleConfigurationItem<SnapshotElement> {
    /**
     * The element kinds that carry tags; applicableTo answers false for any other kind, such as
     * TAG.
     */
    private static final Set<SnapshotElement> APPLIES_TO = EnumSet.of(DOMAIN, FUNCTION, FLOW, PARAM);

    Set<TagDto> tags;

    public ContainsTagsFilter(Set<TagDto> tags) {
        // A null argument is stored as an empty set, so getTags never returns null.
        this.tags = tags == null ? Collections.emptySet() : tags;
    }

    @Override
    public boolean applicableTo(SnapshotElement snapshotElement) {
        return APPLIES_TO.contains(snapshotElement);
    }
}
