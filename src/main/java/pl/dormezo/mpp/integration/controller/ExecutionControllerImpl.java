/*
 * Runs a batch of elements against one shared context. It first copies every key/value property
 * from the request's ctx into a fresh OblevikContext. Then, in request order, it validates each
 * element, hands it together with that same context instance to ExecutionService, and pairs the
 * element with whatever object comes back. The list of pairs is returned only after every element
 * has run.
 */
package pl.dormezo.mpp.integration.controller;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import io.oblevik.runtime.core.OblevikContext;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.integration.model.execution.MppCtxProperty;
import pl.dormezo.mpp.integration.model.execution.MppElement;
import pl.dormezo.mpp.integration.model.execution.MppExecutionData;
import pl.dormezo.mpp.integration.model.execution.MppExecutionResult;
import pl.dormezo.mpp.integration.service.execution.ExecutionService;

@Slf4j
@RestController
public class ExecutionControllerImpl implements ExecutionController {

    private final ExecutionService executionService;

    @Autowired
    public ExecutionControllerImpl(ExecutionService executionService) {
        this.executionService = executionService;
    }

    public List<MppExecutionResult> execute(@RequestBody MppExecutionData executionData){
        log.debug("execute called {}", executionData);

        List<MppExecutionResult> result = new ArrayList<>();

        OblevikContext ctx = prepareContext(executionData);


        // Validation runs per element inside the loop. With elements [A, B], where B is a domain
        // object lacking an attribute code, A has already been executed when B throws
        // IllegalArgumentException, and no result list is returned.
        for (MppElement element : executionData.getElements()) {
            validateElementData(element);

            Object elementExecResult = executionService.execute(element, ctx);

            result.add(new MppExecutionResult(element, elementExecResult));
        }

        log.debug("execution ended, result:{}", result);

        return result;
    }

    private void validateElementData(MppElement element) {
        if (MpElementType.DOMAIN_OBJECT == element.getType()) {
            validateDomainData(element);
        }
    }

    private void validateDomainData(MppElement domainElement) {
        // StringUtils.isEmpty counts null and "" as missing but lets a whitespace-only code
        // through; only DOMAIN_OBJECT elements need both codes.
        if (StringUtils.isEmpty(domainElement.getProfileCode())
                || StringUtils.isEmpty(domainElement.getAttributeCode())) {
            throw new IllegalArgumentException("profile code and attribute code are necessary for domain execution");
        }
    }

    private OblevikContext prepareContext(@RequestBody MppExecutionData executionData) {
        OblevikContext ctx = new OblevikContext();
        // Properties are set in list order onto a context created per call, so no values carry
        // over from earlier requests.
        for (MppCtxProperty property : getProperties(executionData)) {
            ctx.set(property.getKey(), property.getValue());
        }
        return ctx;
    }

    private List<MppCtxProperty> getProperties(@RequestBody MppExecutionData executionData) {
        return executionData.getCtx().getProperties();
    }
}
