/*
 * Each test creates elements in one profile as admin and exports them with the exporter and
 * processor classes the screens use. It then removes them, by deleting them or by rejecting the
 * work session that holds them, imports the file with the matching importer and checks the
 * elements are back. export() and run() wrap the mass exporter and importer with mocked progress
 * listeners, and run() turns any fault in the import status into a test failure. reject() after
 * each test discards any open work session, so unpublished changes of one test do not reach the
 * next.
 */
package pl.dormezo.mpp.imports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import io.oblevik.persistence.config.DefinitionParser;
import io.oblevik.persistence.config.DefinitionPrinter;
import io.oblevik.persistence.sandbox.GmoSandboxDao;
import io.oblevik.persistence.sandbox.GmoSandboxLoader;
import io.oblevik.runtime.function.FunctionType;
import pl.dormezo.mpp.exports.ContextExcelExporter;
import pl.dormezo.mpp.exports.MassExporter;
import pl.dormezo.mpp.exports.processor.ExcelFunctionToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelRegionToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelTagToFileProcessor;
import pl.dormezo.mpp.imports.context.ContextExcelImporter;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.region.MassRegionImportService;
import pl.dormezo.mpp.imports.region.MassRegionImporter;
import pl.dormezo.mpp.imports.region.RegionExcelReader;
import pl.dormezo.mpp.imports.tag.MassTagImporter;
import pl.dormezo.mpp.imports.tag.TagImportFacade;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.ContextTypeDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.FunctionFactory;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;
import pl.dormezo.mpp.superpack.imports.ImportTagUtils;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.mp.function.imports.MassFunctionImporter;
import pl.dormezo.mpp.ui.mp.parameter.export.CSVParameterToFileProcessor;
import pl.dormezo.mpp.ui.mp.parameter.imports.MassParameterImporter;
import pl.dormezo.mpp.ui.mp.parameter.imports.MassParameterServiceProvider;
import pl.dormezo.mpp.utils.BasicExporter.FileType;

/**
 * Elements exported as the screens export them and imported back
 * after their removal are the same again.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class ImpExpRoundTripTest {

    /**
     * The profile every element is created, exported and imported in.
     */
    private static final String P = "DEFAULT";
    @Autowired
    private ContextTypesDefinitionService context;
    @Autowired
    private SandboxImporter sandboxImporter;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private TagService tags;
    @Autowired
    private TagImportFacade tagImport;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private WorkSessionBinder binder;
    @Autowired
    private MpService mpService;
    @Autowired
    private MassParameterServiceProvider parameterImport;
    @Autowired
    private FunctionManager functions;
    @Autowired
    private PerspectiveProvider perspective;
    @Autowired
    private FunctionImportFacade functionImport;
    @Autowired
    private ImportTagUtils importTagUtils;
    @Autowired
    private RegionService regions;
    @Autowired
    private MassRegionImportService regionImport;
    @Autowired
    private WorkSessionService sessions;

    /**
     * Runs after each test and is also called mid-test. getWorkSession(false) is checked first, so
     * nothing is rejected when no session is open; parametersImportBackFromExcelZip relies on it
     * to remove a parameter that until then exists only in the open session.
     */
    @AfterEach
    void reject() {
        if (sessions.getWorkSession(false) != null) {
            sessions.rejectWorkSession(sessions.getWorkSessionId(), "test end", P);
        }
    }

    /**
     * Exports through one MassExporter as the screens do, and the parameter processor is also
     * handed that exporter itself. A fresh temporary directory per call keeps files apart, and the
     * returned path is the file the matching importer reads.
     */
    private static String export(ReportToFileProcessor processor, FileType type, String ext) throws Exception {
        MassExporter exporter = new MassExporter(type);
        if (processor instanceof ExcelParameterToFileProcessor) {
            ((ExcelParameterToFileProcessor) processor).setMassExporter(exporter);
        }
        exporter.addExcelToZipProcessor(processor);
        exporter.setProgressListener(mock(ProgressListener.class));
        String file = Files.createTempDirectory("iex") + "/out." + ext;
        exporter.export(file, P);
        return file;
    }

    /**
     * Runs an import with mocked progress listeners and fails the test when the status reports
     * anything wrong, naming each file with its fault info and cause in the assertion message.
     */
    private static ImportStatus run(MassImporter importer) throws Exception {
        importer.setProgressListener(mock(ProgressListener.class));
        importer.setDetailProgressListener(mock(IntegerProgressListener.class));
        importer.processUploadedFile();
        ImportStatus status = importer.getImportStatus();
        assertThat(status.isSomethingWrong()).as(status.getFilesStatus().stream().map(f -> f.getFilename() + ": " + f.getFaultInfo() + " " + f.getFaultCause()).toList().toString()).isFalse();
        return status;
    }

    @Test
    void contextExcelAndDefinitionImportBack() throws Exception {
        // Defines type IexCar with one string attribute, color, exports all context types of the
        // profile to an in-memory workbook, then deletes the type and checks it is gone before
        // importing.
        ContextTypeDto type = new ContextTypeDto();
        type.setName("IexCar");
        int typeId = context.defineType(P, type);
        ContextAttributeDto attr = new ContextAttributeDto();
        attr.setName("color");
        attr.setContainingTypeId(typeId);
        attr.setDataType(new ContextDataTypeDto("SMART_PARAM", "string", null));
        context.defineAttribute(attr, P);

        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        new ContextExcelExporter().export(xlsx, P, context);
        context.deleteTypeAndItsAttributes(typeId, P);
        assertThat(context.getTypeByName("IexCar", P)).isNull();
        // The anonymous subclass sets the importer's service field and drives the validate and
        // save steps directly; validation of the workbook must report no error before anything is
        // saved.
        new ContextExcelImporter() {
            void run() throws Exception {
                service = context;
                validateData(xlsx, P);
                assertThat(getAllErrors()).isEmpty();
                saveData();
            }
        }.run();
        ContextTypeDto back = context.getTypeByName("IexCar", P);
        assertThat(context.getAllAttributes(back.getId())).extracting(ContextAttributeDto::getName).containsExactly("color");

        // A second round trip goes through the sandbox definition: the whole definition is printed
        // as text, the restored type is deleted again, and the text is parsed and saved back
        // through the sandbox importer.
        String def = DefinitionPrinter.prettyPrinter(new GmoSandboxLoader(new GmoSandboxDao(dataSource)).getDefinition(P, true, true)).print();
        assertThat(def).contains("IexCar");
        context.deleteTypeAndItsAttributes(back.getId(), P);
        sandboxImporter.save(sandboxImporter.prepare(new DefinitionParser(def).parse(), P));
        back = context.getTypeByName("IexCar", P);
        assertThat(context.getAllAttributes(back.getId())).extracting(ContextAttributeDto::getName).containsExactly("color");
        // Removes the type so the profile does not keep it after the test.
        context.deleteTypeAndItsAttributes(back.getId(), P);
    }

    @Test
    void tagsImportBack() throws Exception {
        tags.add(new TagDto("IEX.TAG"));
        String file = export(new ExcelTagToFileProcessor(tags.getAllActiveTags()), FileType.XLSX, "xlsx");
        // Only the tag created here is removed, so the import must bring it back; contains is used
        // because the export holds every active tag.
        tags.remove(tags.get("IEX.TAG").orElseThrow().getId());
        run(new MassTagImporter(file, tagImport, s -> { }));
        assertThat(tags.getAllActiveTags()).extracting(TagDto::getName).contains("IEX.TAG");
    }

    @Test
    void parametersImportBackFromExcelZip() throws Exception {
        ParameterDto def = parameter("iex.par");
        def.getInputLevels().get(0).setProperty("policy.code");
        ParameterDto p = parameters.createParameter(def, P);
        // The row a, 1 is added inside a bound work session, and the check after reject() below
        // shows the parameter lived only in that open session.
        binder.computeWithBoundSession(false, () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[] {"a", "1"})));
        String zip = export(new ExcelParameterToFileProcessor(List.of(p.getId()), mpService), FileType.ZIP, "zip");
        reject();
        assertThat(parameters.getCurrentParameter("iex.par", P)).isNull();
        run(new MassParameterImporter(zip, s -> { }, parameterImport, P));
        ParameterDto back = parameters.getCurrentParameter("iex.par", P);
        // Only the first two cells are compared, as the returned row array may hold more values
        // than the two written.
        assertThat(mpService.find(back.getId(), new MatrixFilter(), new OffsetPageRequest(0, 9)))
                .extracting(e -> Arrays.asList(e.getRow()).subList(0, 2)).containsExactly(List.of("a", "1"));
    }

    @Test
    void parameterCsvKeepsAnEmptyFirstCell() throws Exception {
        ParameterDto p = parameters.createParameter(parameter("iex.csv"), P);
        binder.computeWithBoundSession(false, () -> crud.addRow(new ParameterEntryDto(p.getId(), new String[] {"", "1"})));
        String dir = Files.createTempDirectory("iex") + "/";
        // Written with ; as separator, and the first returned name is the file inside dir; the
        // empty first cell must survive as an empty field, so the only line is exactly ;1.
        String file = new CSVParameterToFileProcessor(p.getId(), mpService, ";").createReportAsFile(dir, mock(ProgressListener.class), P).get(0);
        assertThat(Files.readAllLines(Path.of(dir + file))).containsExactly(";1");
    }

    @Test
    void parameterZipWithoutExcelEndsWithFileStatuses() throws Exception {
        Path zip = Files.createTempDirectory("iex").resolve("in.zip");
        // The zip holds a single empty text entry and no workbook.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
        }
        // This import does not go through run(), whose check fails on any fault; only the absence
        // of an exception on the import status is required.
        MassParameterImporter importer = new MassParameterImporter(zip.toString(), s -> { }, parameterImport, P);
        importer.setProgressListener(mock(ProgressListener.class));
        importer.processUploadedFile();
        assertThat(importer.getImportStatus().getException()).isNull();
    }

    @Test
    void taggedParametersImportBackOverThemselves() throws Exception {
        tags.add(new TagDto("IEX.PTAG"));
        // Both parameters carry the tag IEX.PTAG and are imported back while still present, with
        // no reject in between.
        List<Integer> ids = Stream.of("iex.tag1", "iex.tag2").map(code -> {
            ParameterDto def = parameter(code);
            def.getInputLevels().get(0).setProperty("policy.code");
            def.setCategories(List.of(tags.get("IEX.PTAG").orElseThrow()));
            return parameters.createParameter(def, P).getId();
        }).toList();
        String zip = export(new ExcelParameterToFileProcessor(ids, mpService), FileType.ZIP, "zip");
        run(new MassParameterImporter(zip, s -> { }, parameterImport, P));
        // Importing over themselves must leave the tag listed once, not duplicated.
        assertThat(parameters.getCurrentParameter("iex.tag2", P).getCategories()).extracting(TagDto::getName).containsExactly("IEX.PTAG");
    }

    @Test
    void functionsImportBack() throws Exception {
        FunctionDto f = new FunctionDto(0, "iex.fn", FunctionType.GROOVY.code());
        f.setImpl(FunctionFactory.createFunctionBody(FunctionType.GROOVY, List.of("ctx"), "return 7\n"));
        int id = functions.createOrUpdateFunction(f, P);
        // The processor reads each function's definition from the database through the mpService
        // method reference.
        String zip = export(new ExcelFunctionToFileProcessor(List.of(id), mpService::getFunctionDefinitionFromDB), FileType.ZIP, "zip");
        reject();
        // Fixed screen storage for the importer: it always reports profile DEFAULT, and setting a
        // profile has no effect.
        GuiStorage gui = new GuiStorage() {
            public String getCurrentProfileCode() {
                return P;
            }

            public void setCurrentProfileCode(String code) {
            }
        };
        run(new MassFunctionImporter(zip, regions, s -> { }, functionImport, gui, importTagUtils));
        // The imported body must equal the original exactly, trailing newline included.
        assertThat(perspective.getFunction("iex.fn", P).getImpl().getBody()).isEqualTo("return 7\n");
    }

    @Test
    void regionsImportBack() throws Exception {
        regions.save(new RegionDto("iex.reg"), P);
        // only this test's region: other regions of the shared profile may have scheduled versions, which an import does not overwrite
        RegionService own = (RegionService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RegionService.class}, (x, m, a) ->
                m.getName().equals("getAllRegions") ? regions.getAllRegions(P, P).stream().filter(r -> r.getCode().equals("iex.reg")).toList() : m.invoke(regions, a));
        // The export reads its regions through the proxy built above. Its getAllRegions ignores
        // its arguments and returns only iex.reg from profile P, while every other method goes to
        // the real service with its own arguments.
        String file = export(new ExcelRegionToFileProcessor(P, own), FileType.XLSX, "xlsx");
        regions.removeRegionBy(regions.getByCode("iex.reg", P).getId(), P);
        assertThat(regions.getByCode("iex.reg", P)).isNull();
        // Imported with the override configuration; afterwards the region exists again with
        // exactly one version.
        run(new MassRegionImporter(MassRegionImporter.Configuration.createOverrideConfiguration(file, new RegionExcelReader(), s -> { }), regionImport));
        assertThat(regions.getByCode("iex.reg", P)).isNotNull();
        assertThat(regions.getRegionVersion(regions.getByCode("iex.reg", P).getId())).hasSize(1);
    }
}
