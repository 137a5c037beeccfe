/*
 * Tests, without Spring, that FunctionBodyWriter and FunctionFileReader agree on the function file
 * format. The parameterized case builds a FunctionDto for each of three function types and writes
 * its model to a temporary file. It reads the file back with the extension given for that dto,
 * then compares the body, the argument signatures in order, the description and the categories.
 * Two negative cases expect status ERROR: a file that holds only code, and a written file whose
 * argument type text has been altered.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun.function;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.runtime.function.FunctionType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.function.FunctionImplementationFilesUtil;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionBodyWriter;
import pl.dormezo.mpp.snapshot.model.FunctionModel;
import pl.dormezo.mpp.snapshot.model.FunctionModelFactory;

/**
 * A function written to a snapshot file by the export writer is read back by the import reader with
 * its body, arguments and attributes (both header forms: block comment and hash comment).
 */
class FunctionSnapshotFileTest {

    /**
     * JUnit gives each test method its own directory.
     */
    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(value = FunctionType.class, names = {"GROOVY", "RHINO", "PYTHON"})
    void writtenFunctionReadsBack(FunctionType type) throws Exception {
        String body = "// a\\b/c */\nreturn amount * 2\n";
        FunctionDto f = new FunctionDto(0, "snap.fn", type.code());
        f.setImpl(FunctionFactory.createFunctionBody(type, List.of("ctx", "java.math.BigDecimal amount"), body));
        // The description also holds a slash and a backslash, which must come back unchanged.
        f.setDescription("path a/b \\ c");
        // The file name carries the type, for example "fnGROOVY", with no extension.
        Path file = dir.resolve("fn" + type);

        new FunctionBodyWriter().write("snap.fn", file, FunctionModelFactory.create(f));
        // The reader is handed the extension that FunctionImplementationFilesUtil gives for this
        // dto.
        FunctionReadingResult read = new FunctionFileReader().readFunction("snap.fn", file, FunctionImplementationFilesUtil.getExtensionOf(f));

        FunctionModel m = read.getFunctionModel();
        assertThat(m.getImplementation().getBody()).isEqualTo(body);
        // The signatures are compared as ordered lists, so "ctx" must stay ahead of the BigDecimal
        // argument.
        assertThat(m.getImplementation().getArguments()).extracting(FunctionFormalArgumentDto::getSignature)
                .isEqualTo(f.getImpl().getArguments().stream().map(FunctionFormalArgumentDto::getSignature).toList());
        assertThat(m.getDescription()).isEqualTo("path a/b \\ c");
        // The dto has no categories set, so none are expected back.
        assertThat(m.getCategories()).isEmpty();
    }

    @Test
    void fileWithoutHeaderIsAnError() throws Exception {
        // The file holds "return 1" and nothing else.
        Path file = Files.writeString(dir.resolve("bare.groovy"), "return 1");
        FunctionReadingResult read = new FunctionFileReader().readFunction("bare", file, "groovy");
        // The status is compared by name, and on error no function model is returned.
        assertThat(read.getStatus().name()).isEqualTo("ERROR");
        assertThat(read.getFunctionModel()).isNull();
    }

    @Test
    void unknownArgumentTypeIsAnError() throws Exception {
        FunctionDto f = new FunctionDto(0, "snap.fn", FunctionType.GROOVY.code());
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("java.math.BigDecimal amount"), "return amount\n"));
        Path file = dir.resolve("typed.groovy");
        new FunctionBodyWriter().write("snap.fn", file, FunctionModelFactory.create(f));
        // The test relies on the written file naming the BigDecimal argument's type with text that
        // contains "NUMBER". Replacing it with "NUMERAL" gives a type the reader must reject.
        Files.writeString(file, Files.readString(file).replace("NUMBER", "NUMERAL"));
        assertThat(new FunctionFileReader().readFunction("snap.fn", file, "groovy").getStatus().name()).isEqualTo("ERROR");
    }
}
