/*
 * Defines how a function is read from one file, given a code and an extension.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import java.nio.file.Path;

public interface ElementFileReader {

    FunctionReadingResult readFlow(String code, Path file, String extension);
}
