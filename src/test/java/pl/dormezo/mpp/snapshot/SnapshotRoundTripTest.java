/*
 * Spring Boot tests of the snapshot round trip and of test package import, run as the "admin" user
 * under the "test" profile. The first test creates a parameter with one input and one output level
 * and a Groovy function in the "DEFAULT" profile. It exports both through the snapshot facade
 * using the filters built by element(), then rejects the work session so the parameter is gone. It
 * then imports the exported zip and compares the label, level codes and function body. The second
 * test imports a broken test package ahead of an empty one and checks that the empty one still
 * arrives.
 */
package pl.dormezo.mpp.snapshot;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.test.TestRepository;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.SnapshotConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FromSessionFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.ProfileFilter;
import pl.dormezo.mpp.snapshot.configuration.exp.item.StartWithCodeFilter;
import pl.dormezo.mpp.snapshot.configuration.imp.ImportConfiguration;
import pl.dormezo.mpp.snapshot.export.SnapshotExportResult;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.testpackage.SnapshotImportTestPackageService;

/**
 * A parameter and a function exported to a snapshot and imported back after their session is
 * rejected are the same again.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class SnapshotRoundTripTest {

    /**
     * The test calls get() on what the facade's export and import calls return before it reads any
     * result, so each step has finished before the next one starts.
     */
    @Autowired
    private SnapshotFacade snapshots;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private SnapshotImportTestPackageService testPackages;
    @Autowired
    private TestRepository tests;

    @Test
    void exportedElementsImportBack() throws Exception {
        // This runs before any element is created, because the reject step below acts on the work
        // session that these edits belong to.
        closeOpenSessions(sessions);
        ParameterDto p = new ParameterDto();
        // The "snapt." prefix matches the StartWithCodeFilter in element(), so the export picks up
        // this parameter.
        p.setCode("snapt.par");
        p.setLabel("snapshot round trip");
        InputLevelDto in = new InputLevelDto();
        in.setCode("in");
        in.setLabel("in");
        in.setProperty("policy.code");
        in.setType("string");
        p.addInputLevel(in);
        OutputLevelDto out = new OutputLevelDto();
        out.setCode("out");
        out.setLabel("out");
        out.setType("string");
        p.addOutputLevel(out);
        // The parameter is created in profile "DEFAULT", which is the one profile that
        // ProfileFilter selects.
        parameters.createParameter(p, "DEFAULT");
        FunctionDto f = new FunctionDto(0, "snapt.fn", FunctionType.GROOVY.code());
        // The function takes a single argument "ctx", and its body ends with a newline; the check
        // at the end compares this exact string.
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("ctx"), "return 42\n"));
        functions.createOrUpdateFunction(f, "DEFAULT");

        // Both element kinds get their own copy of the same filter set from element().
        SnapshotConfiguration config = new SnapshotConfiguration()
                .addConfiguration(SnapshotElement.PARAM, element())
                .addConfiguration(SnapshotElement.FUNCTION, element());
        // The security context set up by @WithUserDetails is passed to the export job.
        SnapshotExportResult exported = snapshots.exportSnapshot(config, SecurityContextHolder.getContext(), "DEFAULT",
                JobStopper.working()).get();
        assertThat(exported.isExportSuccessful()).isTrue();

        // After the rejection, getCurrentParameter returns null, which shows that the import below
        // recreates the parameter rather than finding it still in place.
        sessions.rejectWorkSession(sessions.getWorkSessionId(), "drop", "DEFAULT");
        assertThat(parameters.getCurrentParameter("snapt.par", "DEFAULT")).isNull();

        // The zip path goes in twice: inside the default import configuration, and as a string
        // argument.
        SnapshotImportResult imported = snapshots.importSnapshot(
                ImportConfiguration.createDefaultImportConfiguration(exported.getSnapshotZipPath()),
                SecurityContextHolder.getContext(), "DEFAULT", exported.getSnapshotZipPath().toString()).get();
        // The full result text is attached to the assertion, so a status other than OK shows its
        // details.
        assertThat(imported.getImportStatus()).as(imported.toString()).isEqualTo(GeneralImportStatus.OK);
        ParameterDto back = parameters.getCurrentParameter("snapt.par", "DEFAULT");
        assertThat(back.getLabel()).isEqualTo("snapshot round trip");
        // containsExactly also checks the order: the input level "in" comes before the output
        // level "out".
        assertThat(back.getAllLevels()).extracting(l -> l.getCode()).containsExactly("in", "out");
        assertThat(perspective.getFunction("snapt.fn", "DEFAULT").getImpl().getBody()).isEqualTo("return 42\n");
    }

    @Test
    void badTestCaseSkipsOnlyItsOwnPackage(@TempDir Path dir) throws Exception {
        // Only the "snapt.bad" folder gets a case file, and its content is "{}".
        Files.createDirectories(dir.resolve("snapt.bad"));
        Files.writeString(dir.resolve("snapt.bad/case.txt"), "{}");
        Files.createDirectories(dir.resolve("snapt.good"));
        // The bad package is listed first, so the good package is imported after the failing one;
        // the second argument is passed as null.
        testPackages.importTestPackages(List.of(dir.resolve("snapt.bad"), dir.resolve("snapt.good")), null);
        assertThat(tests.existsTestPackageWithName("snapt.good")).isTrue();
    }

    /**
     * Each call returns a new configuration with three filters: profile "DEFAULT", from session
     * set to true, and codes starting with "snapt.".
     */
    private static ElementConfiguration element() {
        return new ElementConfiguration().withSingleConfigurationItem(new ProfileFilter(Set.of("DEFAULT")))
                .withSingleConfigurationItem(new FromSessionFilter(true))
                .withSingleConfigurationItem(new StartWithCodeFilter(Set.of("snapt.")));
    }
}
