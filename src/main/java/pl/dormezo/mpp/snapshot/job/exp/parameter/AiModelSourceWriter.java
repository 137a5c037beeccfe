/*
 * Writes an AiModelSourceDto's model content to a file at the matrix path, or does nothing without
 * a source.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import pl.dormezo.mpp.snapshot.PathUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.aimodelsource.AiModelSourceDto;

@Component
public class AiModelSourceWriter {

    public void write(final Path matrixPath, final AiModelSourceDto aiModelSource) throws IOException {
        // A null source creates no file.
        if (Objects.isNull(aiModelSource)) {
            return;
        }

        // Files.newOutputStream with no options truncates an existing file, and try-with-resources
        // closes the stream even when the write throws.
        try (OutputStream outputStream = Files.newOutputStream(PathUtils.createFile(matrixPath))) {
            outputStream.write(aiModelSource.model());
        }
    }
}
