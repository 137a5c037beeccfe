/*
 * Declares three validation message levels, ordered INFO, WARN, ERROR by ordinal.
 */
package pl.dormezo.mpp.mp.service.function;

public enum ValidationMessageType {
    INFO, WARN, ERROR
}
