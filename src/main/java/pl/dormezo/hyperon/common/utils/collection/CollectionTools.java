/*
 * Static helpers that find repeated elements and add to a collection while skipping a null element
 * or a null collection.
 */
package pl.dormezo.hyperon.common.utils.collection;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionTools {

    private CollectionTools() {
        throw new UnsupportedOperationException();
    }

    /**
     * Elements that occur more than once (by equals), in order of their second occurrence.
     */
    public static <T> Set<T> findDuplicatedElements(Collection<T> elements) {
        Set<T> seen = new HashSet<>();
        Set<T> duplicates = new LinkedHashSet<>();
        for (T element : elements) {
            // Set.add returns false for an element seen before, so [a, b, a, a] yields {a}: each
            // duplicate appears once.
            if (!seen.add(element)) {
                duplicates.add(element);
            }
        }
        return duplicates;
    }

    /**
     * Skips only a null element; the target must not be null.
     */
    public static <T> void addIfNotNull(Collection<? super T> target, T element) {
        if (element != null) {
            target.add(element);
        }
    }

    public static <T> void addAllIfNotNull(Collection<? super T> target, Collection<? extends T> elements) {
        if (elements != null) {
            target.addAll(elements);
        }
    }
}
