/*
 * Supplies the cell component for one named column of a ResultGridDto row. ResultUtil converts the
 * column's value to text. Text of up to 30 characters is shown as a plain label, and longer text
 * as a truncated cell with a details popup. Every cell also gets a tooltip naming the value's
 * type, and the column id serves as the popup title.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.data.ValueProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Label;

import javax.validation.constraints.NotNull;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import pl.dormezo.hyperon.ui.component.dialog.GridCellDetailsPopup;
import pl.dormezo.mpp.mp.service.test.ResultUtil;

class ValueColumnGenerator implements ValueProvider<ResultGridDto, AbstractComponent> {

    private static final int MAX_CHARS_IN_COLUMN = 30;
    private String columnId;

    ValueColumnGenerator(String columnId) {
        this.columnId = columnId;
    }

    @Override
    public AbstractComponent apply(ResultGridDto resultGridDto) {
        Object value = resultGridDto.get(columnId);
        AbstractComponent ret = generateCell(value, columnId);
        // Full width is set after the cell is built, so it applies to both the plain label and the
        // popup cell.
        ret.setWidth(100, Sizeable.Unit.PERCENTAGE);
        return ret;
    }

    private AbstractComponent generateCell(Object value, String popupTitle) {
        String stringValue = valueToString(value);
        AbstractComponent ret = generateCell(stringValue, popupTitle);
        // Example tooltips: a null value gives "null", and a ValueHolder subclass gives its simple
        // class name. An array of ValueHolder gives the element type's simple name plus "[]", and
        // anything else gives the fully qualified name, such as java.lang.String.
        String toolTip = value == null ? "null" : getTooltipClass(value);
        ret.setDescription(toolTip);
        return ret;
    }

    private AbstractComponent generateCell(String stringValue, String popupTitle) {
        // A 31-character string takes the popup path, while a 30-character one stays a plain
        // label.
        if (stringValue.length() > MAX_CHARS_IN_COLUMN) {
            return GridCellDetailsPopup.createCellWithPopup(stringValue, popupTitle, MAX_CHARS_IN_COLUMN);
        } else {
            return new Label(stringValue);
        }
    }

    private String getTooltipClass(Object v) {
        if (v instanceof ValueHolder) {
            return v.getClass().getSimpleName();
        } else if (v instanceof ValueHolder[]) {
            Class<?> componentType = v.getClass().getComponentType();
            return componentType.getSimpleName() + "[]";
        } else {
            return v.getClass().getName();
        }
    }

    @NotNull
    private String valueToString(Object value) {
        return ResultUtil.valueToString(value);
    }
}
