/*
 * ChangedElementController used when an import publishes its work session. When both the changed
 * and to-rebase collections are empty, it tells the handler to go ahead. Otherwise it records each
 * to-rebase element of domain-object type as an UnpublishedChange under DOMAIN. The change holds a
 * message built from that element's details, for the caller to read back through
 * getUnpublishedChangesOfElements.
 */
package pl.dormezo.mpp.snapshot;

import static pl.dormezo.mpp.utils.Messages.message;
import static org.springframework.util.StringUtils.isEmpty;
import static pl.dormezo.mpp.mp.api.dto.worksession.MpElementType.DOMAIN_OBJECT;
import static pl.dormezo.mpp.snapshot.SnapshotElement.DOMAIN;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import pl.dormezo.mpp.mp.api.dto.worksession.CohesionConflictElement;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionChangedElementDto;
import pl.dormezo.mpp.mp.service.worksession.ChangedElementController;
import pl.dormezo.mpp.mp.service.worksession.ProcessHandler;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;

public class SnapshotChangedElementController implements ChangedElementController {

    /**
     * Must be set through setHandler before a call with two empty collections, because only that
     * branch uses it.
     */
    private ProcessHandler handler;
    /**
     * A multi-value map keeps every change under DOMAIN, and its linked form keeps them in the
     * order they were added.
     */
    private MultiValueMap<SnapshotElement, UnpublishedChange> unpublishedChangesOfElements = new LinkedMultiValueMap<>();

    @Override
    public void setHandler(ProcessHandler handler) {
        this.handler = handler;
    }

    @Override
    public void makeDecisionIfShouldBeProcess(
            Collection<WorkSessionChangedElementDto> changedElements,
            Collection<WorkSessionChangedElementDto> toRebaseElements,
            Collection<CohesionConflictElement> cohesionConflictElements
    ) {
        // Cohesion conflicts play no part in this check, and the handler is called only on this
        // path.
        if (changedElements.isEmpty() && toRebaseElements.isEmpty()) {
            handler.handleProcess(true);
            return;
        }

        // Only to-rebase entries of type DOMAIN_OBJECT are recorded; changed elements and other
        // element types add nothing.
        List<WorkSessionChangedElementDto> domainObjects = getConflictedDomainElements(toRebaseElements);

        if (!domainObjects.isEmpty()) {
            for (WorkSessionChangedElementDto dto : domainObjects) {
                unpublishedChangesOfElements
                        .add(DOMAIN, new UnpublishedChange(dto.getCode(), buildErrorMessage(dto)));
            }
        }
    }

    private List<WorkSessionChangedElementDto> getConflictedDomainElements(
            Collection<WorkSessionChangedElementDto> toRebaseElements) {
        return toRebaseElements.stream()
                .filter(el -> DOMAIN_OBJECT == el.getElementType())
                .collect(Collectors.toList());
    }

    private String buildErrorMessage(WorkSessionChangedElementDto changedElement) {
        // A null or empty region version selects the message without it. Any other value selects
        // the variant that puts the region version first, before the modifier, date and operation.
        if (isEmpty(changedElement.getRegionVersion())) {
            return message("snapshot.import.domain.cantBePublished.details",
                    changedElement.getModifiedBy(),
                    changedElement.getOperationDate(),
                    changedElement.getOperation());
        } else {
            return message("snapshot.import.domain.cantBePublished.details.regionVersion",
                    changedElement.getRegionVersion(),
                    changedElement.getModifiedBy(),
                    changedElement.getOperationDate(),
                    changedElement.getOperation());
        }
    }

    /**
     * Always true, so callers that check this always get element details passed to
     * makeDecisionIfShouldBeProcess.
     */
    @Override
    public boolean needDetails() {
        return true;
    }

    /**
     * Returns the controller's own map, so entries added later are visible through it.
     */
    public MultiValueMap<SnapshotElement, UnpublishedChange> getUnpublishedChangesOfElements() {
        return unpublishedChangesOfElements;
    }
}
