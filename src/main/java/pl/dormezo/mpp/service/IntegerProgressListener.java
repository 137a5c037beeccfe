package pl.dormezo.mpp.service;

public interface IntegerProgressListener {
    public void nextStep(int current, int overall);

    /**
     * Adds step sizes into a running count and reports the sum with the fixed total.
     */
    public static class ProgressNotifier {
        int counter = 0;
        private final IntegerProgressListener listener;
        private final int totalRows;

        public ProgressNotifier(IntegerProgressListener listener, int totalRows) {
            this.listener = listener;
            this.totalRows = totalRows;
        }

        /**
         * Takes a delta, not a position: calls with 3 and then 4 report 3 and then 7. With a null
         * listener only the counter changes.
         */
        public void notifyProgress(int currentStep) {
            counter = counter + currentStep;
            if (listener != null) {
                listener.nextStep(counter, totalRows);
            }
        }

        /**
         * Reports totalRows as the current value, whatever was accumulated before, when the total
         * is known; otherwise reports the accumulated count.
         */
        public void notifyFinish() {
            if (totalRows >= 0) {
                counter = totalRows;
            }
            notifyProgress(0);
        }
    }
}
