/*
 * Holds the settings for one grid filter, readable only through getters and built through the
 * nested builder. The builder collects the target column, the backend property to query, a caption
 * and two flags. Its create method hands itself to the package-private constructor, and subclass
 * builders reuse that constructor for their own types.
 */
package pl.dormezo.mpp.ui.component.grid.filter;

public class FilterConfiguration {
    private String columnId;
    private String filterProperty;
    private String caption;
    private boolean ignoreCase;
    private boolean enabled;

    /**
     * Package-private, so only code in this package, such as the builders, creates configurations.
     */
    FilterConfiguration(Builder builder) {
        this.columnId = builder.columnId;
        // A missing filter property falls back to the column id. For example, columnId "name" with
        // no filterProperty gives the filter property "name".
        this.filterProperty = builder.filterProperty == null ? builder.columnId : builder.filterProperty;
        this.caption = builder.caption;
        this.ignoreCase = builder.ignoreCase;
        this.enabled = builder.enabled;
    }

    public String getColumnId() {
        return columnId;
    }

    public String getFilterProperty() {
        return filterProperty;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class Builder {
        //w jaka kolumne bedzie wstazniuty filter
        private String columnId;

        //jakiej kolumny z backendu maja dotyczyc zapytania
        private String filterProperty;

        private String caption;

        /**
         * Both flags start as true, so a filter ignores case and is enabled unless the builder
         * switches it off.
         */
        private boolean ignoreCase = true;

        private boolean enabled = true;

        public Builder columnId(String columnId) {
            this.columnId = columnId;
            return this;
        }

        public Builder filterProperty(String filterProperty) {
            this.filterProperty = filterProperty;
            return this;
        }

        public Builder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder ignoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current fields. Subclass builders
         * override it to build their own type.
         */
        public FilterConfiguration create() {
            return new FilterConfiguration(this);
        }
    }
}
