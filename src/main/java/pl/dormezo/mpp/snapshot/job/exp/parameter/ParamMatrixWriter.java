/*
 * Writes one parameter's matrix as a CSV file: a comment row naming the parameter, a header row of
 * the parameter's unique level codes, then one row per entry read from the repository. The sort
 * order is built once per instance: levels 1 to 4, optionally levels 5 to 7, then the SHA1 code.
 * Each entry's levels are encoded by MatrixEntryUtil and cut to the number of header columns.
 * External-source and slave parameters get no file.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import com.univocity.parsers.csv.CsvWriter;

import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.helper.snapshot.CsvUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryOrder;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.snapshot.util.MatrixEntryUtil;

@Component
public class ParamMatrixWriter {

    private static final String MATRIX_COMMENT = "matrix for parameter %s";
    private final ParameterEntryRepository parameterEntryRepository;
    private final MatrixEntryUtil entryUtil;

    /**
     * Built once in the constructor and reused by every write call.
     */
    private ParameterEntryOrder order;
    private boolean orderByAllLevels;


    @Autowired
    public ParamMatrixWriter(ParameterEntryRepository parameterEntryRepository,
                             @Value("${oblevik.studio.snapshot.param.matrix.writer.order-by-all-levels:false}") boolean orderByAllLevels) {
        // Injection entry point; the ordering flag defaults to false when the property is absent,
        // and the entry encoder uses the default set of strings to escape.
        this(parameterEntryRepository, MatrixEntryUtil.createWithDefaultStringsToEscape(), orderByAllLevels);
    }

    private ParamMatrixWriter(ParameterEntryRepository entryRepository, MatrixEntryUtil entryUtil, boolean orderByAllLevels) {
        this.parameterEntryRepository = entryRepository;
        this.entryUtil = entryUtil;
        this.orderByAllLevels = orderByAllLevels;

        // Must follow the assignment of orderByAllLevels, because buildParameterEntryOrder reads
        // that field; called earlier it would see false and leave out levels 5 to 7.
        this.order = buildParameterEntryOrder();
    }

    private ParameterEntryOrder buildParameterEntryOrder() {
        ParameterEntryOrder.ParameterEntryOrderBuilder builder = new ParameterEntryOrder.ParameterEntryOrderBuilder();
        ParameterEntryOrder.ParameterEntryOrderBuilder.Ordered ordered = builder
                .byLevel(1)
                .byLevel(2)
                .byLevel(3)
                .byLevel(4);
        // When enabled, levels 5 to 7 are also ordered, still ahead of the SHA1 code, which always
        // comes last.
        if (orderByAllLevels) {
            ordered.byLevel(5)
                    .byLevel(6)
                    .byLevel(7);
        }
        ordered.bySHA1Code();
        return ordered.build();
    }

    public void write(Path matrixPath, ParameterDto param) throws IOException {
        // No file is created at all for these parameters, not even an empty one.
        if (!param.isExternalSource() && !param.isSlave()) {
            // PathUtils.createFile prepares the target file; try-with-resources closes the UTF-8
            // writer even when reading rows fails.
            try (BufferedWriter writer = Files.newBufferedWriter(PathUtils.createFile(matrixPath), StandardCharsets.UTF_8)) {
                CsvWriter csvWriter = CsvUtils.getSkipQuoteCsvWriter(writer);
                int levelsCount = writeHeader(csvWriter, param);
                // With no level codes the file holds only the comment row and the repository is
                // never read.
                if (levelsCount > 0) {
                    writeMatrix(csvWriter, param, levelsCount);
                }
            }
        }
    }


    private int writeHeader(CsvWriter csvWriter, ParameterDto param) {
        // The count of these codes sets the column count; for codes a, b and c the header is a,b,c
        // and every row keeps three values.
        List<String> levelCodes = param.getUniqueCodesFromAllLevels();
        csvWriter.commentRow(String.format(MATRIX_COMMENT, param.getCode()));
        if (!levelCodes.isEmpty()) {
            csvWriter.writeHeaders(levelCodes);
        }

        return levelCodes.size();
    }

    private void writeMatrix(CsvWriter csvWriter, ParameterDto param, int levelLimit) {
        // Rows reach the callback in buffers; each buffer is written out in the order the
        // repository returns it.
        parameterEntryRepository.readRows(param, null, order, doAction(csvWriter, levelLimit), false);
    }


    private IAfterReadRowsAction doAction(CsvWriter csvWriter, int levelLimit) {
        return buffer -> {
            buffer.forEach(paramEntry -> csvWriter.writeRow(limitLevels(entryUtil.encodeEntry(paramEntry.getLevels()), levelLimit)));
        };
    }

    private static String[] limitLevels(String[] levels, int levelLimit) {
        // Keeps the first levelLimit values, so an encoded array of 10 levels with limit 3 becomes
        // its first 3; a shorter array is padded with nulls by copyOfRange.
        return Arrays.copyOfRange(levels, 0, levelLimit);
    }
}
