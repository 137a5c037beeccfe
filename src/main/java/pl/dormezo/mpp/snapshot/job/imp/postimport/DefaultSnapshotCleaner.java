/*
 * Turns a SnapshotSearchResult into delete marks. It collects the ids of the function elements and
 * the parameter elements found for removal and hands them to the matching manager.
 */
package pl.dormezo.mpp.snapshot.job.imp.postimport;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.snapshot.SnapshotElement;

@Service
public class DefaultSnapshotCleaner implements SnapshotCleaner {

    private final FunctionManager functionManager;
    private final ParameterManager parameterManager;


    @Override
    public void deleteElements(SnapshotSearchResult elementsToBeRemoved, String currentProfileCode) {

        // Functions are marked in one call with the full id list, which may be empty. Parameters
        // below are marked one id at a time, each with the current profile code.
        this.functionManager.markFunctionsToDelete(getElementsIds(elementsToBeRemoved, SnapshotElement.FUNCTION));

        getElementsIds(elementsToBeRemoved, SnapshotElement.PARAM)
            .forEach(elementId -> this.parameterManager.markParameterToDelete(elementId, currentProfileCode));

    }

    /**
     * Unwraps each ParametrisedSnapshotElement of the given kind to its Parameterisable and keeps
     * only its id. The order follows getElementsToBeRemovedFor.
     */
    private List<Integer> getElementsIds(SnapshotSearchResult elementsToBeRemoved, SnapshotElement element) {
        return elementsToBeRemoved.getElementsToBeRemovedFor(element).stream()
            .map(SnapshotSearchResult.ParametrisedSnapshotElement::getElement)
            .map(Parameterisable::getId)
            .collect(Collectors.toList());
    }

    public DefaultSnapshotCleaner(FunctionManager functionManager,
                                  ParameterManager parameterManager) {
        this.functionManager = functionManager;
        this.parameterManager = parameterManager;
    }

}
