/*
 * Configures a date filter by adding only a flag that tells whether it filters a range. The flag
 * is false unless the builder sets it.
 */
package pl.dormezo.mpp.ui.component.grid.filter;

public class DateFilterConfiguration extends FilterConfiguration {
    private boolean rangeFilter;

    private DateFilterConfiguration(Builder builder) {
        super(builder);
        this.rangeFilter = builder.rangeFilter;
    }

    public boolean isRangeFilter() {
        return rangeFilter;
    }

    /**
     * create returns the date type, so no cast is needed. The base setters still return the base
     * builder, so rangeFilter belongs before them in a chain.
     */
    public static class Builder extends FilterConfiguration.Builder {
        private boolean rangeFilter;

        public Builder rangeFilter(boolean rangeFilter) {
            this.rangeFilter = rangeFilter;
            return this;
        }

        @Override
        public DateFilterConfiguration create() {
            return new DateFilterConfiguration(this);
        }
    }
}
