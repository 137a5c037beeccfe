/*
 * Configures a combo box filter by adding the selectable values and a caption generator to the
 * common filter settings. The builder collects both next to the base builder fields, and create
 * returns the combo box configuration.
 */
package pl.dormezo.mpp.ui.component.grid.filter;

import com.vaadin.ui.ItemCaptionGenerator;

import java.util.Collection;

public class ComboBoxFilterConfiguration<T> extends FilterConfiguration {

    private Collection<T> values;
    private ItemCaptionGenerator<T> comboCaptionGenerator;

    private ComboBoxFilterConfiguration(Builder<T> builder) {
        super(builder);
        this.values = builder.values;
        this.comboCaptionGenerator = builder.comboCaptionGenerator;
    }

    public Collection<T> getValues() {
        return values;
    }

    public ItemCaptionGenerator<T> getComboCaptionGenerator() {
        return comboCaptionGenerator;
    }

    /**
     * The base setters return FilterConfiguration.Builder, so values and captionGenerator must
     * come before them in a call chain.
     */
    public static class Builder<T> extends FilterConfiguration.Builder {
        private Collection<T> values;
        private ItemCaptionGenerator<T> comboCaptionGenerator;

        public Builder<T> values(Collection<T> values) {
            this.values = values;
            return this;
        }

        public Builder<T> captionGenerator(ItemCaptionGenerator<T> captionGenerator) {
            this.comboCaptionGenerator = captionGenerator;
            return this;
        }

        /**
         * Declared to return the base type, so callers need a cast to reach getValues or
         * getComboCaptionGenerator.
         */
        @Override
        public FilterConfiguration create() {
            return new ComboBoxFilterConfiguration<>(this);
        }
    }
}
