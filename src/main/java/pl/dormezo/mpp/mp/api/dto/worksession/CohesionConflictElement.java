/*
 * Pairs a work session element with the reason it conflicts during a cohesion check.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

public record CohesionConflictElement(WorkSessionElement workSessionElement, ConflictReason conflictReason) {
}
