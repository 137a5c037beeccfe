/*
 * Declares the REST contract for running parameters, functions or domain objects against a context
 * supplied by the caller, returning their resolved values as JSON; the implementing bean does the
 * work.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.execution.MppExecutionData;
import pl.dormezo.mpp.integration.model.execution.MppExecutionResult;

@RequestMapping("/execution")
@Api(value = "Execution", tags = "Execution")
public interface ExecutionController {

    /**
     * The response is a list of results. According to the operation notes, parameter and domain
     * results carry a ParamValue while a function result may be any object, such as a String or
     * Integer, so clients cannot assume one result type across the list.
     */
    @PostMapping(value = "/execute", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(
        value = "Execute given parameters/functions/domain object for provided context",
        notes = "returns resolved value from parameters/functions/domain for given context. " +
            "Parameters and domain objects return ParamValue object, function may return any object, for example String or Integer"
    )
    List<MppExecutionResult> execute(
        @ApiParam(
            value = "execution data that tells Hyperon what to execute",
            required = true
        )
            MppExecutionData executionData
    );
}
