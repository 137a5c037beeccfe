/*
 * Declares REST endpoints under /parameter/entry that change or read the rows of a parameter
 * matrix. Insert and append add values, update and delete first find the entries that begin with
 * the given key values, truncate clears every entry, and find searches. The five changing calls
 * all return HyperonParameterEntryApiResult, while find returns HyperonParameterEntrySearchResult,
 * each inside a ResponseEntity.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryAppendRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryDeleteRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryInsertRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntrySearchRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryTruncateRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryUpdateRequest;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntryApiResult;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntrySearchResult;

@RequestMapping("/parameter/entry")
@Api(value = "Parameter Entry", tags = "Parameter Entry")
public interface ParameterEntryController {

    /**
     * Insert and append share the same operation text and result type and differ only in path and
     * request type, so the difference between them lies in the request classes and the
     * implementation.
     */
    @PostMapping("/insert")
    @ApiOperation("adds given values to matrix")
    ResponseEntity<HyperonParameterEntryApiResult> insert(@ApiParam(required = true) HyperonParameterEntryInsertRequest request);

    @PostMapping("/append")
    @ApiOperation("adds given values to matrix")
    ResponseEntity<HyperonParameterEntryApiResult> append(@ApiParam(required = true) HyperonParameterEntryAppendRequest request);

    /**
     * Update is the only PUT here; every other endpoint, including delete, truncate and find, is a
     * POST.
     */
    @PutMapping("/update")
    @ApiOperation("Finds entries in parameter matrix beginning with given key value and updates them with given values")
    ResponseEntity<HyperonParameterEntryApiResult> update(@ApiParam(required = true) HyperonParameterEntryUpdateRequest request);

    @PostMapping("/truncate")
    @ApiOperation("Removes all entries from given parameter")
    ResponseEntity<HyperonParameterEntryApiResult> truncate(@ApiParam(required = true) HyperonParameterEntryTruncateRequest request);

    /**
     * According to the operation text, matching is on the key values that entries begin with, so
     * one request can remove several entries; find can show beforehand which entries a key would
     * match.
     */
    @PostMapping("/delete")
    @ApiOperation("Finds entries in parameter matrix beginning with key values and removes them")
    ResponseEntity<HyperonParameterEntryApiResult> delete(@ApiParam(required = true) HyperonParameterEntryDeleteRequest request);

    @PostMapping("/find")
    @ApiOperation("Finds entries in parameter matrix")
    ResponseEntity<HyperonParameterEntrySearchResult> find(@ApiParam(required = true) HyperonParameterEntrySearchRequest request);

}
