/*
 * Gives a function DTO, its name, and a path resolved against a given root.
 */
package pl.dormezo.mpp.snapshot.model;

import java.nio.file.Path;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

public interface DtoAdapter {

	FunctionDto getDto();

	Path getPath(Path rootPath);

	String getName();
}
