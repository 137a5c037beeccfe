package pl.dormezo.mpp.ui.test;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;
import io.oblevik.runtime.engine.core.output.ParamValue;

import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.ui.Messages;

/**
 * UIHelper class providing main static tools (labels, descriptions etc).
 *
 */
public final class UIHelper {

    private UIHelper() {
        // Also blocks creation through reflection.
        throw new UnsupportedOperationException();
    }

    /**
     * Produce and get proper label in form of '(rows_count) rows'.
     * Parameters:
     * @param result - test element result whose rows are counted
     * @param composition - two variations of label: single line: '(rows_count) rows' or dual line:
     * (rows_count)<br/>rows
     * Here the value of composition parameter is passed to rowsCountString.
     * @return Label with composition as defined above (see description of composition param); empty when
     * there are not more than two rows.
     */
    public static Label getRowsCountLabel(TestElementResult result, RowsCountLabelComposition composition) {
        // The count is shown only for more than two rows. At two rows or fewer the caption is
        // empty.
        final int minRowsForRowCount = 2;
        int rowsCount = getRowsCount(result);
        String countString = Messages.message("test.resultView.resultsCountWithSeparator",
                rowsCount, composition.separationString);
        // Example: 3 rows with TWO_ROWS puts "<br>" into the message, wrapped in a center tag.
        String labelCaption = rowsCount > minRowsForRowCount ?
                String.format("<center>%s</center>", countString)
                : "";
        Label ret = new Label(labelCaption);
        // HTML mode is needed for the center tag and the "<br>" separator.
        ret.setContentMode(ContentMode.HTML);
        ret.setSizeUndefined();
        return ret;
    }

    private static int getRowsCount(TestElementResult result) {
        int rowsCount = 0;
        // A null result or value counts 0 rows. ParamValue, arrays and collections count their
        // size, and any other single value counts 1.
        if (result != null && result.getResultValue() != null && result.getResultValue() instanceof ParamValue) {
            rowsCount = ((ParamValue) result.getResultValue()).size();
        } else if (result != null && result.getResultValue() != null) {
            Object resultValue = result.getResultValue();
            if (resultValue instanceof Object[]) {
                rowsCount = ((Object[]) resultValue).length;
            }
            else if (resultValue instanceof Collection) {
                rowsCount = ((Collection<?>) resultValue).size();
            } else {
                rowsCount = 1;
            }
        }
        return rowsCount;
    }

    public enum RowsCountLabelComposition {
        /**
         * The separator goes into the message: a space keeps one line, "<br>" splits it into two.
         */
        ONE_ROW (" "), TWO_ROWS("<br>");

        public final String separationString;

        RowsCountLabelComposition(String separationString) {
            this.separationString = separationString;
        }
    }

    public static String createDescription(String text) {
        // Text is HTML-escaped, and null yields an empty span.
        return "<span style=\"font-size:11px;\">" + StringEscapeUtils.escapeHtml4(text == null ? "" : text) + "</span>";
    }

    static void disableUIPoll() {
        // -1 turns polling off.
        UI.getCurrent().setPollInterval(-1);
    }

    /**
     * UI.getCurrent() must be set on the calling thread.
     */
    static void enableUIPoll(final int millis) {
        UI.getCurrent().setPollInterval(millis);
    }

    static void enableUIPoll() {
        // Polls every 1000 ms.
        final int time = 1000;
        enableUIPoll(time);
    }

    /**
     * Determine type of collection's elements. Possible element types <em>Date</em>, <em>Comparable</em> or
     * <em>Object</em>.
     * @param valuesCollection values collection
     * @return type of collection's elements. Possible element types <em>Date</em>, <em>Comparable</em> or
     * <em>Object</em>.
     */
    public static Class determineElementType(Collection<?> valuesCollection) {
        // Date is tested before Comparable because Date is Comparable. Nulls are skipped, so an
        // empty or all-null collection gives Date.class.
        if (valuesCollection.stream().allMatch(input -> input == null || input instanceof Date)) {
            return Date.class;
        } else if (valuesCollection.stream().allMatch(input -> input == null || input instanceof Comparable)) {
            return Comparable.class;
        } else {
            return Object.class;
        }
    }
}
