/*
 * Severity levels a TestMessage can carry, from INFO through ERROR.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

public enum TestMessageType {

    INFO,

    DEBUG,

    WARN,

    ERROR

}
