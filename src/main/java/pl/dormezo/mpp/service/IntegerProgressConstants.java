/*
 * Holds the -1 marker meaning a progress total is unknown.
 */
package pl.dormezo.mpp.service;

class IntegerProgressConstants {

    static final int UNKNOWN_OVERALL_NUMBER = -1;

    private IntegerProgressConstants() {
        throw new UnsupportedOperationException("util class");
    }
}
