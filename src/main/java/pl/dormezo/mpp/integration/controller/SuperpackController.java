/*
 * Declares REST endpoints under /superpack that export and import a superpack, each taking one
 * multipart file in a field named file.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/superpack")
@Api(value = "Superpack", tags = "Superpack")
public interface SuperpackController {

    /**
     * Download takes a pack.xml configuration as the upload and answers with a zip.
     * ResponseEntity<?> leaves the body type open to the implementation.
     */
    @PostMapping(value = "/download", consumes = "multipart/form-data", produces = "application/zip")
    @ApiOperation("export Superpack")
    ResponseEntity<?> download(@ApiParam(
            value = "superpack configuration file known as pack.xml, can be located in every superpack " +
                    "zip file or downloaded from Hyperon Studio",
            required = true)
                               @RequestParam("file") MultipartFile file);

    /**
     * Upload takes the superpack zip itself and reports its outcome as a String body.
     */
    @PostMapping(value = "/upload", consumes = "multipart/form-data")
    @ApiOperation("import Superpack")
    ResponseEntity<String> upload(@ApiParam(value = "superpack zip file", required = true) @RequestParam("file") MultipartFile file);
}
