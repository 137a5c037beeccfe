/*
 * Shows a label with a delete button for a set of included codes and tells one listener when the
 * set is replaced. The layout is visible only while the set is non-empty. The delete button
 * replaces the set with an empty one, which hides the layout and fires the listener. The listener
 * field is transient, so it is not serialized with the component.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;

public class MultiCodeFilterComponent extends CustomComponent {

    private static final long serialVersionUID = -982764927732211315L;
    /**
     * Mutated in place and never reassigned, so callers of getIncludingElements hold this same
     * live set.
     */
    private Set<String> includingElements = new HashSet<>();

    private transient FilterChangedListener filterListener;

    private HorizontalLayout filterLayout;
    private String label;

    public MultiCodeFilterComponent(Set<String> codes, String label) {
        // Codes given here are stored without firing an event; the layout shows when they are
        // non-empty.
        this(label);
        includingElements.addAll(codes);
        filterLayout.setVisible(!includingElements.isEmpty());
    }

    public MultiCodeFilterComponent(String label) {
        this.label = label;
        init();
    }

    /**
     * Must run before any codes are added, since it creates filterLayout; the layout starts
     * hidden.
     */
    private void init() {
        setStyleName("parameterFilter");
        filterLayout = Layouts.horizontalLayoutWithoutSpacing();
        filterLayout.setStyleName("includingLevel");

        Label elementlLabel = new Label(label);
        elementlLabel.setStyleName("includingLevelName");

        //delete button for this filter
        Button removeButton = CommonButtons.createDeleteButton(clickEvent ->
                updateFilter(Collections.emptySet()));
        filterLayout.addComponents(elementlLabel, removeButton);
        filterLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);
        filterLayout.setVisible(false);
        setCompositionRoot(filterLayout);

    }

    /**
     * The argument is copied before clearing, so passing the set returned by getIncludingElements
     * works; without the copy, clear would empty the source before addAll. The listener fires even
     * when the contents are unchanged.
     */
    public void updateFilter(Set<String> includingElements) {
        Set<String> copy = new HashSet<>(includingElements);
        this.includingElements.clear();
        this.includingElements.addAll(copy);
        filterLayout.setVisible(!includingElements.isEmpty());
        fireFilterEvent();
    }

    private void fireFilterEvent() {
        if (filterListener != null) {
            // The listener receives the live set, not a copy.
            filterListener.filterChanged(includingElements);
        }
    }

    public void setFilterListener(FilterChangedListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Changing the returned set directly skips both the visibility update and the listener.
     */
    public Set<String> getIncludingElements() {
        return includingElements;
    }

    public interface FilterChangedListener {
        void filterChanged(Set<String> includingElements);
    }

}
