/*
 * Serves function definitions. When the request carries an id collection, only those functions are
 * fetched from FunctionApiService; otherwise all of them are fetched. The result is wrapped in a
 * response that is always returned with HTTP 200 OK. The current user name is read from
 * LoginHelper only for the entry and exit log lines.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.function.GetFunctionDto;
import pl.dormezo.mpp.integration.model.function.HyperonApiGetFunctionRequest;
import pl.dormezo.mpp.integration.model.function.HyperonApiGetFunctionResponse;
import pl.dormezo.mpp.integration.service.function.FunctionApiService;

@Slf4j
@RestController
public class FunctionControllerImpl implements FunctionController {

    private final FunctionApiService functionApiService;

    @Autowired
    public FunctionControllerImpl(FunctionApiService functionApiService) {
        this.functionApiService = functionApiService;
    }

    @Override
    public ResponseEntity<HyperonApiGetFunctionResponse> getFunction(HyperonApiGetFunctionRequest getFunctionRequest) {
        log.debug("api: enter getFunction, user:{}, request:{}", LoginHelper.getCurrentUserName(), getFunctionRequest);

        // The choice tests only for null, so an empty but non-null id collection goes to
        // getFunctions rather than falling back to getAllFunctions.
        Collection<GetFunctionDto> functions = getFunctionRequest.getIds() != null ?
                functionApiService.getFunctions(getFunctionRequest.getIds()) : functionApiService.getAllFunctions();

        HyperonApiGetFunctionResponse response = new HyperonApiGetFunctionResponse(functions);

        log.debug("api: leave getFunction, user:{}, response:{}", LoginHelper.getCurrentUserName(), response);

        return new ResponseEntity<>(response, HttpStatus.OK);
    }
}
