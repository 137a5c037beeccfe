package pl.dormezo.mpp.snapshot.job.exp.function;

import com.moandjiezana.toml.TomlWriter;

import io.oblevik.runtime.core.datasource.snapshot.function.FunctionArgumentModel;
import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.text.translate.LookupTranslator;

import pl.dormezo.mpp.mp.api.dto.function.PythonFunctionDto;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

public class FunctionBodyWriter {

    private static final String COMMENT_HEADER
            = "# DO NOT REMOVE, MOVE OR MODIFY THIS COMMENT\n"
            + "# unless you know what you're doing. Incorrect content will cause error during import.\n"
            + "# IMPORTANT: these escape sequences MUST be used inside this comment: '/' -> '\\/', '\\' -> '\\\\'\n\n";
    private static final Map<CharSequence, CharSequence> ESCAPE_MAP =
            Collections.unmodifiableMap(Arrays.stream(new String[][] {{ "\\", "\\\\" }, { "/", "\\/" }})
            .collect(Collectors.toMap(pair -> pair[0], pair -> pair[1])));
    /**
     * Since "." does not match a newline, each newline-terminated line is captured on its own: "a
     * = 1\n" becomes "# a = 1\n". A last line without a trailing newline gets no prefix.
     */
    private static final String LINE_TO_COMMENT = "(.*)\n";
    private static final String COMMENTED_LINE_WITH_HASH = "# $1\n";
    private LookupTranslator escaper = new LookupTranslator(ESCAPE_MAP);
    private TomlWriter tomlWriter = new TomlWriter();

    /**
     * Attributes are built before the file is opened, so a failure there leaves any existing file
     * untouched. Once opened, the file is created or truncated and written as UTF-8, and a null
     * body is written as empty.
     */
    public void write(String functionName, Path functionPath, FunctionModel function) throws IOException {
        FunctionAttributesModel attributes = prepareAttributesModel(function);

        try (BufferedWriter writer = Files.newBufferedWriter(functionPath, StandardCharsets.UTF_8)) {

            if (areHashedCommentsSupported(function)) {
                writeAttributesWithHashChars(functionName, writer, attributes);
            }
            else {
                writeAttributesWithDefaultChars(functionName, writer, attributes);
            }

            String body = function.getImplementation().getBody();
            writeBody(writer, body != null ? body : "");
        }
    }

    private FunctionAttributesModel prepareAttributesModel(FunctionModel function) {
        List<FunctionArgumentModel> argumentModels = function.getImplementation().getArguments().stream()
                .map(argument -> new FunctionArgumentModel(argument.getName(), argument.getDataType().name(),
                        argument.getSpecifiedClassCanonicalName()))
                .collect(Collectors.toList());

        // Null categories become an empty list, so the TOML always receives a category list.
        List<String> categories = function.getCategories();
        if (categories == null) {
            categories = Collections.emptyList();
        }

        return new FunctionAttributesModel(
                argumentModels,
                categories,
                function.getLogLevel(),
                function.getDescription()
        );
    }

    private boolean areHashedCommentsSupported(FunctionModel function) {
        return function.getImplementation() instanceof PythonFunctionDto;
    }

    private void writeBody(BufferedWriter writer, String body) throws IOException {
        writer.write(body);
    }

    private void writeAttributesWithHashChars(String functionName, BufferedWriter writer,
                                              FunctionAttributesModel attributes) throws IOException {
        // Together with the "#Full code: " prefix, this yields a first line such as "###Full code:
        // name", followed by a blank line and the header.
        writer.write("##");
        writeNameAndCommentHeader(functionName, writer);
        writer.write(escaper.translate(tomlWriter.write(attributes).replaceAll(LINE_TO_COMMENT, COMMENTED_LINE_WITH_HASH)));
        writer.write("##\n\n");
    }

    private void writeNameAndCommentHeader(String functionName, BufferedWriter writer) throws IOException {
        writer.write(createNameWithPackagePath(functionName));
        writer.write("\n\n");
        writer.write(COMMENT_HEADER);
    }

    private void writeAttributesWithDefaultChars(String functionName, BufferedWriter writer,
                                                 FunctionAttributesModel attributes) throws IOException {
        writer.write("/*\n");
        writeNameAndCommentHeader(functionName, writer);
        writer.write(escaper.translate(tomlWriter.write(attributes)));
        writer.write("*/\n\n");
    }

    private String createNameWithPackagePath(String functionName) {
        return "#Full code: " + functionName;
    }
}
