package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import lombok.Value;
import pl.dormezo.hyperon.ui.component.factory.Layouts;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatus;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;
import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchCategory;
import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement;
import pl.dormezo.mpp.ui.Messages;

/**
 * CheckBoxPanel which contains Categories and corresponding GlobalSearchElements which can be checked
 */
public class GlobalSearchCategoryCheckBoxPanel extends CustomComponent {

    /**
     * Filled in the constructor with one entry for every GlobalSearchCategory value. Every lookup
     * below calls get(category) without a null check, so it relies on that.
     */
    private Map<GlobalSearchCategory, RowComponentsHolder> categoryToComponentsMapping = new EnumMap<>(GlobalSearchCategory.class);

    /**
     * Categories in checkedCategories start checked, but their element checkboxes start unchecked.
     * The initial value is set before the category listener is attached, so it does not cascade.
     * checkedCategories must not be null.
     */
    public GlobalSearchCategoryCheckBoxPanel(Set<GlobalSearchCategory> checkedCategories) {
        setHeightUndefined();
        HorizontalLayout rootLayout = createRootLayout();

        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            // each section contains single category
            createCategorySection(rootLayout, category, checkedCategories.contains(category));
        }

        setCompositionRoot(rootLayout);
    }

    private HorizontalLayout createRootLayout() {
        HorizontalLayout mainLayout = Layouts.horizontalLayoutWithoutSpacing();
        mainLayout.setWidth(100, Unit.PERCENTAGE);
        return mainLayout;
    }

    private void createCategorySection(HorizontalLayout mainLayout, GlobalSearchCategory category, boolean value) {
        VerticalLayout categorySectionLayout = createCategorySectionLayout();

        HorizontalLayout rowLayout = createRowLayout();

        JobStatusIcon jobStatusIcon = createJobStatusIcon();
        rowLayout.addComponent(jobStatusIcon);
        rowLayout.setComponentAlignment(jobStatusIcon, Alignment.MIDDLE_LEFT);

        CheckBox categoryCheckBox = createCategoryCheckBox(category, value);
        rowLayout.addComponent(categoryCheckBox);
        rowLayout.setExpandRatio(categoryCheckBox, 1f);
        rowLayout.setComponentAlignment(categoryCheckBox, Alignment.MIDDLE_LEFT);

        categorySectionLayout.addComponent(rowLayout);

        // each element check box
        GlobalSearchElementCheckBoxGroup group = new GlobalSearchElementCheckBoxGroup(categoryCheckBox, category);
        categorySectionLayout.addComponent(group);

        // Attached after createCategoryCheckBox has set the starting value. That first value
        // therefore neither checks the elements nor changes the icon visibility.
        categoryCheckBox.addValueChangeListener(event -> changeGroupValue(jobStatusIcon, categoryCheckBox, group));

        categoryToComponentsMapping.put(category, new RowComponentsHolder(categoryCheckBox, group, jobStatusIcon));
        mainLayout.addComponent(categorySectionLayout);
    }

    /**
     * Runs on every category value change. Normally checking a category checks all its elements,
     * and unchecking it unchecks them and resets their extra inputs. A non-null data flag means an
     * element checked this category. In that case the other elements keep their values and the
     * flag is consumed, so the next change cascades again.
     */
    private void changeGroupValue(JobStatusIcon jobStatusIcon, CheckBox categoryCheckBox, GlobalSearchElementCheckBoxGroup group) {
        // data is set when the category was checked by one of its elements -> then the elements are left as they are
        // and the flag is cleared
        if (categoryCheckBox.getData() == null) {
            group.setAllElementsValue(categoryCheckBox.getValue());
        } else {
            categoryCheckBox.setData(null);
        }
        // The job icon is visible only while the category is checked.
        jobStatusIcon.setVisible(categoryCheckBox.getValue());
    }

    private VerticalLayout createCategorySectionLayout() {
        VerticalLayout categoryPanelLayout = Layouts.verticalLayoutWithoutSpacing();
        categoryPanelLayout.setWidth(100, Unit.PERCENTAGE);
        return categoryPanelLayout;
    }

    private HorizontalLayout createRowLayout() {
        HorizontalLayout rowLayout = new HorizontalLayout();
        rowLayout.setWidth(100, Unit.PERCENTAGE);
        rowLayout.setHeight(30, Unit.PIXELS);
        return rowLayout;
    }

    private JobStatusIcon createJobStatusIcon() {
        JobStatusIcon jobStatusIcon = new JobStatusIcon(JobStatus.BLANK);
        jobStatusIcon.setStyleName("global-search-job-icon");
        return jobStatusIcon;
    }

    private CheckBox createCategoryCheckBox(GlobalSearchCategory category, boolean value) {
        // The label key is built from the lower-cased constant name, e.g. ABC_DEF gives
        // "global.search.category.abc_def". A message must exist for each category.
        CheckBox categoryCheckBox = new CheckBox((Messages.message("global.search.category." + category.toString().toLowerCase())));
        categoryCheckBox.setWidth(100, Unit.PERCENTAGE);
        categoryCheckBox.setValue(value);
        return categoryCheckBox;
    }

    /**
     * @return mapping of category to checked elements
     */
    public Map<GlobalSearchCategory, Collection<GlobalSearchElement>> getCheckedCategoriesWithCheckedElements() {
        // Holds only checked categories. A checked category may map to an empty collection if all
        // its elements were unchecked programmatically without a listener cascade.
        Map<GlobalSearchCategory, Collection<GlobalSearchElement>> map = new EnumMap<>(GlobalSearchCategory.class);
        for (GlobalSearchCategory category : getCheckedCategories()) {
            map.put(category, getCheckedElements(category));
        }
        return map;
    }

    /**
     * @return set of checked categories for given Panel
     */
    public Set<GlobalSearchCategory> getCheckedCategories() {
        Set<GlobalSearchCategory> checkedCategories = EnumSet.noneOf(GlobalSearchCategory.class);
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            // A category's checkbox value decides membership, regardless of its elements.
            CheckBox categoryCheckBox = categoryToComponentsMapping.get(category).categoryCheckBox;
            if (categoryCheckBox.getValue()) {
                checkedCategories.add(category);
            }
        }
        return checkedCategories;
    }

    private Collection<GlobalSearchElement> getCheckedElements(GlobalSearchCategory category) {
        return categoryToComponentsMapping.get(category).elementCheckBoxGroup.getCheckedElements();
    }

    /**
     * marks all categories as unchecked
     */
    public void resetAllCategories() {
        // Unchecking a category also unchecks all its elements and resets their extra inputs,
        // through the category listener.
        setCategoriesValue(Arrays.asList(GlobalSearchCategory.values()), false);
    }

    /**
     * mark all given categories as checked
     *
     * @param categories collection to check
     */
    public void markCategoriesAsChecked(Collection<GlobalSearchCategory> categories) {
        // Checking a category here also checks every one of its elements, because the data flag is
        // not set on this path. Call this before markElementsAsChecked only if all elements are
        // wanted.
        setCategoriesValue(categories, true);
    }

    /**
     * mark specified category as unchecked
     *
     * @param category to uncheck
     */
    public void markCategoryAsUnchecked(GlobalSearchCategory category) {
        // Cascades through the listener: every element of the category is unchecked and its extra
        // inputs are reset.
        setCategoryValue(category, false);
    }

    private void setCategoriesValue(Collection<GlobalSearchCategory> categories, boolean value) {
        for (GlobalSearchCategory category : categories) {
            setCategoryValue(category, value);
        }
    }

    private void setCategoryValue(GlobalSearchCategory category, boolean value) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        holder.categoryCheckBox.setValue(value);
    }

    /**
     * mark all given elements as checked
     *
     * @param category which element belongs to
     * @param elements to check
     */
    public void markElementsAsChecked(GlobalSearchCategory category, Collection<GlobalSearchElement> elements) {
        // Throws IllegalArgumentException for an element not belonging to the category. If the
        // category is unchecked, the first element checks it without checking its siblings.
        for (GlobalSearchElement element : elements) {
            setElementValue(category, element, true);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void setElementValue(GlobalSearchCategory category, GlobalSearchElement element, boolean value) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        holder.elementCheckBoxGroup.setElementValue(element, value);
    }

    /**
     * get mapping of specified config with values
     *
     * @param category which additional config belongs to
     * @param element  to specify additional config for
     * @return mapping of additional config
     */
    public Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues(GlobalSearchCategory category, GlobalSearchElement element) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        return holder.elementCheckBoxGroup.getAdditionalConfigValues(element);
    }

    /**
     * get mapping of element and additional config for all checked elements mapped by category
     *
     * @return mapping of additional config mapped with element
     */
    public Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> getCheckedElementsAdditionalConfig() {
        // Only checked elements of checked categories are included. Elements with no extra-config
        // component return an empty map and are left out, so the result may be empty.
        Map<GlobalSearchElement, Map<CategoryConfiguration.AdditionalConfigKey, Object>> elementToAdditionalConfigMapping = new EnumMap<>(GlobalSearchElement.class);
        for (Map.Entry<GlobalSearchCategory, Collection<GlobalSearchElement>> entry : getCheckedCategoriesWithCheckedElements().entrySet()) {
            for (GlobalSearchElement checkedElement : entry.getValue()) {
                Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigMapping = getAdditionalConfigValues(entry.getKey(), checkedElement);
                if (!additionalConfigMapping.isEmpty()) {
                    elementToAdditionalConfigMapping.put(checkedElement, additionalConfigMapping);
                }
            }
        }
        return elementToAdditionalConfigMapping;
    }

    /**
     * set specified additional config of element
     *
     * @param category                of element
     * @param element                 to link
     * @param additionalConfigValues  key-value mapping of additional config values
     */
    public void setElementAdditionalConfigValues(GlobalSearchCategory category, GlobalSearchElement element, Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValues) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        holder.elementCheckBoxGroup.setAdditionalConfigValues(element, additionalConfigValues);
    }

    /**
     * Same as setJobStatus with a description.
     */
    public void endJob(GlobalSearchCategory category, JobStatus jobStatus, String description) {
        setJobStatus(category, jobStatus, description);
    }

    /**
     * get job status
     *
     * @return mapping of category with job status
     */
    public Map<GlobalSearchCategory, JobStatusDto> getJobStatuses() {
        // Contains every category, checked or not.
        Map<GlobalSearchCategory, JobStatusDto> categoryToJobStatuesMapping = new EnumMap<>(GlobalSearchCategory.class);

        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            categoryToJobStatuesMapping.put(category, getJobStatus(category));
        }
        return categoryToJobStatuesMapping;
    }

    private JobStatusDto getJobStatus(GlobalSearchCategory category) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        return holder.jobStatus.getCurrentJobStatusDto();
    }

    /**
     * reset job statuses icons to BLANK
     */
    public void resetJobStatusIcons() {
        for (GlobalSearchCategory category : GlobalSearchCategory.values()) {
            setJobStatus(category, JobStatus.BLANK);
        }
    }

    /**
     * set jobStatus description for given category
     *
     * @param category    which will job status be assigned to
     * @param jobStatus   job status type
     * @param description additional job status description
     */
    @SuppressWarnings("SameParameterValue")
    public void setJobStatus(GlobalSearchCategory category, JobStatus jobStatus, String description) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        holder.jobStatus.setJobStatus(jobStatus, description);
    }

    /**
     * set given jobStatus for given category
     *
     * @param category  which will job status be assigned to
     * @param jobStatus job status type
     */
    public void setJobStatus(GlobalSearchCategory category, JobStatus jobStatus) {
        RowComponentsHolder holder = categoryToComponentsMapping.get(category);
        holder.jobStatus.setJobStatus(jobStatus);
    }

    /**
     * validate additional config of element
     *
     * @param category which additional config belongs to
     * @param element  element which config will be validated
     * @return true if user input is valid, false otherwise
     */
    public boolean validateCellValueTextField(GlobalSearchCategory category, GlobalSearchElement element) {
        // Also returns false when the element has no extra-config component, not only for invalid
        // input.
        return categoryToComponentsMapping.get(category).elementCheckBoxGroup.validateCellValueTextField(element);
    }

    /**
     * refresh input values
     *
     * @param category which additional config belongs to
     * @param element  additional config element which data will be refreshed
     */
    public void refreshCellValueTextField(GlobalSearchCategory category, GlobalSearchElement element) {
        categoryToComponentsMapping.get(category).elementCheckBoxGroup.refreshCellValueTextField(element);
    }

    /**
     * all main components of category row (category check box, element check box group and job status)
     */
    @Value
    private static class RowComponentsHolder implements Serializable {
        private final CheckBox categoryCheckBox;
        private final GlobalSearchElementCheckBoxGroup elementCheckBoxGroup;
        private final JobStatusIcon jobStatus;
    }

}
