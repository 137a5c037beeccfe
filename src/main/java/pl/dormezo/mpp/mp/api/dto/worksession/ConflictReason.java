package pl.dormezo.mpp.mp.api.dto.worksession;

/**
 * The reason stored in a CohesionConflictElement.
 */
public enum ConflictReason {
    NO_LONGER_AVAILABLE, // Doesn't exist anymore
    ALREADY_EXISTS, // New element already exists
    MODIFIED, // Modifications to element
    DOMAIN // Domain collision
}
