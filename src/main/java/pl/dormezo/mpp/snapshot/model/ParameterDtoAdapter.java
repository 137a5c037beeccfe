/*
 * Wraps a ParameterDto and computes the paths of its definition (".def") and matrix (".mat") files
 * under a root directory. Both files share one directory and one base name, derived from the
 * parameter code through PathUtils.nameToPath.
 */
package pl.dormezo.mpp.snapshot.model;

import pl.dormezo.mpp.snapshot.PathUtils;

import java.nio.file.Path;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class ParameterDtoAdapter {
    private static final String DEFINITION_FILE_TYPE = "def";
    private static final String MATRIX_FILE_TYPE = "mat";
    private final ParameterDto dto;

    public ParameterDto getParameter() {
        return dto;
    }

    public Path getDefinitionPath(Path rootPath) {
        return getPath(rootPath, DEFINITION_FILE_TYPE);
    }

    public Path getMatrixPath(Path rootPath) {
        return getPath(rootPath, MATRIX_FILE_TYPE);
    }

    private Path getPath(Path rootPath, String fileType) {
        return getDirPath(rootPath)
                .resolve(getFileName(fileType));
    }

    /**
     * A code that maps to a single segment puts the files directly in rootPath. Otherwise the
     * leading segments become subdirectories: a code mapping to a/b/p gives rootPath/a/b.
     */
    private Path getDirPath(Path rootPath) {
        final Path paramPath = toPath();
        if (paramPath.getNameCount() == 1) {
            return rootPath;
        }
        return rootPath
                .resolve(paramPath)
                .getParent();
    }

    private Path toPath() {
        return PathUtils.nameToPath(dto.getCode());
    }

    /**
     * Uses the last segment of the code path plus the file type, e.g. "p.def" or "p.mat".
     */
    private String getFileName(String fileType) {
        return String.format("%s.%s", toPath().getFileName(), fileType);
    }

    public ParameterDtoAdapter(ParameterDto dto) {
        this.dto = dto;
    }
}
