package pl.dormezo.mpp.ui.mp.parameter.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.exports.parameter.ParameterExporter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

/**
 * Writes each entry as one delimited line with one cell per level. The header, configuration and
 * mark hooks write nothing, so the file holds only data rows.
 */
public class CSVParameterExporter implements ParameterExporter {
    private static final Logger log = LoggerFactory.getLogger(CSVParameterExporter.class);

    private OutputStream outputStream;
    private List<ParameterLevelDto> allLevels;
    private String delimiter = "|";
    private byte[] lineSep;

    @Override
    public void init(ParameterDto parameterToExp, OutputStream out) {
        ParameterDto parameter = parameterToExp.copy();
        allLevels = parameter.getAllLevels();
        outputStream = out;
        // Uses the platform line separator, encoded like the row text with the platform default
        // charset.
        lineSep = System.getProperty("line.separator").getBytes();
    }

    /**
     * Defaults to "|"; takes effect for rows written after the call.
     */
    public void setDelimiter(String value) {
        this.delimiter = value;
    }

    @Override
    public void addConfiguration() {
    }

    @Override
    public void addMark() {
    }

    @Override
    public void addHeader() {
    }

    @Override
    public void addParameterEntries(List<ParameterEntry> entries) {
        for (ParameterEntry entry : entries) {
            StringBuilder row = new StringBuilder();
            // The column count comes from the levels captured in init, so init must run before any
            // entries are added.
            for (int colnum = 0; colnum < allLevels.size(); colnum++) {
                if (colnum > 0) {
                    row.append(delimiter);
                }
                addValue(row, entry.getLevelValue(colnum));
            }
            try {
                outputStream.write(row.toString().getBytes());
                outputStream.write(lineSep);
            } catch (IOException e) {
                // Rows written before the failure stay in the stream; the unchecked exception
                // stops the remaining entries.
                log.error("", e);
                throw new OblevikRuntimeException("export problem " + e.getMessage());
            }
        }
    }

    /**
     * Appends one cell; the caller puts the delimiter before every cell except the first. Null is
     * written as an empty cell, e.g. "a", null, "c" with "|" give "a||c".
     */
    private void addValue(StringBuilder row, String value) {
        String cell = value != null ? value : "";
        row.append(cell);
    }

    @Override
    public void finish() {
    }

}
