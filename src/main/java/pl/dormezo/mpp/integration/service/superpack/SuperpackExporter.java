/*
 * Builds a downloadable superpack zip from an XML definition file. exportSuperPack reads the XML
 * as UTF-8 and gets the pack steps from the same path through the step extractor. It hands both to
 * a SuperpackProcessor, which serves as the files provider of a ZIP BasicExporter that writes into
 * the temporary directory. The written file is then opened as a stream and returned together with
 * its generated name.
 */
package pl.dormezo.mpp.integration.service.superpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.superpack.export.SuperpackProcessor;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FileName;

@Component
class SuperpackExporter {

    private static final Logger log = LoggerFactory.getLogger(SuperpackExporter.class);
    /**
     * The qualifier picks the bean named exportServiceProviderImpl when several
     * ExportServiceProvider beans exist.
     */
    private final ExportServiceProvider exportServiceProvider;
    private final SuperpackStepExtractor stepExtractor;

    SuperpackExporter(
            @Qualifier("exportServiceProviderImpl") ExportServiceProvider exportServiceProvider,
            SuperpackStepExtractor stepExtractor
    ) {
        this.exportServiceProvider = exportServiceProvider;
        this.stepExtractor = stepExtractor;
    }

    ExportedSuperpackResource exportSuperPack(String tmpDir, String xmlPath) throws IOException {
        final var xml = FileUtils.readFileToString(new File(xmlPath), StandardCharsets.UTF_8);
        final var importAction = stepExtractor.extractSteps(xmlPath);
        // The name combines the "superpack" prefix, a time part and the "offline.zip" extension,
        // so repeated exports into the same directory get distinct names unless they share the
        // time part.
        final var zipFileName = FileName
                .name("superpack")
                .time()
                .ext("offline.zip")
                .get();

        final var zipPath = exportToZip(xml, importAction, zipFileName, tmpDir);
        // The stream is left open so the returned resource can be read later; whoever consumes the
        // resource owns closing it.
        final var resource = new InputStreamResource(new FileInputStream(zipPath.toFile()));

        return new ExportedSuperpackResource(zipFileName, resource);
    }

    private Path exportToZip(String xml, List<BasicPackStepBean> importAction, String zipFileName, String path) {
        SuperpackProcessor processor = new SuperpackProcessor(xml, importAction, exportServiceProvider);
        // Progress events from the processor go to StubExportProcessListener.
        processor.setProcessProgressListener(new StubExportProcessListener());

        BasicExporter exporter = new BasicExporter(BasicExporter.FileType.ZIP);
        exporter.addFilesProvider(processor);
        // The returned Path is the file that exportSuperPack opens as the resource stream.
        return exporter.exportToFile(Paths.get(zipFileName), Paths.get(path));

    }

}
