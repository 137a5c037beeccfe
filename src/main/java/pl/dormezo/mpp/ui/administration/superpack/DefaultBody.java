/*
 * Builds a Vaadin form from the declared fields of a step object through reflection, one row per
 * field with a label, an input widget and a context help button. The widget type is picked from
 * the field's type name, filled from the current field value, and a listener writes every change
 * back into the step object. Import steps also get a separator and a filter component below the
 * fields. For steps whose name starts with "Multi", the "files" and "versions" text fields are
 * disabled and kept so the owner can set them later through setFilesValue and setVersionsValue.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.google.common.collect.Sets;
import com.vaadin.data.HasValue;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.datefield.DateResolution;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.util.ui.button.ContextHelpButton;
import pl.dormezo.mpp.utils.xml.XMLUtils;

@SuppressWarnings({"PMD.ExcessiveMethodLength", "PMD.CollapsibleIf",
        "PMD.AccessorMethodGeneration", "PMD.AvoidFieldNameMatchingTypeName"})
public class DefaultBody extends VerticalLayout {

    private static final Logger log = LoggerFactory.getLogger(DefaultBody.class);
    private static final long serialVersionUID = -4778_102_863_018_791_918L;
    private static final String MULTI_PREFIX = "Multi";
    // Fields with these names get no form row at all.
    static final Set<String> FIELD_TO_OMMIT = Sets.newHashSet("serialVersionUID", "value", "filter");
    // For these field names the help message key is prefixed with the step name, see getKey.
    private static final Set<String> UNIQUE_FIELD_NAMES = Sets.newHashSet("code", "description", "file", "region", "version",
            "regionFrom", "defaultTag", "addTagAutomaticallyToNewParameters", "addTagAutomaticallyToNewFunctions",
            "useTagToFilterParameters", "useTagToFilterFunctions");
    // In Multi steps, text fields with these names are shown disabled so they can only be changed
    // from code.
    private static final Set<String> READONLY_FIELD_NAMES = Sets.newHashSet("files", "versions");

    // Assigned only when a Multi step has a String field named "files"; otherwise it stays null,
    // so setFilesValue needs such a step.
    private TextField files;

    private TextField versions;

    DefaultBody(final GuiPackStepBean stepBean, final FilterDataProvider dataProvider, final List<String> allProfiles,
                final RegionService regionService, final String currentProfileCode) {
        super();
        setSizeFull();
        // Field rows are added first so the filter section always sits below them.
        addFields(stepBean);
        addFilter(stepBean, dataProvider, allProfiles, regionService, currentProfileCode);
    }

    void setFilesValue(final String value) {
        files.setValue(value);
        // The description also carries the value, so a long file list can be read in the tooltip.
        files.setDescription(value);
    }

    void setVersionsValue(final String value) {
        versions.setValue(value);
    }

    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    private void addFilter(final GuiPackStepBean stepBean, final FilterDataProvider dataProvider,
                           final List<String> allProfiles, final RegionService regionService, final String currentProfileCode) {
        if (!stepBean.isImport()) {
            return;
        }
        final Label filterSeparationLabel = createSeparator();
        addComponent(filterSeparationLabel);
        addComponents(FilterFactory.createFilterComponent(stepBean, dataProvider, allProfiles, regionService, currentProfileCode));
    }

    @SuppressWarnings("deprecation")
    private Label createSeparator() {
        // HTML content mode makes the label render a horizontal rule spanning the full width.
        final Label filterSeparationLabel = new Label("<hr />", ContentMode.HTML);
        filterSeparationLabel.setWidth(100, Unit.PERCENTAGE);
        return filterSeparationLabel;
    }

    private void addFields(final GuiPackStepBean stepBean) {
        // getDeclaredFields returns only the step class's own fields, not inherited ones, and in
        // no guaranteed order, so row order is not fixed.
        final Field[] fields = stepBean.getStep().getClass().getDeclaredFields();
        for (final Field field : fields) {
            if (FIELD_TO_OMMIT.contains(field.getName())) {
                continue;
            }
            final HorizontalLayout layout = new HorizontalLayout();
            final Label label = new Label(field.getName() + requiredSign(field));
            label.setWidth(220, Unit.PIXELS);
            layout.addComponent(label);
            // If initField fails, the row keeps only its label and gets no listener or help
            // button.
            initField(stepBean, field).ifPresent(inputField -> {
                inputField.addValueChangeListener(new FieldValueChangeListener<>(field, stepBean, inputField));
                Component inputComponent = (Component)inputField;
                // A blank help text falls back to the shared "InPreparation" message.
                String helpMsg = Messages.superpackMessage(getKey(stepBean.getName(), field.getName()));
                ContextHelpButton contextHelpButton =
                        new ContextHelpButton(inputComponent, StringUtils.isNotBlank(helpMsg) ?
                        helpMsg :
                        Messages.superpackMessage("InPreparation"));
                layout.addComponent(inputComponent);
                layout.addComponent(contextHelpButton);
                layout.setComponentAlignment(contextHelpButton, Alignment.MIDDLE_CENTER);
            });
            addComponent(layout);
        }
    }

    // Example: getKey("LoadX", "code") gives "LoadX.code" because "code" is shared by many steps,
    // while getKey("LoadX", "timeout") gives just "timeout".
    public static String getKey(String stepName, String fieldName) {
        StringBuilder key = new StringBuilder();
        if (UNIQUE_FIELD_NAMES.contains(fieldName)) {
            key.append(stepName).append('.');
        }
        key.append(fieldName);
        return key.toString();
    }

    // The checks match substrings of the field type's class name, case-sensitively, in this order;
    // the first match wins and any other type falls through to a text field.
    private Optional<HasValue<?>> initField(final GuiPackStepBean stepBean, final Field field) {
        try {
            field.setAccessible(true);
            if (field.getType()
                    .getName()
                    .contains("ErrorType")) {
                return Optional.of(createComboError(stepBean, field));
            }
            if (field.getType()
                    .getName()
                    .contains("PropertyType")) {
                return Optional.of(createComboType(stepBean, field));
            }
            if (field.getType()
                    .getName().contains("Boolean")) {
                return Optional.of(createComboBoolean(stepBean, field));
            }
            if (field.getType()
                    .getName().contains("XMLGregorianCalendar")) {
                return Optional.of(createCalendarField(stepBean, field));
            } else {
                return Optional.of(createTextField(stepBean, field));
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            log.error("", e);
            return Optional.empty();
        }
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private HasValue<String> createTextField(final GuiPackStepBean stepBean, final Field field) throws IllegalAccessException {
        final TextField textField = new TextField();
        textField.setWidth(200, Unit.PIXELS);
        // A null "file" field gets a generated name, which is also written back at once, since the
        // change listener only fires on later edits; for step "LoadParams" the name is "params"
        // plus the "_yyMMdd_HHmmss" timestamp plus ".zip".
        if (field.get(stepBean.getStep()) != null) {
            textField.setValue((String)field.get(stepBean.getStep()));
        } else if (StringUtils.equals("file", field.getName())) {
            final SimpleDateFormat formatter = new SimpleDateFormat("_yyMMdd_HHmmss");
            textField.setValue(getName(stepBean.getName()) + formatter.format(new Date()) + ".zip");
            field.set(stepBean.getStep(), textField.getValue());
        }
        // Both calls act only on Multi steps; for other steps the field stays enabled and no
        // reference is kept.
        setReadOnly(textField, stepBean, field.getName());
        setFieldsForListeners(textField, stepBean, field.getName());
        return textField;
    }

    private void setFieldsForListeners(final TextField textField, final GuiPackStepBean stepBean, final String name) {
        if (stepBean.getName().startsWith(MULTI_PREFIX) && "files".equals(name)) {
            this.files = textField;
        }
        if (stepBean.getName().startsWith(MULTI_PREFIX) && "versions".equals(name)) {
            this.versions = textField;
        }
    }

    private void setReadOnly(final TextField textField, final GuiPackStepBean stepBean, final String name) {
        if (stepBean.getName().startsWith(MULTI_PREFIX)) {
            // Other Multi fields are explicitly enabled; only the names in READONLY_FIELD_NAMES
            // are disabled.
            textField.setEnabled(!READONLY_FIELD_NAMES.contains(name));
        }
    }

    // Strips a leading "Load" (4 chars) or "Delete" (6 chars) and lowercases the rest, so
    // "DeleteUsers" becomes "users"; any other name is returned unchanged and not lowercased.
    private String getName(final String name) {
        if (name.startsWith("Load")) {
            return name.substring(4).toLowerCase();
        }
        if (name.startsWith("Delete")) {
            return name.substring(6).toLowerCase();
        }
        return name;
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private HasValue<?> createCalendarField(final GuiPackStepBean stepBean, final Field field) throws IllegalAccessException {
        final DateField dateField = new DateField();
        dateField.setWidth(200, Unit.PIXELS);
        dateField.setDateFormat("yyyy-MM-dd HH:mm:ss");
        // Day resolution lets only a date be picked, and the stored calendar is cut to its
        // LocalDate in its own offset, so any time part is dropped.
        dateField.setResolution(DateResolution.DAY);
        if (field.get(stepBean.getStep()) != null) {
            dateField.setValue(((XMLGregorianCalendar)field.get(stepBean.getStep())).toGregorianCalendar()
                    .toZonedDateTime()
                    .toLocalDate());
        }
        return dateField;
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private HasValue<Boolean> createComboBoolean(final GuiPackStepBean stepBean, final Field field) throws IllegalAccessException {
        final ComboBox<Boolean> typeField = new ComboBox<>();
        typeField.setWidth(200, Unit.PIXELS);
        // Empty selection is allowed so the user can set the Boolean back to null.
        typeField.setEmptySelectionAllowed(true);
        typeField.setItems(Boolean.TRUE, Boolean.FALSE);
        if (field.get(stepBean.getStep()) != null) {
            typeField.setValue((Boolean)field.get(stepBean.getStep()));
        }
        return typeField;
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private HasValue<PropertyType> createComboType(final GuiPackStepBean stepBean, final Field field) throws IllegalAccessException {
        final ComboBox<PropertyType> typeField = new ComboBox<>();
        typeField.setWidth(200, Unit.PIXELS);
        // Unlike the Boolean and ErrorType combos, a PropertyType cannot be cleared once chosen.
        typeField.setEmptySelectionAllowed(false);
        typeField.setItems(PropertyType.values());
        // Items are captioned by their value() text rather than the enum constant name.
        typeField.setItemCaptionGenerator(item -> item.value());
        if (field.get(stepBean.getStep()) != null) {
            typeField.setValue((PropertyType)field.get(stepBean.getStep()));
        }
        return typeField;
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private HasValue<ErrorType> createComboError(final GuiPackStepBean stepBean, final Field field) throws IllegalAccessException {
        final ComboBox<ErrorType> typeField = new ComboBox<>();
        typeField.setWidth(200, Unit.PIXELS);
        typeField.setEmptySelectionAllowed(true);
        typeField.setItems(ErrorType.values());
        typeField.setItemCaptionGenerator(item -> item.value());
        if (field.get(stepBean.getStep()) != null) {
            typeField.setValue((ErrorType)field.get(stepBean.getStep()));
        }
        return typeField;
    }

    private String requiredSign(final Field field) {
        return isRequired(field) ? " *" : "";
    }

    // Any annotation on the field whose string form contains "required=true" marks it required;
    // the result only adds the " *" to the label and blocks nothing.
    static boolean isRequired(final Field field) {
        for (final Annotation annotation : field.getAnnotations()) {
            if (annotation.toString().contains("required=true")) {
                return true;
            }
        }
        return false;
    }

    // Field is not Serializable, which is why it is held as transient here.
    private static final class FieldValueChangeListener<T> implements HasValue.ValueChangeListener<T> {

        private static final long serialVersionUID = 4651_022_294_507_874_948L;

        private final transient Field field;
        private final transient GuiPackStepBean stepBean;
        private final HasValue<?> textField;

        private FieldValueChangeListener(final Field field, final GuiPackStepBean stepBean, final HasValue<?> textField) {
            super();
            this.field = field;
            this.stepBean = stepBean;
            this.textField = textField;
        }

        @Override
        public void valueChange(final HasValue.ValueChangeEvent<T> event) {
            try {
                field.setAccessible(true);
                // Calendar fields need conversion because the DateField yields a LocalDate, which
                // XMLUtils turns into an XMLGregorianCalendar; other widget values are assigned as
                // they are.
                if (field.getType()
                        .getName()
                        .contains("XMLGregorianCalendar")) {
                    field.set(stepBean.getStep(), XMLUtils.getXMLCalendar(((DateField)textField).getValue()));
                } else {
                    field.set(stepBean.getStep(), textField.getValue());
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                log.error("", e);
            }
        }
    }

}
