/*
 * Wraps a FunctionDto to give its name and to locate its implementation file under a root
 * directory.
 */
package pl.dormezo.mpp.snapshot.model;

import pl.dormezo.mpp.snapshot.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;

public class FunctionDtoAdapter implements DtoAdapter {

    private final FunctionDto dto;

    public FunctionDto getFunction() {
        return dto;
    }

    @Override
    public FunctionDto getDto() {
        return dto;
    }

    @Override
    public String getName() {
        return dto.getName();
    }

    /**
     * The name is mapped to a relative path under rootPath, and the extension is appended to the
     * string form. For example, root "out", a name that maps to "a/b" and extension ".x" give
     * "out/a/b.x".
     */
    public Path getPath(Path rootPath) {
        final Path functionPath = rootPath.resolve(PathUtils.nameToPath(dto.getName()));
        return Paths.get(functionPath + FunctionImplementationFilesUtil.getExtensionOf(dto));
    }

    public FunctionDtoAdapter(FunctionDto dto) {
        this.dto = dto;
    }
}
