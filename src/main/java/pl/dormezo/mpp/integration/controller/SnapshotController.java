/*
 * Declares REST endpoints under /snapshot that export data as a zip archive and import such an
 * archive from a multipart upload.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.concurrent.ExecutionException;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import pl.dormezo.mpp.integration.model.snapshot.export.SnapshotExportConfigRequestDto;
import pl.dormezo.mpp.integration.model.snapshot.imp.SnapshotImportResultDto;

@RequestMapping("/snapshot")
@Api(value = "Snapshot", tags = "Snapshot")
public interface SnapshotController {

    /**
     * The request body is optional, so a POST without a body reaches the method with a null
     * configRequest, and the implementation decides the export settings. The result is a zip
     * Resource.
     */
    @PostMapping(value = "/export", produces = "application/zip")
    @ApiOperation("export Snapshot")
    ResponseEntity<Resource> exportSnapshot(
            @ApiParam("export configuration")
            @RequestBody(required = false) SnapshotExportConfigRequestDto configRequest
    ) throws Exception;

    /**
     * Omitted flags take their defaults: autocommit is false, so according to its description the
     * session is not published after import, and considerConfigFile is true. The file must arrive
     * in a multipart field named file. The signature lets ExecutionException and
     * InterruptedException pass out to the web layer.
     */
    @PostMapping(value = "/import", consumes = "multipart/form-data")
    @ApiOperation("import Snapshot")
    ResponseEntity<SnapshotImportResultDto> importSnapshot(
            @ApiParam(value = "snapshot zip file", required = true)
            @RequestParam("file") MultipartFile file,
            @ApiParam(value = "flag that controls session publication after import", defaultValue = "false")
            @RequestParam(value = "autocommit", defaultValue = "false") boolean autocommit,
            @RequestParam(value = "considerConfigFile", defaultValue = "true", required = false) boolean considerConfigFile
    ) throws ExecutionException, InterruptedException;

}
