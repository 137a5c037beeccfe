/*
 * Declares REST endpoints under /workSession/remote that create a remote work session with a time
 * to live and read a session's details by id.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/workSession/remote")
@Api(value = "Remote Work Session", tags = "Remote Work Session")
public interface RemoteWorkSessionController {

    /**
     * The path template carries the time to live in seconds, so POST
     * /workSession/remote/create/600 asks for a session lasting 600 seconds. The new id is
     * returned as a plain int.
     */
    @PostMapping(value = "/create/{ttlSeconds}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns id of newly created remote work session")
    int create(@ApiParam(value = "session's time to live in seconds", required = true) Integer ttlSeconds);

    /**
     * The wildcard ResponseEntity<?> lets the implementation return any body type for the details.
     */
    @GetMapping(value = "/{sid}/details", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns session's details")
    ResponseEntity<?> getSessionDetails(@ApiParam(value = "session's id", required = true) @PathVariable int sid);

}
