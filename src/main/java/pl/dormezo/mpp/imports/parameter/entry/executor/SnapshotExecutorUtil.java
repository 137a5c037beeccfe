/*
 * Serves as the snapshot import's single access point to file reading, parameter lookup, cell
 * decoding and batch import. It forwards each call to the injected helper that does the work.
 * After a batch import it empties the list it was given, so the caller should pass a list it no
 * longer needs.
 */
package pl.dormezo.mpp.imports.parameter.entry.executor;

import pl.dormezo.mpp.snapshot.constants.SnapshotFileHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.imports.parameter.ImportHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.snapshot.util.MatrixEntryUtil;

/**
 * Simple class to help {@linkplain SnapshotParameterEntriesImportExecutor} with reading matrix files,
 * decoding rows and passing them to {@linkplain ImportHelper}.
 */
@RequiredArgsConstructor
public class SnapshotExecutorUtil {

    private final ImportHelper importHelper;
    private final SnapshotFileHelper fileHelper;
    private final MatrixEntryUtil entryUtil;

    public BufferedReader newBufferedReader(Path path) throws IOException {
        return fileHelper.newBufferedReader(path);
    }

    public void importEntries(ParameterDto parameter, List<ParameterEntry> entriesBuffer) {
        importHelper.importEntries(parameter, entriesBuffer);

        // Clearing happens only after the helper returns. If the import throws, the list keeps its
        // entries.
        entriesBuffer.clear();
    }

    public ParameterDto getParameterDefinition(int pid) {
        return importHelper.getParameterDefinition(pid);
    }

    public String[] decode(String[] entry) {
        if (Objects.isNull(entry)) {
            // A null row is decoded to an empty array instead of being passed to the decoder.
            return new String[0];
        }
        return entryUtil.decodeEntry(entry);
    }
}
