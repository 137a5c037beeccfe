/*
 * Declares REST endpoints under /workSession that create a remote work session and publish or
 * reject a session by id with a message, exchanging JSON in both directions.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.objects.MpServiceResult;
import pl.dormezo.mpp.integration.model.objects.SessionMessage;

@RequestMapping("/workSession")
@Api(value = "Work Session", tags = "Work Session")
public interface WorkSessionController {

    @Deprecated
    @PostMapping(value = "/create", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns id of newly created remote work session")
    int createWorkSession(@ApiParam(value = "session's time to live in seconds", required = true) Integer ttlSeconds);

    /**
     * The sid in the path picks the session, so POST /workSession/publish/42 publishes session 42.
     * The message parameter is not marked required; reject follows the same pattern.
     */
    @PostMapping(value = "/publish/{sid}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("publishes work session with given id")
    MpServiceResult publishWorkSession(
            @ApiParam(value = "session's id", required = true) int sid,
            @ApiParam("session's publish message") SessionMessage message);

    @PostMapping(value = "/reject/{sid}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("rejects work session with given id")
    MpServiceResult rejectWorkSession(
            @ApiParam(value = "session's id", required = true) int sid,
            @ApiParam("session's reject message") SessionMessage message);
}
