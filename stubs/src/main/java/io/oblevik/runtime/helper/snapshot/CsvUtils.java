// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.helper.snapshot;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.univocity.parsers.annotations.Parsed;
import com.univocity.parsers.common.processor.BeanListProcessor;
import com.univocity.parsers.common.processor.BeanWriterProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

/** CSV files of a snapshot: a leading '#' comment row, a header row, then the records. */
public class CsvUtils {

  public <T> List<T> parse(Path path, Class<T> type) throws IOException {
    BeanListProcessor<T> processor = new BeanListProcessor<>(type);
    CsvParserSettings settings = new CsvParserSettings();
    settings.setHeaderExtractionEnabled(true);
    settings.setProcessor(processor);
    try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
      new CsvParser(settings).parse(reader);
    }
    return processor.getBeans();
  }

  public static CsvWriter getCsvWriter(Writer writer, Class<?> type) {
    CsvWriterSettings settings = new CsvWriterSettings();
    settings.setRowWriterProcessor(new BeanWriterProcessor<>(type));
    settings.setHeaders(Arrays.stream(type.getDeclaredFields())
        .filter(f -> f.isAnnotationPresent(Parsed.class))
        .map(Field::getName).toArray(String[]::new));
    return new CsvWriter(writer, settings);
  }

  public static CsvWriter getSkipQuoteCsvWriter(Writer writer) {
    CsvWriterSettings settings = new CsvWriterSettings();
    settings.getFormat().setDelimiter(';');
    settings.getFormat().setQuote('\0');
    settings.getFormat().setQuoteEscape('\0');
    return new CsvWriter(writer, settings);
  }
}
