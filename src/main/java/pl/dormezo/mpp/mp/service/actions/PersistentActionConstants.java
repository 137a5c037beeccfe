/*
 * Length limits used within the package for action names, cron expressions and time zone ids; the
 * class cannot be instantiated.
 */
package pl.dormezo.mpp.mp.service.actions;

class PersistentActionConstants {
    static final int MAX_ACTION_NAME_LENGTH = 50;
    static final int MAX_CRON_LENGTH = 50;
    static final int MAX_TIME_ZONE_LENGTH = 50;

    private PersistentActionConstants() {
        throw new UnsupportedOperationException();
    }
}
