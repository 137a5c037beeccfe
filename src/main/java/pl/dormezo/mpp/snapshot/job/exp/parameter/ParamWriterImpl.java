/*
 * Writes one parameter into a snapshot directory in two steps: its definition model goes to the
 * adapter's definition path through a converter using the TOML file parser, then its matrix goes
 * to the adapter's matrix path through ParamMatrixWriter. The converter is created here rather
 * than injected.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.model.ParameterModel;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ParameterModelFactory;

@Service
public class ParamWriterImpl implements ParamWriter {

    private final SnapshotModelConverter<ParameterModel> converter;
    private final ParamMatrixWriter matrixWriter;

    @Autowired
    public ParamWriterImpl(ParamMatrixWriter matrixWriter) {
        this.matrixWriter = matrixWriter;
        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);
    }

    @Override
    public void write(Path path, ParameterDtoAdapter paramAdapter) throws IOException {
        // The definition is written first; if it throws, the IOException propagates and no matrix
        // is written.
        converter.write(paramAdapter.getDefinitionPath(path), ParameterModelFactory.create(paramAdapter.getParameter()));
        matrixWriter.write(paramAdapter.getMatrixPath(path), paramAdapter.getParameter());
    }
}
