package pl.dormezo.mpp.mp.service.parameterization;

import java.util.stream.Stream;

/**
 * Reads the cached parameterization elements (parameters or functions) of one kind.
 */
public interface ParameterizationService<T> {

    /** Heads of all versions; with includeSession the current user's session elements come first. */
    Stream<T> getAllHeads(boolean includeSession);

    Stream<T> getAll(boolean includeHeads, boolean includeSession);
}
