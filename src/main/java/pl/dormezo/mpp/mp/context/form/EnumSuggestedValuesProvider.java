/*
 * Splits the comma-separated text stored under the "values" setting into a list of suggested
 * values, using an OpenCSV reader over an in-memory string. Only the first CSV record is read.
 * Null settings or a text with no record give an empty list. Read or parse errors are logged and
 * rethrown wrapped in EnumSuggestedValuesProviderException.
 */
package pl.dormezo.mpp.mp.context.form;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "enumSuggestedValuesProvider")
public class EnumSuggestedValuesProvider implements SuggestedValuesProvider {
    private static final Logger log = LoggerFactory.getLogger(EnumSuggestedValuesProvider.class);

    private static final char LIST_SEPARATOR = ',';
    public static final String KEY_VALUES = "values";

    @Override
    public Collection<String> getSuggestedValues(Map<String, String> settings, String profileCode) {
        if(settings == null)
            return Collections.emptyList();

        try (CSVReader csvReader = this.getCSVReader(settings)) {
            String[] values = csvReader.readNext();
            // readNext yields null when the text holds no record, e.g. an empty string. Text after
            // a line break is a second record and is never read, so "a,b\nc" gives [a, b].
            return values == null ? Collections.emptyList() : Arrays.asList(values);
        } catch (IOException | CsvValidationException e) {
            log.error(e.getMessage(), e);
            throw new EnumSuggestedValuesProviderException(e.getMessage(), e);
        }
    }

    private CSVReader getCSVReader(final Map<String, String> settings) {
        CSVParser csvParser = new CSVParserBuilder().withSeparator(LIST_SEPARATOR).build();

        String valuesAsText = settings.get(KEY_VALUES);
        // A missing "values" key is read as empty text. The parser keeps OpenCSV's default
        // double-quote handling, so "a,\"b,c\"" gives [a, b,c].
        return new CSVReaderBuilder(new StringReader(valuesAsText == null ? "" : valuesAsText)).withCSVParser(csvParser).build();
    }

}
