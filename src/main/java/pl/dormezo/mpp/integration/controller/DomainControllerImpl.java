/*
 * Answers a request for all domain paths in a profile by passing the profile code straight to
 * DomainPathService and wrapping the returned collection, unchanged, in a GetAllPathsResponse.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.mpp.integration.model.domain.GetAllPathsResponse;
import pl.dormezo.mpp.mp.service.domain.DomainPathService;

@Slf4j
@RestController
public class DomainControllerImpl implements DomainController {

    private final DomainPathService pathService;

    @Autowired
    public DomainControllerImpl(DomainPathService pathService) {
        this.pathService = pathService;
    }

    @Override
    public GetAllPathsResponse getAllPaths(String profileCode) {
        log.debug("getting all domain paths in profile:{}", profileCode);

        Collection<String> paths = pathService.getAll(profileCode);

        // size() is called on the service result, so the service is expected to return a
        // collection rather than null.
        log.debug("got {} paths", paths.size());

        return new GetAllPathsResponse(paths);
    }
}
