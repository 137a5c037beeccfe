/*
 * Selects how expected values are checked; only ABSOLUTE and PERCENT count as an active tolerance.
 */
package pl.dormezo.mpp.mp.service.test;

public enum VerificationType {
    NONE,
    NO_TOLERANCE,
    ABSOLUTE,
    PERCENT;

    public static boolean isToleranceActive(VerificationType selected) {
        return selected == ABSOLUTE || selected == PERCENT;
    }

    public boolean isActive() {
        return isToleranceActive(this);
    }
}
