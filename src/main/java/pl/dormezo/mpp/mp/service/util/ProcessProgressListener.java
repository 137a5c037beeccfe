package pl.dormezo.mpp.mp.service.util;

/**
 * Progress of a long process: head positions (the main items) and, within each, subheadings.
 */
public interface ProcessProgressListener {

    void setHeadTotal(int total);

    void processHeadPosition(int current, String message);

    default void setSubheadingTotal(int total) {
    }

    default void processSubheading(int current, String message) {
    }

    void processIsFinished(String message);
}
