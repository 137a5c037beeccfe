/*
 * Turns an uploaded pack XML into an offline export zip. download makes a work directory, and
 * savePackXML stores the upload there as pack.xml and checks it against the XSD schemas. The
 * second exportSuperPack then reads the XML back, rebuilds the step list and zips the export into
 * the same directory. Steps are found by unmarshalling MppPack with JAXB and matching each parsed
 * step to one of MppPack's nested classes. Each match becomes an initialised RestPackStepBean.
 */
package pl.dormezo.mpp.ui.administration.superpack.export.rest;

import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.export.SuperpackProcessor;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.RestPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiExportServiceProvider;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiExportServiceProviderImpl;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiSuperpackProcessor;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.WorkDirUtils;
import pl.dormezo.mpp.utils.xml.XMLValidator;

/**
 * Serves POST /superpack/download for SuperpackFileUpload: takes a multipart "file" holding the pack
 * XML and answers with the exported zip as an attachment, or 500 with the error message.
 */
@Component
public class SuperPackFileDownload {
    private static final Logger log = LoggerFactory.getLogger(SuperPackFileDownload.class);
    /**
     * Shared by every request. It is passed to GuiSuperpackProcessor for the export and is asked
     * for the FilterSerializator each step bean needs.
     */
    private final GuiExportServiceProvider serviceProvider;

    @Autowired
    public SuperPackFileDownload(GuiExportServiceProviderImpl serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public ResponseEntity<?> download(
        @ApiParam(value = "superpack configuration file", required = true) @RequestParam("file") MultipartFile inputFile
    ) {
        // A work directory is made on each call, and both pack.xml and the zip are written into
        // it.
        String tmpDir = WorkDirUtils.createNewWorkDirectory();
        return exportSuperPack(tmpDir, inputFile);
    }

    /**
     * IOException and OblevikRuntimeException both become 500, with the exception message as the
     * body. Validation failures in savePackXML arrive here as OblevikRuntimeException.
     */
    private ResponseEntity<?> exportSuperPack(String tmpDir, MultipartFile inputFile)  {
        try {
            String xmlPath = savePackXML(tmpDir, inputFile);
            if(Objects.nonNull(xmlPath)) {
                return exportSuperPack(tmpDir, xmlPath);
            }
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        } catch(IOException | OblevikRuntimeException e) {
            log.error("", e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private ResponseEntity<?> exportSuperPack(String tmpDir, String xmlPath) throws IOException {
        // The pack file is read twice: as raw text here for the processor, and again through
        // SuperpackFile in getImportActions to build the step beans.
        String xml = FileUtils.readFileToString(new File(xmlPath), Charset.forName("UTF-8"));
        List<BasicPackStepBean> importAction = getImportActions(xmlPath);
        // The zip name is built from "superpack", a time part and the "offline.zip" extension. It
        // is reused as the download file name in Content-Disposition.
        String zipFileName = FileName.name("superpack").time().ext("offline.zip").get();
        Path zipPath = exportToZip(xml, importAction, zipFileName, tmpDir);
        // The stream over the zip is handed to InputStreamResource, which Spring reads when it
        // writes the response body.
        InputStreamResource resource = new InputStreamResource(new FileInputStream(zipPath.toFile()));
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + zipFileName);
        return new ResponseEntity<>(resource, headers, HttpStatus.OK);
    }

    private Path exportToZip(String xml, List<BasicPackStepBean> importAction, String zipFileName, String path) {
        // The processor gets the raw XML, the step beans, the service provider and the profile
        // code of the current login. The stub listener discards progress. exportToFile writes the
        // zip named zipFileName under path and returns the Path that is streamed back.
        SuperpackProcessor processor = new GuiSuperpackProcessor(xml, importAction, serviceProvider, LoginHelper.getCurrentProfileCode());
        processor.setProcessProgressListener(new StubProcessListener());
        BasicExporter exporter = new BasicExporter(BasicExporter.FileType.ZIP);
        exporter.addFilesProvider(processor);
        return exporter.exportToFile(Paths.get(zipFileName), Paths.get(path));
    }

    private List<BasicPackStepBean> getImportActions(String xmlPath) throws IOException {
        // Steps come from superpackFile.getProcessFile(), the same file validatePack checked,
        // rather than from xmlPath itself.
        SuperpackFile superpackFile = new SuperpackFile(xmlPath);
        List<BasicPackStepBean> result = new ArrayList<>();
        String xml = FileUtils.readFileToString(new File(superpackFile.getProcessFile()), Charset.forName("UTF-8"));
        MppPack mppPack = JAXB.unmarshal(new StringReader(xml), MppPack.class);
        addSteps(result, mppPack);
        return result;
    }

    private void addSteps(List<BasicPackStepBean> result, MppPack mppPack) {
        // getClasses lists MppPack's public member classes, and each parsed step is compared with
        // every one. The match is on exact class, so a step gets at most one bean and a step of
        // any other class is skipped. Result order follows the order of steps in the document.
        List<Class> stepsClass = new ArrayList<>(Arrays.asList(MppPack.class.getClasses()));
        for (Serializable step : mppPack.getCheckNoActiveSessionOrCreateProfileOrSetProfile()) {
            for (Class stepType : stepsClass) {
                addStep(result, step, stepType);
            }
        }
    }

    /**
     * Loads the class again by its name and casts the step to it. It then hands over the name so
     * the bean can create a blank instance of the same type.
     */
    protected void addStep(List<BasicPackStepBean> steps, Serializable step, Class stepType) {
        if (stepType.equals(step.getClass())) {
            try {
                addStep(steps, stepType.getName(), Class.forName(stepType.getName()).cast(step));
            } catch (ClassNotFoundException e) {
                log.error("", e);
            }
        }
    }

    private void addStep(List<BasicPackStepBean> steps, String className, Object stepData) {
        try {
            Class<?> stepClass = Class.forName(className);
            // The bean is built around a fresh no-argument instance of the step type, and initStep
            // then fills it from the parsed step and the provider's serializator. Any reflection
            // failure is logged, and that step is left out of the list.
            RestPackStepBean stepBean = new RestPackStepBean(stepClass.newInstance());
            stepBean.initStep(stepData, serviceProvider.getFilterSerializator());
            steps.add(stepBean);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            log.error("", e);
        }
    }

    private String savePackXML(String tmpDir, MultipartFile inputFile) throws IOException {
        // Null or empty uploads fall through to the exception below. The name check is
        // case-sensitive, so "pack.XML" is rejected.
        if (inputFile != null && (!inputFile.isEmpty())) {
            String fileName = inputFile.getOriginalFilename();
            if (fileName.endsWith(".xml")) {
                // Whatever the upload was called, it is saved as pack.xml in the work directory,
                // and FileUtils overwrites any file already there.
                Path path = Paths.get(tmpDir, "pack.xml");
                FileUtils.copyInputStreamToFile(inputFile.getInputStream(), path.toFile());
                log.info("File uploaded to {}", path.toAbsolutePath());
                SuperpackFile superpackFile = new SuperpackFile(path.toAbsolutePath().toString());

                // The properties file is validated only when SuperpackFile reports properties to
                // define. The pack itself is always validated, and the returned absolute path is
                // what the export reads.
                if (superpackFile.isPropertiesToDefine()) {
                    validateProperties(superpackFile.getPropertiesFile());
                }
                validatePack(superpackFile.getProcessFile());
                return path.toAbsolutePath().toString();
            } else {
                throw new OblevikRuntimeException("Incorrect file - must be xml");
            }
        }
        throw new OblevikRuntimeException("'file' header element must define imported superpack");
    }


    /**
     * A schema violation is rethrown as OblevikRuntimeException with a localised message.
     * IOException propagates as is.
     */
    private void validateProperties(String propertiesFile) throws IOException {
        try (InputStream stream = new FileInputStream(propertiesFile)) {
            XMLValidator.validate(stream, "schema/properties.xsd");
        } catch (SAXException e) {
            log.error("", e);
            throw new OblevikRuntimeException(Messages.message("superpack.exp.properties.error", e.getMessage()));
        }
    }

    /**
     * Uses the same pattern as validateProperties, against schema/mpp-pack.xsd and with the pack
     * error message key.
     */
    private void validatePack(String packFile) throws IOException {
        try (InputStream stream = new FileInputStream(packFile)) {
            XMLValidator.validate(stream, "schema/mpp-pack.xsd");
        } catch (SAXException e) {
            log.error("", e);
            throw new OblevikRuntimeException(Messages.message("superpack.exp.pack.error", e.getMessage()));
        }
    }

    /**
     * Every callback is empty, so export progress is discarded on this path.
     */
    private final class StubProcessListener implements ProcessProgressListener {

        @Override
        public void setSubheadingTotal(int total) {}

        @Override
        public void setHeadTotal(int total) {}

        @Override
        public void processSubheading(int current, String message) {}

        @Override
        public void processIsFinished(String message) {}

        @Override
        public void processHeadPosition(int current, String message) {}
    }
}
