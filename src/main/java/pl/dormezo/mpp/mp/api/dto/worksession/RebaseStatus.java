package pl.dormezo.mpp.mp.api.dto.worksession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Elements of a work session found outdated against the head: those that can be rebased and
 * those that cannot.
 */
@Getter
public class RebaseStatus implements Serializable {

    private final List<WorkSessionRebaseElement> elementsToRebase = new ArrayList<>();
    private final List<WorkSessionRebaseElement> impossibleElements = new ArrayList<>();

    public void addPossibleElement(WorkSessionRebaseElement element) {
        elementsToRebase.add(element);
    }

    public void addImpossibleElement(WorkSessionRebaseElement element) {
        impossibleElements.add(element);
    }

    public boolean isRebasePossible() {
        return !elementsToRebase.isEmpty();
    }

    /** Some element cannot be rebased. */
    public boolean isRebaseNotPossible() {
        return !impossibleElements.isEmpty();
    }
}
