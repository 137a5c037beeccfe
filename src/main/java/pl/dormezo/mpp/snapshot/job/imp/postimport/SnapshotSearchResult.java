/*
 * Holds the outcome of the usage search in three collections. The first groups elements to be
 * removed by snapshot element type, in insertion order. The other two map elements to a message:
 * those blocked by dependents and those lacking rights. Package-private methods fill it, and @Data
 * adds getters, equals, hashCode and toString over the three fields.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Data
public final class SnapshotSearchResult {
    private final MultiValueMap<SnapshotElement, ParametrisedSnapshotElement> elementsToBeRemoved;
    private final Map<Parameterisable, String> elementsThatCantBeRemovedWithMessages;
    private final Map<Parameterisable, String> elementsWithoutRightsWithMessages;

    SnapshotSearchResult() {
        elementsToBeRemoved = new LinkedMultiValueMap<>();
        elementsThatCantBeRemovedWithMessages = new HashMap<>();
        elementsWithoutRightsWithMessages = new HashMap<>();
    }

    List<ParametrisedSnapshotElement> getElementsToBeRemovedFor(SnapshotElement element) {
        // For a type with no entries this returns an immutable empty list, so callers must not add
        // to the result.
        return elementsToBeRemoved.getOrDefault(element, Collections.emptyList());
    }

    void addElementToBeRemovedFor(SnapshotElement element, ParametrisedSnapshotElement parametrisedSnapshotElement) {
        elementsToBeRemoved.add(element, parametrisedSnapshotElement);
    }

    void addDependedElementsMessages(Parameterisable elementIdentifier, String message) {
        // The first message stored for an element is kept, and later messages for the same element
        // are ignored.
        elementsThatCantBeRemovedWithMessages.putIfAbsent(elementIdentifier, message);
    }

    void addElementWithoutRights(Parameterisable element, String message) {
        // As with dependency messages, only the first message for an element is kept.
        elementsWithoutRightsWithMessages.putIfAbsent(element, message);
    }

    boolean wasSomethingDepended() {
        // Only dependency blocks count here; elements recorded without rights do not make this
        // true.
        return !elementsThatCantBeRemovedWithMessages.isEmpty();
    }


    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    public static class ParametrisedSnapshotElement {
        private final Parameterisable element;
        private final String message;

        public static ParametrisedSnapshotElement of(Parameterisable element) {
            // An element created this way carries a null message.
            return new ParametrisedSnapshotElement(element, null);
        }

        public static ParametrisedSnapshotElement withMessage(Parameterisable element, String message) {
            return new ParametrisedSnapshotElement(element, message);
        }
    }
}
