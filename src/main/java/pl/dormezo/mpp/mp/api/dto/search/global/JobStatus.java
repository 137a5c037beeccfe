package pl.dormezo.mpp.mp.api.dto.search.global;

/**
 * State of a global search job as shown to the user.
 */
public enum JobStatus {
    BLANK, LOADING, CORRECT, WARNING, ERROR
}
