/*
 * Builds a filter bar from published-from and published-to date pickers, a modified-by text field,
 * a reset button and, on demand, a working-set button with a close button. Edits become
 * FilterComponentGroup.FilterChangeEvent calls on the listener passed in. Date and modified-by
 * edits first publish a removal for their property, then an EqualPropertyFilter when the new value
 * is present. Subclasses supply the property names, working-set codes, captions and the
 * nothingToShow test. updateWorkingSetButton creates the working-set buttons lazily, and they are
 * dropped again when the set is cleared.
 */
package pl.dormezo.mpp.ui.filter.component;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.DateField;
import com.vaadin.ui.TextField;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;
import pl.dormezo.hyperon.ui.component.factory.Buttons;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSetFilterable;

public abstract class AbstractParFunListingFilterComponent extends CustomComponent {

    private CssLayout rootLayout;
    private DateFilterComponent publishedFromFilter;
    private DateFilterComponent publishedToFilter;
    private StringFilterComponent modifiedFilter;
    private Button clearFilter;
    private Button workingSetButton;
    private Button clearWorkingSetButton;

    /**
     * Protected so subclasses can reach it; transient, so it is null after Java deserialization.
     */
    protected transient WorkingSet workingSet;

    /**
     * Receives each FilterChangeEvent this component emits; it must be non-null, because
     * updateFilter and removeFilter call it without a check.
     */
    private transient FilterComponentGroup.FilterGroupListener listener;

    protected AbstractParFunListingFilterComponent(FilterComponentGroup.FilterGroupListener listener, WorkingSet workingSet) {
        this.listener = listener;
        this.rootLayout = new CssLayout();
        this.workingSet = workingSet;
        // initElements calls the abstract property getters from this constructor, before any
        // subclass constructor body runs, so subclass implementations must not depend on subclass
        // fields; rootLayout has to exist first because the elements are added to it.
        initElements();
        setCompositionRoot(rootLayout);
    }

    /**
     * Setting the fields goes through their change listeners, which publish removals for the date
     * and modified-by properties when a value actually changes; the working-set codes filter is
     * left untouched.
     */
    public void clearFilters() {
        publishedFromFilter.updateFilterValue(null);
        publishedToFilter.updateFilterValue(null);
        modifiedFilter.updateFilterValue("");
    }

    /**
     * Loads a ManyParamFunFilter by clearing the fields and refilling them. The date properties
     * are also published explicitly, so the group is updated even when a picker already held the
     * same date and fired no change event.
     */
    public void updateFilter(ManyParamFunFilter manyParameters) {
        clearFilters();
        updateModifiedFilter(manyParameters.getIncludedOperators());
        publishedFromFilter.updateFilterValue(manyParameters.getDateFrom());
        updateDateFilter(manyParameters.getDateFrom(), getPublishedFromProperty());
        publishedToFilter.updateFilterValue(manyParameters.getDateTo());
        updateDateFilter(manyParameters.getDateTo(), getPublishedToProperty());
    }

    private void updateModifiedFilter(Set<String> includedOperators) {
        // Operators are joined with commas, e.g. a set of a and b gives a,b in the set's iteration
        // order; the joined text becomes one equality filter value.
        modifiedFilter.updateFilterValue(StringUtils.join(includedOperators, ','));
        updateModifiedFilter(getModifiedProperty(), modifiedFilter.getFilterValue());
    }

    private void initElements() {
        this.publishedFromFilter = createDateFilter(getPublishedFromProperty());
        this.publishedToFilter = createDateFilter(getPublishedToProperty());
        this.modifiedFilter = createModifiedFilter(getModifiedProperty());
        createButton();
        rootLayout.addComponent(Layouts.createInlineElement(message("filter.publish.from"), publishedFromFilter.getComponent()));
        rootLayout.addComponent(Layouts.createInlineElement(message("filter.publish.to"), publishedToFilter.getComponent()));
        rootLayout.addComponent(Layouts.createInlineElement(message("filter.modified-by"), modifiedFilter.getComponent()));
        rootLayout.addComponent(clearFilter);
    }

    private void createButton() {
        this.clearFilter = Buttons.resetButton(message("filter.reset.button"));
        this.clearFilter.addStyleName("bottom");
        this.clearFilter.setDescription(message("filter.reset.button"));
        // Reset clears only the three fields; the working-set buttons and the codes filter stay as
        // they are.
        this.clearFilter.addClickListener(event -> clearFilters());
    }

    private StringFilterComponent createModifiedFilter(String property) {
        TextField textField = new TextField();
        StringFilterComponent filterComponent = StringFilterComponent.notSupplyingFilters(textField);
        // Each value change republishes the filter for the property, and blank text such as spaces
        // only removes it.
        textField.addValueChangeListener(event -> {
            updateModifiedFilter(property, filterComponent.getFilterValue());
        });
        return filterComponent;
    }

    private void updateModifiedFilter(String property, String value) {
        // Publishing the removal first means a blank value leaves the property with no filter at
        // all.
        removePreviousFilter(property);
        if (StringUtils.isNotBlank(value)) {
            EqualPropertyFilter<String> filter = new EqualPropertyFilter<>(property, value);
            updateFilter(property, filter);
        }
    }

    private DateFilterComponent createDateFilter(String property) {
        DateField dateField = new DateField();
        DateFilterComponent dateFilter = DateFilterComponent.notSupplyingFilters(dateField);
        dateField.setStyleName("filter-date-picker");
        // Uses the base FilterListener because this component has no filter factory; a null date
        // ends with the property removed.
        dateFilter.setFilterListener(value -> updateDateFilter(value, property));
        return dateFilter;
    }

    private void updateDateFilter(LocalDate value, String property) {
        removePreviousFilter(property);
        if (value != null) {
            EqualPropertyFilter<LocalDate> filter = new EqualPropertyFilter<>(property, value);
            updateFilter(property, filter);
        } else {
            removeFilter(property);
        }
    }

    private void removePreviousFilter(String property) {
        removeFilter(property);
    }

    /**
     * Builds the two working-set buttons on first use and clears the set when nothingToShow is
     * true. It then refreshes the caption and tooltip from the subclass.
     */
    public void updateWorkingSetButton(WorkingSetFilterable workingSetFilterable) {
        createWorkingSetButton(workingSetFilterable);
        updateCaption();
    }

    private void updateCaption() {
        if (workingSetButton != null) {
            workingSetButton.setCaption(getWorkSetCaption());
            workingSetButton.setDescription(message("filter.workset.selection.tooltip", getWorkSetDescription()));
        }
    }

    private void createWorkingSetButton(WorkingSetFilterable workingSetFilterable) {
        // The pair is created together and dropped together, so it is created only when both
        // fields are null.
        if (workingSetButton == null && clearWorkingSetButton == null) {
            createWorkingSetButton();
            createClearWorkingSetButton(workingSetFilterable);
        }
        // Clearing removes both buttons again, so the following updateCaption finds no button and
        // does nothing.
        if (workingSetButton != null && nothingToShow()) {
            clearWorkingSet(workingSetFilterable);
        }
    }

    private void createWorkingSetButton() {
        workingSetButton = new Button(getWorkSetCaption());
        workingSetButton.addStyleName("work-set");
        workingSetButton.addStyleName("partial-selected-button");
        // The working-set codes are read at click time, not when the button is created.
        workingSetButton.addClickListener(event -> refreshCodeFilter(getWorkingSetCodes()));
        rootLayout.addComponent(workingSetButton);
    }

    private void createClearWorkingSetButton(WorkingSetFilterable workingSetFilterable) {
        clearWorkingSetButton = Buttons.noStyleButton(Icon.CLOSE);
        clearWorkingSetButton.addStyleName("partial-clear-button");
        clearWorkingSetButton.setDescription(message("filter.workset.clear.tooltip", getWorkSetDescription()));
        clearWorkingSetButton.addClickListener(event -> clearWorkingSet(workingSetFilterable));
        rootLayout.addComponent(clearWorkingSetButton);
    }

    /**
     * The selection and the subclass's set are emptied before the codes filter is republished, so
     * refreshCodeFilter sees the state after clearing. Removing the buttons then publishes a
     * removal for the codes property while the close button is still in the layout.
     */
    private void clearWorkingSet(WorkingSetFilterable workingSetFilterable) {
        workingSetFilterable.removeSelected();
        clearWorkingSet();
        removePreviousFilter(getCodesProperty());
        refreshCodeFilter(getWorkingSetCodes());
        removeWorkingBtn();
    }

    protected void removeWorkingBtn() {
        checkAndRemoveButton(workingSetButton);
        checkAndRemoveButton(clearWorkingSetButton);
    }

    private void checkAndRemoveButton(Button button) {
        // getComponentIndex returns -1 for a button not in the layout, so repeated calls after
        // removal do nothing.
        if (rootLayout.getComponentIndex(button) != -1) {
            rootLayout.removeComponent(button);
            // equals tells which field the argument came from; nulling that field lets
            // updateWorkingSetButton create the buttons again later.
            if (button.equals(workingSetButton)) {
                workingSetButton = null;
            }
            if (button.equals(clearWorkingSetButton)) {
                clearWorkingSetButton = null;
                removeFilter(getCodesProperty());
            }
        }
    }

    private void refreshCodeFilter(Set<String> includingElements) {
        String codesProperty = getCodesProperty();
        // The codes are copied into a new list, so later changes to the returned set do not reach
        // a published filter.
        updateFilter(codesProperty, new EqualPropertyFilter(codesProperty, new ArrayList<>(includingElements)));
    }

    private void removeFilter(String property) {
        // A removal is an event with an empty filter map and the property as the only removed
        // entry.
        listener.filterChanged(new FilterComponentGroup.FilterChangeEvent(Collections.emptyMap(), Collections.singleton(property)));
    }

    private void updateFilter(String property, PropertyFilterable<?> propertyFilter) {
        // An update carries a single-entry map from property to filter and no removals.
        FilterComponentGroup.FilterChangeEvent event = new FilterComponentGroup.FilterChangeEvent(Collections.singletonMap(property, propertyFilter), Collections.emptySet());
        listener.filterChanged(event);
    }

    protected abstract void clearWorkingSet();

    protected abstract Set<String> getWorkingSetCodes();

    protected abstract String getPublishedFromProperty();

    protected abstract String getPublishedToProperty();

    protected abstract String getModifiedProperty();

    protected abstract String getCodesProperty();

    protected abstract String getWorkSetDescription();

    protected abstract String getWorkSetCaption();

    /**
     * Returning true makes createWorkingSetButton clear the working set and drop its buttons.
     */
    protected abstract boolean nothingToShow();

}
