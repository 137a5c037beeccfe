/*
 * Spring bean that builds progress notifiers which log each step at debug level without a known
 * total.
 */
package pl.dormezo.mpp.service;

import org.springframework.stereotype.Component;

@Component
public class ProgressNotifierFactory {

    public IntegerProgressListener.ProgressNotifier createUnknownOverallCountSimpleLoggerNotifier() {
        return new IntegerProgressListener.ProgressNotifier(new BasicLoggerIntegerProgressListener(), IntegerProgressConstants.UNKNOWN_OVERALL_NUMBER);
    }
}
