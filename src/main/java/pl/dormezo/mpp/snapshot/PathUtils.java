/*
 * Static helpers for filesystem paths: they create directories and files under a base path, turn
 * dotted names into separator-based paths, test whether a path holds a segment or a directory
 * holds a file, and strip trailing separators or read the last path element. Methods share no
 * state beyond the logger.
 */
package pl.dormezo.mpp.snapshot;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PathUtils {

	private static final Logger log = LoggerFactory.getLogger(PathUtils.class);
	private static final String SEPARATOR = ".";

	private PathUtils() {
		// Throwing here also blocks instantiation through reflection.
		throw new IllegalStateException("Can't be invoked. This is util class.");
	}

	public static Path createPath(Path path, String other) throws IOException {
		return createPath(path, Paths.get(other));
	}

	public static Path createPath(Path path, Path other) throws IOException {
		return Files.createDirectories(path.resolve(other));
	}

	public static Path createFile(Path path, String file) throws IOException {
		return createFile(path, Paths.get(file));
	}

	public static Path createFile(Path path, Path file) throws IOException {
		// createDirectories succeeds when the directories already exist, but createFile throws if
		// the file itself exists.
		Files.createDirectories(path);
		return Files.createFile(path.resolve(file));
	}

	public static Path createFile(Path path) throws IOException {
		Files.createDirectories(path.getParent());
		return Files.createFile(path);
	}

	public static Path nameToPath(String name) {
		Preconditions.checkNotNull(name);
		// Every dot is replaced, so "pl.dormezo.mpp" becomes pl/dormezo/mpp on Unix.
		return Paths.get(name.replace(SEPARATOR, File.separator));
	}

	public static boolean containsPath(Path fullPath, Path toCheck) {
		// Iterating a Path yields single name elements without the root, so a toCheck with several
		// elements never matches.
		for(Path it : fullPath) {
			if(it.equals(toCheck)) {
				return true;
			}
		}
		return false;
	}

	public static String normalizePath(String path) {
		// Only one trailing slash is removed: "a//" becomes "a/".
		return path.endsWith("/")
			? path.substring(0, path.length() - 1)
			: path;
	}

	/**
	 * Method returns clean String representation of path.
	 *
	 * @param path path that String representation is wanted
	 * @return string representation of path without last slash if any
	 */
	public static String removeLastSeparatorFrom(Path path) {
		String pathAsString = path.toString();
		return pathAsString.endsWith(File.separator) || pathAsString.endsWith("/")
			? pathAsString.substring(0, pathAsString.length() - 1)
			: pathAsString;
	}

	public static boolean hasFile(Path dirName, String fileName) {
		try (Stream<Path> list = Files.list(dirName)) {
			// Path.endsWith(String) compares whole name elements, so "b.txt" does not match
			// "ab.txt", and the listing is not recursive.
			return list.anyMatch(f -> f.endsWith(fileName));
		} catch(IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	@NotNull
	public static String getLastElement(Path path) {

		if (path == null) {
			return "";
		}

		// getFileName is null for a root or empty-name path, which the check below maps to "".
		Path lastSubPath = path.getFileName();

		if (lastSubPath == null) {
			return "";
		}

		return FilenameUtils.normalizeNoEndSeparator(lastSubPath.toString());

	}

}
