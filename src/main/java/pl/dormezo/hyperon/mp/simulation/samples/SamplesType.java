package pl.dormezo.hyperon.mp.simulation.samples;

public enum SamplesType {
    /** Samples listed one by one. */
    LIST_BASED,
    /** Samples from a lower to an upper bound with a step. */
    RANGE_BASED
}
