package pl.dormezo.mpp.mp.search.global.util;

/**
 * Which parameter entries a global search looks in: historic versions, the current view, or all.
 */
public enum ParameterMatrixSearchMode {
    HISTORIC, CURRENT_VIEW, FULL
}
