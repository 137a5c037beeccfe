/*
 * Spring tests of BasicSuperpackImporter. run() writes a pack.zip into the temporary directory:
 * the config entry wraps the given steps in mpp-pack, then come the named "not a zip" entries,
 * then the files queued in stepFiles. It then imports the zip through an anonymous subclass. That
 * subclass keeps the PackNodes passed to execute, and it records property lists and problem
 * messages in answers instead of showing them. Tests read the per-step statuses from the returned
 * nodes. A null result means execute was never reached. JUnit makes a new instance for each test,
 * so answers and stepFiles start out empty.
 */
package pl.dormezo.mpp.superpack.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;

/**
 * A superpack zip runs its pack.xml steps one after another, each with its own status; a pack that breaks
 * its schema runs no step; its properties are asked for only when each names its format.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class SuperpackImportTest {

    @Autowired
    private ServiceProvider serviceProviderImpl;
    @Autowired
    private RegionService regions;
    @TempDir
    Path dir;
    /**
     * This list holds both Property objects from showPropertiesWindow and String messages from
     * presentProblemMessageAndStop.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the step files in the zip in the order the test put them.
     */
    private final Map<String, byte[]> stepFiles = new LinkedHashMap<>();

    private PackNodes run(String steps, String... notZips) throws Exception {
        // Every call writes to the same path; Files.newOutputStream truncates by default, so a
        // second run within one test replaces the first zip.
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The config entry is always written first, ahead of any other entry.
            out.putNextEntry(new ZipEntry(SuperpackFile.CONFIG_FILE));
            out.write(("<mpp-pack>" + steps + "</mpp-pack>").getBytes(StandardCharsets.UTF_8));
            for (String name : notZips) {
                out.putNextEntry(new ZipEntry(name));
                out.write("not a zip".getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, byte[]> file : stepFiles.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
        }
        // A one-element array lets the anonymous class store the nodes, since a local variable it
        // captures cannot be reassigned.
        PackNodes[] nodes = new PackNodes[1];
        new BasicSuperpackImporter(zip.toString(), serviceProviderImpl) {
            @Override
            protected void execute(PackNodes packNodes) {
                nodes[0] = packNodes;
                // The captured nodes still go to super.execute, so the steps really run.
                super.execute(packNodes);
            }

            @Override
            public void showPropertiesWindow(List<Properties.Property> properties, PropertiesController controller) {
                answers.addAll(properties);
            }

            @Override
            public void presentProblemMessageAndStop(String message) {
                answers.add(message);
            }
        }.importSuperpack("DEFAULT");
        // This stays null when the import stops before execute.
        return nodes[0];
    }

    /**
     * The arguments alternate name and text; for example ("a.txt", "NO_FUN_A") gives one entry.
     * With no arguments it gives an empty archive, and an odd count throws at namesAndTexts[i +
     * 1].
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void stepsRunInOrder() throws Exception {
        // createVersion copies version "1" of region SPT, which the preceding createRegion step
        // makes, into version "2".
        PackNodes nodes = run("<createRegion code=\"SPT\" initialVersionCode=\"1\"/>"
                + "<createVersion region=\"SPT\" srcVersion=\"1\" dstVersion=\"2\"/>");
        PackImportStatus status = nodes.getImportStatus();
        assertThat(status.getHowManySteps()).isEqualTo(2);
        assertThat(status.getStatuses()).extracting(PackImportStatus.StepStatus::getStepName, PackImportStatus.StepStatus::isSucceed)
                .containsExactly(tuple("createRegion", true), tuple("createVersion", true));
        // The region's id is looked up by code so that the version created by the second step can
        // be found.
        int region = regions.getByCode("SPT", "DEFAULT").getId();
        assertThat(regions.findVersionBy(region, "2")).isNotNull();
    }

    @Test
    void createdRegionIsMarkedFinished() throws Exception {
        PackNodes nodes = run("<createRegion code=\"SPF\" initialVersionCode=\"1\"/>");
        assertThat(nodes.getImportStatus().getStatuses()).singleElement()
                .extracting(PackImportStatus.StepStatus::getProcessed).isEqualTo(1);
    }

    @Test
    void deleteStepIsMarkedFinishedOnceAfterAllItsFiles() throws Exception {
        // Step files: "two.zip" holds two entries, "none.zip" is empty, and the second entry of
        // "bad.zip" holds "no code".
        stepFiles.put("two.zip", zip("a.txt", "NO_FUN_A", "b.txt", "NO_FUN_B"));
        stepFiles.put("none.zip", zip());
        stepFiles.put("bad.zip", zip("a.txt", "NO_FUN_A", "b.txt", "no code"));
        PackNodes nodes = run("<deleteFunctions file=\"two.zip\"/><deleteFunctions file=\"none.zip\"/>"
                + "<deleteFunctions file=\"bad.zip\" onBusinessError=\"continue\"/>");
        // Each step counts as one unit, whether its file has two entries or none: (1, 1). The
        // "bad.zip" step uses onBusinessError="continue" and ends unfinished: (1, 0).
        assertThat(nodes.getImportStatus().getStatuses())
                .extracting(PackImportStatus.StepStatus::getToProcess, PackImportStatus.StepStatus::getProcessed)
                .containsExactly(tuple(1, 1), tuple(1, 1), tuple(1, 0));
    }

    @Test
    void stepFileThatIsNoZipFailsOnlyItsStep() throws Exception {
        // These ten steps each take a file, and all of them point at x.zip, which the run call
        // adds as a "not a zip" entry.
        List<String> steps = List.of("loadTags", "loadUsers", "loadRegions", "loadRolesAndRights", "loadSandbox", "loadDomain",
                "loadFunctions", "loadParams", "deleteFunctions", "deleteParams");
        PackNodes nodes = run(steps.stream().map(s -> "<" + s + " file=\"x.zip\"/>").collect(Collectors.joining()), "x.zip");
        // All ten steps are expected in their listed order, so a failed step does not drop the
        // ones after it.
        assertThat(nodes.getImportStatus().getStatuses()).extracting(PackImportStatus.StepStatus::getStepName).isEqualTo(steps);
        assertThat(nodes.getImportStatus().getSystemMessage()).contains("ZIP error");
    }

    @Test
    void packAgainstSchemaRunsNothing() throws Exception {
        // createRegion without its code attribute breaks the pack schema, so execute is never
        // called.
        assertThat(run("<createRegion initialVersionCode=\"1\"/>")).isNull();
    }

    @Test
    void packPropertyNeedsAFormat() throws Exception {
        // The region code is the placeholder ${p}, which the property p fills.
        String step = "<createRegion code=\"${p}\" initialVersionCode=\"1\"/>";
        run("<properties><property code=\"p\" type=\"string\"/></properties>" + step);
        // Without a format, the single answer is a message that mentions 'format', and no property
        // window is asked for.
        assertThat(answers).singleElement().asString().contains("'format'");
        // answers keeps growing across run calls, so it is cleared between the two runs.
        answers.clear();
        run("<properties><property code=\"p\" type=\"string\" format=\"[A-Z]+\"/></properties>" + step);
        // With a format, the single answer is the Property handed to the properties window.
        assertThat(answers).singleElement().isInstanceOf(Properties.Property.class);
    }
}
