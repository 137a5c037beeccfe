/*
 * Bundles the outcome of a cohesion check: changed elements, elements to rebase, and elements in
 * conflict together with their reasons.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.Set;

public record WorkSessionCohesionVerificationResult(Set<WorkSessionChangedElementDto> changedElements,
                                                    Set<WorkSessionChangedElementDto> toRebaseElements,
                                                    Set<CohesionConflictElement> cohesionConflictElements) {
}
