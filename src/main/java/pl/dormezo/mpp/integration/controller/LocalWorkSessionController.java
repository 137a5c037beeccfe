/*
 * Declares the REST contract for getting a local work session id. According to the operation text,
 * an existing session is reused and a new one is created otherwise.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.workSession.local.HyperonApiGetOrCreateSessionResponse;

@RequestMapping("/workSession/local")
@Api(value = "Local Work Session", tags = "Local Work Session")
public interface LocalWorkSessionController {

    /**
     * Takes no input and returns the session id as JSON inside a ResponseEntity.
     */
    @PostMapping(value = "/getOrCreate", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns id of existing or newly created work session")
    ResponseEntity<HyperonApiGetOrCreateSessionResponse> getOrCreate();
}
