/*
 * Declares the REST contract for reading the domain paths of one profile. An implementing bean
 * supplies the behaviour, while the mappings here fix the URL and the Swagger description.
 */
package pl.dormezo.mpp.integration.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.domain.GetAllPathsResponse;

@RequestMapping("/domain")
@Api(value = "Domain", tags = "Domain")
public interface DomainController {

    /**
     * The profile code comes from the URL segment, so a GET to /domain/ABC/paths asks for the
     * paths of profile ABC.
     */
    @GetMapping("/{profileCode}/paths")
    @ApiOperation(
        value = "Get all domain paths",
        notes = "Get all available domain paths from given provile"
    )
    GetAllPathsResponse getAllPaths(@ApiParam(value = "profile code from which domain will be taken", required = true)
                                    @PathVariable String profileCode);
}
