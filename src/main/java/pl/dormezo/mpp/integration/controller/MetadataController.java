/*
 * Declares read-only REST endpoints that return metadata for profiles, regions and functions, each
 * as a JSON ResponseEntity. Three endpoints cover one kind each, while /all returns all three
 * kinds in a single response, so a client that needs everything can make one call instead of
 * three.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetFunctionsResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetMetadataResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetProfilesResponse;
import pl.dormezo.mpp.integration.model.metadata.HyperonApiGetRegionsResponse;

@RequestMapping("/metadata")
@Api(value = "Metadata", tags = "Metadata")
public interface MetadataController {

    /**
     * Each GET under /metadata takes no input and lists every existing item of its kind, so the
     * response grows with the number of stored profiles, regions or functions.
     */
    @GetMapping(value = "/profiles", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns all existing profile's metadata")
    ResponseEntity<HyperonApiGetProfilesResponse> profiles();

    @GetMapping(value = "/regions", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns all existing region's metadata")
    ResponseEntity<HyperonApiGetRegionsResponse> regions();

    @GetMapping(value = "/functions", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns all existing function's metadata")
    ResponseEntity<HyperonApiGetFunctionsResponse> functions();

    @GetMapping(value = "/all", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("returns all profiles, regions and functions metadata")
    ResponseEntity<HyperonApiGetMetadataResponse> all();

}
