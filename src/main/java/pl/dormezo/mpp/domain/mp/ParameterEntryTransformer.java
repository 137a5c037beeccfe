package pl.dormezo.mpp.domain.mp;

/**
 * Rewrites the level values of one parameter entry row.
 */
@FunctionalInterface
public interface ParameterEntryTransformer {

    String[] transform(String[] levelValues);
}
