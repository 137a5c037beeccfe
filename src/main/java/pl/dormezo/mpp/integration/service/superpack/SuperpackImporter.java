/*
 * Accepts an uploaded superpack zip, stores it in a temporary directory and imports the stored
 * copy. importSuperpack calls saveFiles, which rejects a missing upload, and then
 * checkIfCorrectAndSave. That method accepts only names ending in ".zip", copies the upload under
 * tmpDir and passes its absolute path to a RestSuperpackImporter built with the injected
 * ServiceProvider. The importer's collected nodes come back, and their import status is the public
 * result.
 */
package pl.dormezo.mpp.integration.service.superpack;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import pl.dormezo.mpp.superpack.imports.PackImportStatus;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;

@Component
class SuperpackImporter {

    private static final Logger log = LoggerFactory.getLogger(SuperpackImporter.class);
    private final ServiceProvider serviceProvider;

    SuperpackImporter(@Qualifier("serviceProviderImpl") ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * @param inputFile existing zip archive
     * @param tmpDir temporary file directory to put file
     * @return parsed import result
     */
    PackImportStatus importSuperpack(MultipartFile inputFile, String tmpDir) throws IOException {
        final var nodes = saveFiles(tmpDir, inputFile);

        return nodes.getImportStatus();
    }

    private PackNodes saveFiles(String tmpDir, MultipartFile inputFile) throws IOException {
        // Null and empty uploads fail the same way, with an OblevikRuntimeException, before
        // anything is written to disk.
        if (inputFile == null || inputFile.isEmpty()) {
            throw new OblevikRuntimeException("'file' header element must define imported superpack");
        }

        return checkIfCorrectAndSave(tmpDir, inputFile.getOriginalFilename(), inputFile);
    }

    private PackNodes checkIfCorrectAndSave(String tmpDir,
                                            String fileName,
                                            MultipartFile inputFile) throws IOException {
        // The check is case-sensitive, so "pack.ZIP" is rejected; a null original filename fails
        // here with a NullPointerException.
        if (fileName.endsWith(".zip")) {
            // keep only the last name element so the upload stays inside tmpDir
            final var path = Paths.get(tmpDir, Paths.get(fileName).getFileName().toString());
            // For an upload named "x/../pack.zip" the bytes land in tmpDir/pack.zip, and an
            // earlier file of that name is overwritten.
            FileUtils.copyInputStreamToFile(inputFile.getInputStream(), path.toFile());
            log.info("File uploaded to {}", path.toAbsolutePath());

            return importSuperpack(path.toAbsolutePath());
        }

        throw new OblevikRuntimeException("Incorrect file - must be zip");
    }

    private PackNodes importSuperpack(Path absolutePath) {
        // The nodes are read from the same importer instance after its import call returns.
        final var importer = new RestSuperpackImporter(new SuperpackFile(absolutePath.toString()), serviceProvider);
        importer.importSuperpack();

        return importer.getNodes();
    }

}
