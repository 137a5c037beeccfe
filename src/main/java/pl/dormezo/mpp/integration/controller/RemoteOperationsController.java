/*
 * Declares REST endpoints under /remoteOperations that act on a backend work session addressed by
 * its sid. They create a session with a time to live, truncate or add rows of a parameter within
 * it, and then publish or reject it with an optional message. createWorkSession returns the int
 * sid that every other call here takes as its first argument.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.objects.HyperonElementIdentifier;
import pl.dormezo.mpp.integration.model.objects.HyperonParameterData;
import pl.dormezo.mpp.integration.model.objects.MpServiceResult;
import pl.dormezo.mpp.integration.model.objects.SessionMessage;

@RequestMapping("/remoteOperations")
@Api(value = "Remote Operations", tags = "Remote Operations")
public interface RemoteOperationsController {

    @PostMapping("/createWorkSession")
    @ApiOperation("creates backend work session")
    int createWorkSession(@ApiParam(required = true) Integer ttlSeconds);

    /**
     * SessionMessage carries no required flag, matching the "optional message" text, while sid is
     * marked required.
     */
    @PostMapping("/publishWorkSession/{sid}")
    @ApiOperation("publishes given work session with optional message")
    MpServiceResult publishWorkSession(@ApiParam(required = true) int sid, SessionMessage message);

    @PostMapping("/rejectWorkSession/{sid}")
    @ApiOperation("rejects given work session with optional message")
    MpServiceResult rejectWorkSession(@ApiParam(required = true) int sid, SessionMessage message);

    /**
     * Here a parameter is named by a HyperonElementIdentifier, not by the numeric parameter id
     * that ParameterController.truncateRows takes.
     */
    @PostMapping("/truncateParameterRows/{sid}")
    @ApiOperation("truncates all rows in given parameter")
    MpServiceResult truncateRows(@ApiParam(required = true) int sid, @ApiParam(required = true) HyperonElementIdentifier identifier);

    @PostMapping("/addParameterRows/{sid}")
    @ApiOperation("adds given rows into given parameter")
    MpServiceResult addRows(@ApiParam(required = true) int sid, @ApiParam(required = true) HyperonParameterData parameterData);

}
