/*
 * Contract for importing tags from a file, reporting the outcome as a TagImportResult.
 */
package pl.dormezo.mpp.snapshot.job.imp.tag;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.imports.tag.TagImportResult;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@FunctionalInterface
public interface SnapshotImportTagService {

	/**
	 * As the only abstract method, this lets a lambda implement the service.
	 */
	TagImportResult importTag(final Path file, final boolean accessControl, final ElementConfiguration configuration) throws IOException;

}
