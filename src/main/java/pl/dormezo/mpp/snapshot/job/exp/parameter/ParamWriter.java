package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;

/**
 * Writes one parameter (definition and matrix) under a snapshot directory.
 */
public interface ParamWriter {

    void write(Path path, ParameterDtoAdapter paramAdapter) throws IOException;
}
