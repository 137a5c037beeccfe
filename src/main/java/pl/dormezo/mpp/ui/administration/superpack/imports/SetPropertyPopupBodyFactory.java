/*
 * Builds a three-column grid with one row per property: a label, an input and an error label. Each
 * row has its own Binder that validates the input and writes it back into the property. Text
 * inputs are required, must match the format used as a regular expression and, for numbers, must
 * fall within min and max. Date inputs come from a picker and are checked against min and max,
 * which are parsed with the format used as a date pattern. applyActionIfValidForm reports whether
 * every row is valid each time any row changes status.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import com.vaadin.data.Binder;
import com.vaadin.data.BinderValidationStatus;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.ui.converter.StringToLocalDateConverter;
import pl.dormezo.hyperon.ui.converter.StringToLocalDateTimeConverter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.administration.superpack.xml.PropertyType;

/**
 * Create fields by list of properties and bind them with validation.
 */
class SetPropertyPopupBodyFactory {
    private static final Logger log = LoggerFactory.getLogger(SetPropertyPopupBodyFactory.class);

    /**
     * CSS class put on an input while its row has a validation error, and removed once the row
     * passes.
     */
    private static final String ERROR_COMPONENT_STYLE = "error-component";
    private static final String INFINITY_MESSAGE = "common.number.infinity";
    private static final String REQUIRED_MESSAGE = "superpack.dialog.noEmptyData";

    /**
     * Marker searched for, ignoring case, in a date format to decide whether the property also
     * holds a time.
     */
    private static final String HOUR_SUBSTRING = "hh";

    /**
     * One binder per row built so far; the list is kept across calls to createPropertiesFields.
     */
    private List<Binder<Properties.Property>> allBinders = new ArrayList<>();

    GridLayout createPropertiesFields(List<Properties.Property> properties) {
        // Rows are sized to the property count, and addComponent fills cells left to right, so
        // each property takes exactly one row of label, input and error label.
        final GridLayout layout = new GridLayout(3, properties.size());
        layout.setSpacing(true);
        layout.setMargin(true);
        for (Properties.Property property : properties) {
            final Binder<Properties.Property> binder = buildBinderForGridRow(layout, property);
            allBinders.add(binder);
        }
        return layout;
    }

    private Binder<Properties.Property> buildBinderForGridRow(GridLayout layout, Properties.Property property) {
        Label propertyLabel = new Label(property.getLabel());
        propertyLabel.setWidth(150, Sizeable.Unit.PIXELS);
        layout.addComponent(propertyLabel);
        // A separate binder per row keeps each row's validation status apart, so its handler
        // touches only this row's input and error label.
        final Binder<Properties.Property> binder = new Binder<>();
        final Label statusLabelError = errorMessage();
        final Component properField = createProperField(property, binder);
        binder.setValidationStatusHandler(
                status -> handleValidationStatus(statusLabelError, properField, status));
        // With setBean, values that pass validation are written into the property object as the
        // user edits, so the properties list itself ends up holding the entered values.
        binder.setBean(property);
        layout.addComponent(properField);
        layout.addComponent(statusLabelError);
        return binder;
    }

    /**
     * Adds a listener to each existing binder and then calls doAction once with the current
     * result, so the action starts in the right state before any edit. Call this after
     * createPropertiesFields. With no binders, allMatch on the empty stream yields true and no
     * listeners are added. A second call adds a second listener per binder.
     */
    void applyActionIfValidForm(Consumer<Boolean> doAction) {
        allBinders.forEach(binder -> binder.addStatusChangeListener(
                event -> doAction.accept(areAllBindingsValid())
        ));
        doAction.accept(areAllBindingsValid());
    }

    private boolean areAllBindingsValid() {
        return allBinders.stream().allMatch(Binder::isValid);
    }

    private void handleValidationStatus(Label statusLabelError, Component properField, BinderValidationStatus<Properties.Property> status) {
        // Only the first message is shown, so a row that fails several checks shows one error at a
        // time.
        if (status.hasErrors()) {
            status.getValidationErrors().stream()
                    .map(ValidationResult::getErrorMessage)
                    .findFirst()
                    .ifPresent(statusLabelError::setValue);
            properField.addStyleName(ERROR_COMPONENT_STYLE);
        } else {
            properField.removeStyleName(ERROR_COMPONENT_STYLE);
            statusLabelError.setValue("");
        }
        statusLabelError.setVisible(status.hasErrors());
    }

    private Label errorMessage() {
        Label statusLabelError = new Label();
        statusLabelError.setWidth(200, Sizeable.Unit.PIXELS);
        statusLabelError.addStyleName("errorFont");
        return statusLabelError;
    }

    private Component createProperField(Properties.Property property, Binder<Properties.Property> binder) {
        Component field;
        if (PropertyType.DATE == property.getType()) {
            if (isDateTimeFormat(property)) {
                field = createDatetimeField(property, binder);
            } else {
                field = createDateField(property, binder);
            }
        } else {
            field = createTextField(property, binder);
        }
        return field;
    }

    private boolean isDateTimeFormat(Properties.Property property) {
        // Example: format dd.MM.yyyy has no hh and gives a DateField; yyyy-MM-dd HH:mm matches HH
        // ignoring case and gives a DateTimeField.
        return StringUtils.containsIgnoreCase(property.getFormat(), HOUR_SUBSTRING);
    }

    private Component createTextField(Properties.Property property, Binder<Properties.Property> binder) {
        TextField field = new TextField();
        field.setPlaceholder(property.getType().value());
        final Binder.BindingBuilder<Properties.Property, String> bindingBuilder = getCommonBindingBuilder(property, binder, field);
        // The range check is chained after the required and format checks, and Binder stops at the
        // first failing validator. The text is therefore parsed as BigDecimal only once it is
        // non-empty and matches the format.
        if (PropertyType.NUMBER == property.getType()) {
            addNumberValidation(property, bindingBuilder);
        }
        bindingBuilder.bind(
                bean -> bean.getPropertyValue(),
                (bean, value) -> bean.setPropertyValue(value));
        field.setWidth(200, Sizeable.Unit.PIXELS);
        return field;
    }

    private void addNumberValidation(Properties.Property property, Binder.BindingBuilder<Properties.Property, String> bindingBuilder) {
        bindingBuilder.withValidator(
                text -> isWithinRange(property, text),
                buildRangeExceedMessage(property));
    }

    private boolean isWithinRange(Properties.Property property, String text) {
        return isGreaterOrEqualToMin(property, text) && isLesserOrEqualToMax(property, text);
    }

    private String buildRangeExceedMessage(Properties.Property property) {
        // A missing min is shown as minus infinity, and a missing max as infinity. For example,
        // min 0 with no max gives the range message with 0 and the infinity text.
        String min = property.getMin() == null ? '-' + Messages.message(INFINITY_MESSAGE) : property.getMin();
        return Messages.message("superpack.validation.rangeBetween", min, getMaxString(property));
    }

    private Binder.BindingBuilder<Properties.Property, String> getCommonBindingBuilder(Properties.Property property, Binder<Properties.Property> binder, TextField field) {
        // For text inputs the property's format is a regular expression, and the property's
        // validation message is inserted into the format error text.
        return binder.forField(field)
                .asRequired(Messages.message(REQUIRED_MESSAGE))
                .withValidator(new RegexpValidator(Messages.message("superpack.dialog.noValidFormat", property.getFormatValidationMsg()), property.getFormat()));
    }

    /**
     * Inclusive bound compared by value, so scale does not matter: with min 10, the texts 10 and
     * 10.00 both give compareTo 0 and pass, while 9.99 fails.
     */
    private boolean isGreaterOrEqualToMin(Properties.Property property, String text) {
        if (property.getMin() != null) {
            BigDecimal min = new BigDecimal(text);
            BigDecimal minProperty = new BigDecimal(property.getMin());
            return min.compareTo(minProperty) >= 0;
        }
        return true;
    }

    /**
     * Inclusive upper bound: with max 5, the text 5 passes and 5.01 fails; a null max means no
     * upper limit.
     */
    private boolean isLesserOrEqualToMax(Properties.Property property, String text) {
        if (property.getMax() != null) {
            BigDecimal max = new BigDecimal(text);
            BigDecimal maxProperty = new BigDecimal(property.getMax());
            return max.compareTo(maxProperty) <= 0;
        }
        return true;
    }

    private Component createDateField(Properties.Property property, Binder<Properties.Property> binder) {
        DateField fieldDate = new DateField();
        fieldDate.setDateFormat(property.getFormat());
        fieldDate.setWidth(200, Sizeable.Unit.PIXELS);
        // Typing is disabled, so a value can only come from the calendar popup.
        fieldDate.setTextFieldEnabled(false);
        fieldDate.setPlaceholder(property.getType().value());

        // Validators see the picked LocalDate; the converter maps between that date and the bean's
        // text value using the property's format.
        binder.forField(fieldDate)
                .asRequired(Messages.message(REQUIRED_MESSAGE))
                .withValidator(date -> isWithinRange(date, property), buildRangeExceedMessageForDates(property))
                .withConverter(new StringToLocalDateConverter(property.getFormat()))
                .bind(
                        bean -> bean.getPropertyValue(),
                        (bean, value) -> bean.setPropertyValue(value));
        return fieldDate;
    }

    private Component createDatetimeField(Properties.Property property, Binder<Properties.Property> binder) {
        DateTimeField fieldDate = new DateTimeField();
        fieldDate.setDateFormat(property.getFormat());
        fieldDate.setWidth(200, Sizeable.Unit.PIXELS);
        fieldDate.setTextFieldEnabled(false);
        fieldDate.setPlaceholder(property.getType().value());

        binder.forField(fieldDate)
                .asRequired(Messages.message(REQUIRED_MESSAGE))
                .withValidator(dateTime -> isWithinRange(dateTime, property), buildRangeExceedMessageForDates(property))
                .withConverter(new StringToLocalDateTimeConverter(property.getFormat()))
                .bind(
                        bean -> bean.getPropertyValue(),
                        (bean, value) -> bean.setPropertyValue(value));
        return fieldDate;
    }

    private String buildRangeExceedMessageForDates(Properties.Property property) {
        // Unlike the numeric message, a missing min is shown here as plain infinity, without a
        // minus sign.
        String min = property.getMin() == null ? Messages.message(INFINITY_MESSAGE) : property.getMin();
        return Messages.message("superpack.validation.rangeBetween", min, getMaxString(property));
    }

    private String getMaxString(Properties.Property property) {
        return property.getMax() == null ? Messages.message(INFINITY_MESSAGE) : property.getMax();
    }

    /**
     * Here min and max are parsed with the format as a date pattern on every check. Both bounds
     * are exclusive: with min 01.01.2020 in dd.MM.yyyy, picking 01.01.2020 fails because min is
     * not before it, while 02.01.2020 passes.
     */
    private boolean isWithinRange(LocalDate setupLocalDate, Properties.Property property) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(property.getFormat());
        if (property.getMin() != null) {
            LocalDate minDateFromValue = LocalDate.parse(property.getMin(), formatter);
            if (!minDateFromValue.isBefore(setupLocalDate)) {
                return false;
            }
        }
        if (property.getMax() != null) {
            LocalDate maxDateFromValue = LocalDate.parse(property.getMax(), formatter);
            return maxDateFromValue.isAfter(setupLocalDate);
        }
        return true;
    }

    /**
     * Same checks as the date version, with min and max parsed as LocalDateTime, which needs the
     * format to carry a time part.
     */
    private boolean isWithinRange(LocalDateTime setupLocalDateTime, Properties.Property property) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(property.getFormat());
        if (property.getMin() != null) {
            LocalDateTime minDateFromValue = LocalDateTime.parse(property.getMin(), formatter);
            if (!minDateFromValue.isBefore(setupLocalDateTime)) {
                return false;
            }
        }
        if (property.getMax() != null) {
            LocalDateTime maxDateFromValue = LocalDateTime.parse(property.getMax(), formatter);
            return maxDateFromValue.isAfter(setupLocalDateTime);
        }
        return true;
    }
}
