/*
 * Base of the value sets a simulation iterates, each reporting its kind; ListBasedSamples wraps a
 * given list and iterates it directly, so later changes to that list show in later iterations.
 */
package pl.dormezo.hyperon.mp.simulation.samples;

import java.util.Iterator;
import java.util.List;

/**
 * Values a simulation is calculated for, one run per sample.
 */
public abstract class Samples<T> implements Iterable<T> {

    public abstract SamplesType getSamplesType();

    public static class ListBasedSamples<T> extends Samples<T> {

        private final List<T> values;

        public ListBasedSamples(List<T> values) {
            this.values = values;
        }

        @Override
        public SamplesType getSamplesType() {
            return SamplesType.LIST_BASED;
        }

        @Override
        public Iterator<T> iterator() {
            return values.iterator();
        }
    }
}
