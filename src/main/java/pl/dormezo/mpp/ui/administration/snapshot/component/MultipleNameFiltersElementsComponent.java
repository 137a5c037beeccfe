/*
 * Lets the user collect code prefixes for one element. Typing a value and pressing the plus button
 * adds it to an insertion-ordered set and shows a row with a delete button. Deleting the row
 * removes both the row and the set entry. The whole layout is enabled or disabled with the parent
 * checkbox. getConfigurationItems wraps the current set in a single StartWithCodeFilter.
 */
package pl.dormezo.mpp.ui.administration.snapshot.component;

import com.google.common.collect.ImmutableList;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

import pl.dormezo.configuration.ConfigurationItem;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.CommonButtons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.ui.Messages;

class MultipleNameFiltersElementsComponent extends AbstractConfigCustomComponent {

    /**
     * Vaadin's MarginInfo(vertical, horizontal): margins on the left and right only, none on top
     * or bottom.
     */
    private static final MarginInfo MARGIN_HORIZONTAL = new MarginInfo(false, true);
    private final Layout rootLayout;

    private TextField codeFilter;
    private VerticalLayout includingElementsLayout;
    private Label includingLabel;
    /**
     * The set is the source of the filter, and the visible rows mirror it. LinkedHashSet keeps
     * insertion order and rejects duplicates.
     */
    private Set<String> codesFilters = new LinkedHashSet<>();

    MultipleNameFiltersElementsComponent(CheckBox parentCheckbox) {
        this.rootLayout = new VerticalLayout();
        ((VerticalLayout) this.rootLayout).setMargin(MARGIN_HORIZONTAL);

        this.codeFilter = new TextField();
        Label leadingSpace = new Label(Messages.message("snapshot.element.export.byName.label"));

        HorizontalLayout filtersGroup = new HorizontalLayout();
        filtersGroup.setMargin(false);
        filtersGroup.addComponents(leadingSpace, codeFilter);
        Button plusButton = createPlusButton();

        HorizontalLayout grouped = new HorizontalLayout(filtersGroup, plusButton);
        grouped.setComponentAlignment(plusButton, Alignment.BOTTOM_CENTER);
        grouped.setSpacing(false);
        rootLayout.addComponent(grouped);

        // The heading stays hidden until the first prefix is added and is hidden again when the
        // last one is removed.
        includingLabel = buildIncludingLabel();
        includingElementsLayout = new VerticalLayout();
        includingElementsLayout.setSpacing(false);
        includingElementsLayout.setMargin(false);

        this.rootLayout.addComponents(includingLabel, includingElementsLayout);

        // Disabling the root layout also disables the text field, the plus button and every row's
        // delete button.
        parentCheckbox.addValueChangeListener(event ->
                rootLayout.setEnabled(event.getValue())
        );

        setCompositionRoot(rootLayout);
    }

    private Label buildIncludingLabel() {
        Label inclLabel = new Label(Messages.message("snapshot.element.export.startsWith.label"));
        inclLabel.setVisible(false);
        return inclLabel;
    }

    private Button createPlusButton() {
        Button plusElement = Buttons.basicButton(Icon.PLUS);
        plusElement.addStyleName("partial-clear-button");
        plusElement.addClickListener(clickEvent -> {
            addFilter();
        });
        return plusElement;
    }

    private void addFilter() {
        // isEmpty is true for null and for an empty string, so those are ignored. Input is not
        // trimmed: a value of two spaces is added as it stands.
        if (!StringUtils.isEmpty(codeFilter.getValue())) {
            String elementName = codeFilter.getValue();
            // A duplicate leaves the text in the field instead of clearing it. Adding AB twice
            // gives one row, and the field still shows AB.
            if (!addIncludingElement(elementName)) {
                return;
            }
            codeFilter.setValue("");
        }
    }

    private boolean addIncludingElement(String elementName) {
        if (codesFilters.contains(elementName)) {
            return false;
        }
        codesFilters.add(elementName);

        AbstractOrderedLayout elementLayout = Layouts.horizontalLayoutWithoutSpacing();
        elementLayout.setMargin(MARGIN_HORIZONTAL);
        elementLayout.setStyleName("includingLevel");

        Label elementlLabel = new Label(elementName);
        elementlLabel.setStyleName("includingLevelName");

        Button removeButton = createRemoveIncludingElementButton(elementLayout, elementName);

        elementLayout.addComponents(elementlLabel, removeButton);
        elementLayout.setComponentAlignment(elementlLabel, Alignment.MIDDLE_LEFT);
        includingElementsLayout.addComponent(elementLayout);

        includingLabel.setVisible(true);
        return true;
    }

    /**
     * Each button captures its own row and name, so a click removes exactly that row and that set
     * entry.
     */
    private Button createRemoveIncludingElementButton(Component removingElement, String
            elemName) {
        return CommonButtons.createDeleteButton(clickEvent -> {
            includingElementsLayout.removeComponent(removingElement);
            codesFilters.remove(elemName);

            if (codesFilters.isEmpty()) {
                includingLabel.setVisible(false);
            }
        });
    }

    @Override
    public List<ConfigurationItem<SnapshotElement>> getConfigurationItems() {
        return ImmutableList.of(getConfigurationItem());
    }

    private ConfigurationItem<SnapshotElement> getConfigurationItem() {
        // Always yields exactly one item, even when no prefix was added. The filter is built from
        // the set as it stands at call time.
        return (ConfigurationItem) new StartWithCodeFilter(codesFilters);
    }
}
