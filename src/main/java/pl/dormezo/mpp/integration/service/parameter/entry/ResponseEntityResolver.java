/*
 * Works with RequestExampleFactory and the JSON builder. Each empty-request method serializes the
 * matching sample into an error message. Each result method passes its result through resolve, and
 * all of those result methods have the same body. Search has its own result type, so its
 * bad-request path is written out rather than going through badRequest.
 */
package pl.dormezo.mpp.integration.service.parameter.entry;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntryApiResult;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntrySearchResult;
import pl.dormezo.mpp.integration.service.parameter.RequestExampleFactory;
import pl.dormezo.mpp.integration.util.HyperonApiJsonBuilder;

/**
 * Turns parameter entry results into HTTP responses: a missing body is 400 with an example request,
 * an error result 412, anything else 200.
 */
public class ResponseEntityResolver {

    private final HyperonApiJsonBuilder jsonBuilder;
    /**
     * Created here, not injected. The factory holds no instance state, so one instance serves
     * every call.
     */
    private final RequestExampleFactory examples = new RequestExampleFactory();

    public ResponseEntityResolver(HyperonApiJsonBuilder jsonBuilder) {
        this.jsonBuilder = jsonBuilder;
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveEmptyInsertRequest() {
        return badRequest(examples.getInsertRequestExample());
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveEmptyAppendRequest() {
        return badRequest(examples.getAppendRequestExample());
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveEmptyUpdateRequest() {
        return badRequest(examples.getUpdateRequestExample());
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveEmptyTruncateRequest() {
        return badRequest(examples.getTruncateRequestExample());
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveEmptyDeleteRequest() {
        return badRequest(examples.getDeleteRequestExample());
    }

    public ResponseEntity<HyperonParameterEntrySearchResult> resolveEmptySearchRequest() {
        // Mirrors badRequest but builds a search result, because badRequest is typed to the entry
        // result.
        return new ResponseEntity<>(new HyperonParameterEntrySearchResult()
                .withErrorMessage(jsonBuilder.getBadRequestFormatMessage(examples.getSearchRequestExample())), HttpStatus.BAD_REQUEST);
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveInsertResult(HyperonParameterEntryApiResult result) {
        return resolve(result);
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveAppendResult(HyperonParameterEntryApiResult result) {
        return resolve(result);
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveUpdateResult(HyperonParameterEntryApiResult result) {
        return resolve(result);
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveTruncateResult(HyperonParameterEntryApiResult result) {
        return resolve(result);
    }

    public ResponseEntity<HyperonParameterEntryApiResult> resolveDeleteResult(HyperonParameterEntryApiResult result) {
        return resolve(result);
    }

    public ResponseEntity<HyperonParameterEntrySearchResult> resolveSearchResult(HyperonParameterEntrySearchResult result) {
        return resolve(result);
    }

    /**
     * If the example cannot be serialized, getBadRequestFormatMessage throws IllegalStateException
     * and no response is built.
     */
    private ResponseEntity<HyperonParameterEntryApiResult> badRequest(Object example) {
        return new ResponseEntity<>(new HyperonParameterEntryApiResult()
                .withErrorMessage(jsonBuilder.getBadRequestFormatMessage(example)), HttpStatus.BAD_REQUEST);
    }

    private <T extends HyperonApiResult> ResponseEntity<T> resolve(T result) {
        // Only isErrorResult decides the status. A result flagged as an error yields 412
        // PRECONDITION_FAILED, any other result 200, and the body is the result unchanged.
        return new ResponseEntity<>(result, result.isErrorResult() ? HttpStatus.PRECONDITION_FAILED : HttpStatus.OK);
    }
}
