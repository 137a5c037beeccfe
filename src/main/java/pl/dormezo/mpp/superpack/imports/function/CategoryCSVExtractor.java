/*
 * Turns a comma-separated category cell into tag names and resolves them to existing tags through
 * ImportTagUtils.
 */
package pl.dormezo.mpp.superpack.imports.function;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import io.oblevik.runtime.exception.ImportException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;

class CategoryCSVExtractor {

    private static final Logger log = LoggerFactory.getLogger(CategoryCSVExtractor.class);

    private final ImportTagUtils importTagUtils;

    Collection<TagDto> extractExistingTags(String categoriesCSV) {
        Collection<String> tagNames = getCategoryNames(categoriesCSV);
        // A blank cell yields an empty collection without calling getExistingTags.
        return CollectionUtils.isEmpty(tagNames) ? Collections.emptyList() : importTagUtils.getExistingTags(tagNames);
    }

    List<String> getCategoryNames(String categoriesCSV) {
        if (StringUtils.isBlank(categoriesCSV)) {
            return Collections.emptyList();
        }
        // Only the first CSV record is read, so text after a line break is ignored; opencsv
        // quoting applies, e.g. a,"b,c" gives the two names a and b,c.
        try (CSVReader csvReader = new CSVReader(new StringReader(categoriesCSV))) {
            return Arrays.asList(csvReader.readNext());
        } catch (IOException | CsvValidationException e) {
            log.error("Error reading tags from xlsx file", e);
            // Malformed CSV becomes an ImportException, which the row loop in FunctionDeserializer
            // counts as a failed row.
            throw new ImportException("could not read tags from xlsx file", e);
        }
    }

    public CategoryCSVExtractor(ImportTagUtils importTagUtils) {
        this.importTagUtils = importTagUtils;
    }
}
