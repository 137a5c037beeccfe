package pl.dormezo.mpp.service;

import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Reports integer progress (e.g. copied rows) as the subheading progress of a process; the message (may be null)
 * goes with each step.
 */
public class IntegerProgressListenerFromSub implements IntegerProgressListener {

    private final ProcessProgressListener listener;
    private final String message;

    public IntegerProgressListenerFromSub(ProcessProgressListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void nextStep(int current, int overall) {
        if (overall != IntegerProgressConstants.UNKNOWN_OVERALL_NUMBER) {
            listener.setSubheadingTotal(overall);
        }
        listener.processSubheading(current, message);
    }
}
