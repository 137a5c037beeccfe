package pl.dormezo.hyperon.core.superpack.export;

import lombok.Data;

import org.springframework.core.io.InputStreamResource;

/**
 * Carries information about exported super pack - both archive itself and its name
 */
@Data
public final class ExportedSuperpackResource {
    private final String zipFileName;
    private final InputStreamResource resource;
}
