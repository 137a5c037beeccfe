/*
 * Declares the REST contract that returns function details as JSON, wrapped in a ResponseEntity so
 * the implementation can also set the HTTP status.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.function.HyperonApiGetFunctionRequest;
import pl.dormezo.mpp.integration.model.function.HyperonApiGetFunctionResponse;

@RequestMapping("/function")
@Api(value = "Function", tags = "Function")
public interface FunctionController {

    /**
     * Maps GET on /function itself, with no sub-path. According to the notes, a null or empty id
     * list in the request returns the details of every function rather than of none.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation(
        value = "Get function details",
        notes = "returns function details from given ids or all function details if ids list is null or empty"
    )
    ResponseEntity<HyperonApiGetFunctionResponse> getFunction(@ApiParam(
        value = "function ids to get their details",
        required = true) final HyperonApiGetFunctionRequest request);
}
