/*
 * Reads a configuration sheet row by row into a TestElementReadingHandler. Rows whose first cell
 * is blank are ignored. Before a row whose first cell is "SCOPE DEFINITION" (any case), the first
 * counted row's second cell sets the verification type and the second counted row's sets the
 * tolerance. After that marker every row declares the scope of one test case, and the state never
 * returns to DEFAULT.
 */
package pl.dormezo.mpp.mp.service.test;

import pl.dormezo.mpp.utils.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.ExcelRowHandler;

class ReadConfigEntryRowHandlerImpl implements ExcelRowHandler {
    private static final Logger log = LoggerFactory.getLogger(ReadConfigEntryRowHandlerImpl.class);

    private final TestElementReadingHandler handler;
    /**
     * Counts only default-state rows with a non-blank first cell, so positions 1 and 2 are the
     * verification-type and tolerance rows. Later rows are counted but ignored.
     */
    private int rowIndex;
    private State state = State.DEFAULT;

    private enum State {
        DEFAULT,
        SCOPE_DEFINITION
    }

    ReadConfigEntryRowHandlerImpl(TestElementReadingHandler handler){
        this.handler = handler;
        rowIndex = 0;
    }

    @Override
    public void onRow(String[] row) {
        // With no handler, every row is discarded.
        if(handler == null) return;
        if (row.length >= 1 && StringUtils.isNotBlank(row[0])) {
            if ("SCOPE DEFINITION".equalsIgnoreCase(row[0])) {
                state = State.SCOPE_DEFINITION;
                return;
            }
            switch (state) {
                case DEFAULT: handleDefault(row); break;
                case SCOPE_DEFINITION: handleScopeDefinition(row); break;
                default: throw new RuntimeException("Unsupported state: " + state);
            }
        }
    }

    private void handleDefault(String[] row) {
        // The count rises even for a row with fewer than two cells, so such a row still uses up
        // its position.
        rowIndex++;
        if (row.length >= 2) {
            if(rowIndex == 1){
                handler.setVerificationType(getCompatibleValue(row[1]));
            }
            else if(rowIndex == 2) {
                handler.setTolerance(row[1]);
            }
        }
    }

    private void handleScopeDefinition(String[] row) {
        String testCaseName = row[0];
        // Row ["TC1","a","","b","#","x"] yields inputs [a, b] and outputs [x]. Blank cells are
        // skipped, and cells after any "#" stay outputs.
        List<String> inputs = new ArrayList<>(), outputs = new ArrayList<>();
        boolean readingInput = true;
        for (int i = 1; i < row.length; i++) {
            String value = row[i];
            if (StringUtils.isNotBlank(value)) {
                if (value.equals("#")) {
                    readingInput = false;
                } else {
                    if (readingInput)
                        inputs.add(value);
                    else
                        outputs.add(value);
                }
            }
        }
        // A scope with no outputs is not registered, which matches
        // TestCaseScopeDefinition.isDefined treating such a scope as undefined.
        if (!outputs.isEmpty())
            handler.setScopeDefinition(testCaseName, new TestCaseScopeDefinition(inputs, outputs));
    }

    /**
     * The localized yes and no words map to NO_TOLERANCE and NONE. Any other text has to be an
     * exact constant name, or valueOf throws IllegalArgumentException.
     */
    private VerificationType getCompatibleValue(String string) {
        if(Messages.message("common.capital.yes").equals(string)){
            return VerificationType.NO_TOLERANCE;
        }
        if(Messages.message("common.capital.no").equals(string)) {
            return VerificationType.NONE;
        }
        return VerificationType.valueOf(string);
    }
}
