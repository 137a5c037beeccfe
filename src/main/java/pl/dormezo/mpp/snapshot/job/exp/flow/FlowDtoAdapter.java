/*
 * Wraps a flow function DTO for the snapshot export. It exposes the flow's name with its flow
 * prefix removed, and a file path for it under a given root.
 */
package pl.dormezo.mpp.snapshot.job.exp.flow;

import pl.dormezo.mpp.snapshot.PathUtils;
import io.oblevik.runtime.flow.FlowPrefix;

import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.snapshot.model.DtoAdapter;

public class FlowDtoAdapter implements DtoAdapter {

    private final FunctionDto dto;
    private final String flowName;

    public FlowDtoAdapter(FunctionDto dto) {
        this.dto = dto;
        this.flowName = FlowPrefix.withoutPrefix(dto.getName());
    }

    @Override
    public FunctionDto getDto() {
        return dto;
    }

    @Override
    public Path getPath(Path rootPath) {
        Path functionPath = rootPath.resolve(PathUtils.nameToPath(flowName));
        // Appends ".flow" to the last segment of whatever relative path nameToPath produces,
        // resolved under the root.
        return Paths.get(functionPath + ".flow");
    }

    @Override
    public String getName() {
        return flowName;
    }
}
