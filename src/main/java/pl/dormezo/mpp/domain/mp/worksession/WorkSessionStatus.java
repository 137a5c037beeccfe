/*
 * Lifecycle states of a work session, stored by name in WorkSessionJPA.status.
 */
package pl.dormezo.mpp.domain.mp.worksession;

public enum WorkSessionStatus {
    OPEN, REJECTED, PUBLISHED
}
