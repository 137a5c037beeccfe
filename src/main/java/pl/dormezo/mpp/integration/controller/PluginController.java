/*
 * Declares an HTTP endpoint contract in which a JSON PATCH to /push carries a push request and
 * returns a push response, and Springfox leaves it out of the generated API documentation.
 */
package pl.dormezo.mpp.integration.controller;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import pl.dormezo.mpp.integration.model.plugin.HyperonApiPushRequest;
import pl.dormezo.mpp.integration.model.plugin.HyperonApiPushResponse;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RequestMapping("/push")
public interface PluginController {

    /**
     * With no path of its own, this method answers at /push itself, and Spring only matches
     * requests whose content type is JSON.
     */
    @PatchMapping(produces = {MediaType.APPLICATION_JSON_VALUE}, consumes = {MediaType.APPLICATION_JSON_VALUE})
    HyperonApiPushResponse upload(HyperonApiPushRequest pushRequest);
}
