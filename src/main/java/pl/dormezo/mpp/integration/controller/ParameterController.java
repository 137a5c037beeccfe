/*
 * Declares REST endpoints under /parameter for editing a parameter through the logged user's
 * active work session. They add the parameter to the session, truncate or add rows by parameter
 * id, and then publish or reject the session; a metadata lookup is also provided.
 * addParameterToWorkSession returns the parameter id that truncateRows and addRows take.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.objects.HyperonParameterRowsData;
import pl.dormezo.mpp.integration.model.objects.MpServiceResult;
import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataRequest;
import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataResponse;

@RequestMapping("/parameter")
@Api(value = "Parameter", tags = "Parameter")
public interface ParameterController {

    @Deprecated
    @GetMapping("/getWorkSession")
    @ApiOperation("returns active work session id")
    int getWorkSession();

    /**
     * The .+ pattern lets the captured code contain dots, so a full code such as a.b.c is matched
     * as one value.
     */
    @GetMapping("/addParameterToWorkSession/{paramCode:.+}")
    @ApiOperation("adds parameter to active work session and returns parameter's id ")
    int addParameterToWorkSession(@ApiParam(value = "parameter's full code", required = true) String paramCode);

    @Deprecated
    @GetMapping("/truncateRows/{paramId}")
    @ApiOperation("truncates all rows from parameter with given id")
    MpServiceResult truncateRows(@ApiParam(value = "parameter's id", required = true) int paramId);

    @Deprecated
    @PostMapping("/addRows/{paramId}")
    @ApiOperation("adds given rows to parameter with given id")
    MpServiceResult addRows(@ApiParam(value = "parameter's id", required = true) int paramId,
            @ApiParam(value = "rows to add", required = true) HyperonParameterRowsData rows);

    @Deprecated
    @GetMapping("/publishWorkSession")
    @ApiOperation("publishes logged user's active work session")
    MpServiceResult publishWorkSession();

    @Deprecated
    @GetMapping("/rejectWorkSession")
    @ApiOperation("rejects logged user's active work session")
    MpServiceResult rejectWorkSession();

    @PostMapping("/metadata")
    @ApiOperation("returns given parameter's metadata")
    ResponseEntity<HyperonParameterMetadataResponse> getParameterMetadata(
            @ApiParam(value = "parameter identifier", required = true) HyperonParameterMetadataRequest request);

}
