/*
 * Keeps two ordered sets of values, included and excluded, and shows one tag per value. The combo
 * box, the tag buttons and updateFilter all change the sets and then call refresh, which rebuilds
 * every tag and notifies the listener with both sets. Items are stored as String.valueOf, so items
 * with equal text share one tag.
 */
package pl.dormezo.mpp.ui.filter.component;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;

/**
 * Combo box filter that collects included and excluded values. A value chosen in the combo box is
 * included; clicking its tag switches it between included and excluded, the cross removes it.
 */
public class SuperpackParametrizationComboFilterComponent<T> extends CustomComponent {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashSet keeps tags in the order values were added; the combo box and tag handlers move
     * a value between the sets rather than copying it.
     */
    private final Set<String> includingElements = new LinkedHashSet<>();
    private final Set<String> excludingElements = new LinkedHashSet<>();
    private final CssLayout tagsLayout = new CssLayout();
    private transient FilterChangedListener filterListener;

    public SuperpackParametrizationComboFilterComponent(Collection<T> elements) {
        ComboBox<T> comboBox = new ComboBox<>();
        comboBox.setItems(elements);
        comboBox.setWidth(100, Unit.PERCENTAGE);
        comboBox.addValueChangeListener(event -> {
            // The clear call below fires this listener again with null, and this check makes that
            // second event do nothing.
            if (event.getValue() != null) {
                String value = String.valueOf(event.getValue());
                // An excluded value picked again becomes included instead of appearing in both
                // sets.
                excludingElements.remove(value);
                includingElements.add(value);
                comboBox.clear();
                refresh();
            }
        });
        tagsLayout.setStyleName("parameterFilter");
        HorizontalLayout root = Layouts.horizontalLayoutWithoutMargin();
        root.setWidth(100, Unit.PERCENTAGE);
        root.addComponents(comboBox, tagsLayout);
        setCompositionRoot(root);
    }

    public void updateFilter(Set<String> including, Set<String> excluding) {
        includingElements.clear();
        excludingElements.clear();
        // A null set counts as empty, so updateFilter(null, null) drops all tags and still
        // notifies the listener.
        if (including != null) {
            includingElements.addAll(including);
        }
        if (excluding != null) {
            excludingElements.addAll(excluding);
        }
        refresh();
    }

    private void refresh() {
        // Tags are rebuilt rather than edited because each tag's handlers capture its value and
        // included flag when the tag is created.
        tagsLayout.removeAllComponents();
        includingElements.forEach(element -> addTag(element, true));
        excludingElements.forEach(element -> addTag(element, false));
        if (filterListener != null) {
            filterListener.filterChanged(includingElements, excludingElements);
        }
    }

    private void addTag(String element, boolean included) {
        HorizontalLayout tag = Layouts.horizontalLayoutWithoutSpacing();
        tag.setStyleName(included ? "includingLevel" : "excludingLevel");
        Button toggle = Buttons.linkButton((included ? "+" : "-") + element);
        // For example, clicking tag "+A" removes A from the included set and adds it to the end of
        // the excluded set, and the rebuild shows it as "-A".
        toggle.addClickListener(event -> {
            (included ? includingElements : excludingElements).remove(element);
            (included ? excludingElements : includingElements).add(element);
            refresh();
        });
        Button remove = CommonButtons.createDeleteButton(event -> {
            includingElements.remove(element);
            excludingElements.remove(element);
            refresh();
        });
        tag.addComponents(toggle, remove);
        tagsLayout.addComponent(tag);
    }

    public void setFilterListener(FilterChangedListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Returns the live set, which the listener also receives; changes made through it skip
     * refresh.
     */
    public Set<String> getIncludingElements() {
        return includingElements;
    }

    public Set<String> getExcludingElements() {
        return excludingElements;
    }

    public interface FilterChangedListener {
        void filterChanged(Set<String> includingElements, Set<String> excludingElements);
    }
}
