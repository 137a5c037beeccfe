// Stand-in for the Vaadin add-on DateRangeField (com.vaadin.addon.daterangefield, not on Maven Central): two core date fields
// (begin, end) whose value is their range, never null: the open range when no date is set, which is then empty; the
// empty value is null (as HasValue has it), so clear() sets the open range.
package com.vaadin.addon.daterangefield;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;

public class DateRangeField extends CustomField<DateRange> {

    private static final DateRange OPEN = DateRange.between(null, null);
    private final DateField beginDateField = new DateField();
    private final DateField endDateField = new DateField();
    private DateRange value = OPEN;

    public DateRangeField() {
        beginDateField.addValueChangeListener(e -> setValue(DateRange.between(e.getValue(), value.getEndDate()), e.isUserOriginated()));
        endDateField.addValueChangeListener(e -> setValue(DateRange.between(value.getBeginDate(), e.getValue()), e.isUserOriginated()));
    }

    @Override
    protected Component initContent() {
        HorizontalLayout layout = new HorizontalLayout(beginDateField, endDateField);
        layout.setMargin(false);
        layout.setSpacing(false);
        layout.setWidth(100, Unit.PERCENTAGE);
        return layout;
    }

    @Override
    public DateRange getValue() {
        return value;
    }

    @Override
    public boolean isEmpty() {
        return OPEN.equals(value);
    }

    @Override
    protected void doSetValue(DateRange range) {
        value = range == null ? OPEN : range;
        beginDateField.setValue(value.getBeginDate());
        endDateField.setValue(value.getEndDate());
    }

    public DateField getBeginDateField() {
        return beginDateField;
    }

    public DateField getEndDateField() {
        return endDateField;
    }
}
