/*
 * Handles REST calls that change or search the entries of a parameter within a work session. Every
 * handler takes the same path: it logs the request with the current user and answers an absent
 * body through the resolver's matching empty-request method. Otherwise it passes the session id,
 * the parameter identifier and the fields of that operation to ParameterEntryApiService, logs the
 * result, and lets the resolver turn it into a ResponseEntity. The service and the resolver are
 * the only shared state; both are set once in the constructor. HTTP status codes are chosen in the
 * resolver, not in this class.
 */
package pl.dormezo.mpp.integration.controller;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryAppendRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryDeleteRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryInsertRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntrySearchRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryTruncateRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryUpdateRequest;
import pl.dormezo.mpp.integration.model.parameterentry.SearchConfiguration;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntryApiResult;
import pl.dormezo.mpp.integration.model.parameterentry.response.HyperonParameterEntrySearchResult;
import pl.dormezo.mpp.integration.service.parameter.entry.ParameterEntryApiService;
import pl.dormezo.mpp.integration.service.parameter.entry.ResponseEntityResolver;
import pl.dormezo.mpp.integration.util.HyperonApiJsonBuilder;

/**
 * Package-private controller for parameter entries; each operation answers a missing body through
 * the resolver and otherwise turns the service result into an HTTP response.
 */
@Slf4j
@RestController
class ParameterEntryControllerImpl implements ParameterEntryController {

    /**
     * Assigned only in the constructor; every handler hands its work to this service.
     */
    private ParameterEntryApiService parameterEntryApiService;

    /**
     * Holds every status decision, with one method per operation for an absent body and one for a
     * service result.
     */
    private ResponseEntityResolver responseEntityResolver;

    /**
     * Package-private like the class; Spring supplies both beans, and the JSON builder is kept
     * only inside the resolver.
     */
    @Autowired
    ParameterEntryControllerImpl(ParameterEntryApiService parameterEntryApiService, HyperonApiJsonBuilder jsonBuilder) {
        this.parameterEntryApiService = parameterEntryApiService;

        // The resolver is built here from the injected JSON builder rather than injected itself,
        // so each controller instance has its own.
        this.responseEntityResolver = new ResponseEntityResolver(jsonBuilder);
    }

    /**
     * required = false lets a request without a body reach the handler as null, so the check below
     * can answer it through the resolver instead of Spring rejecting it.
     */
    @Override
    public ResponseEntity<HyperonParameterEntryApiResult> insert(@Validated @RequestBody(required = false) HyperonParameterEntryInsertRequest insertRequest) {
        // Not guarded by isDebugEnabled, so the current user name is looked up on every call even
        // with debug off, and an absent body is logged as null.
        log.debug("API call: insertEntries, insertRequest:{}, currentUser:{}", insertRequest, LoginHelper.getCurrentUserName());

        if (insertRequest == null) {
            return responseEntityResolver.resolveEmptyInsertRequest();
        }

        // The session id is passed as given, with no default applied here, and all entries go to
        // the service in one call.
        HyperonParameterEntryApiResult insertResult = parameterEntryApiService.insertEntries(
                insertRequest.getSid(),
                insertRequest.getParameterIdentifier(),
                insertRequest.getEntries()
        );

        // Logged only after the service returns, so an exception from the service skips both this
        // line and the resolver.
        log.debug("API call: insertEntries, insertRequest:{}, currentUser:{}, result:{}", insertRequest, LoginHelper.getCurrentUserName(), insertResult);

        return responseEntityResolver.resolveInsertResult(insertResult);
    }

    @Override
    public ResponseEntity<HyperonParameterEntryApiResult> append(@Validated @RequestBody(required = false) HyperonParameterEntryAppendRequest appendRequest) {
        log.debug("API call: append, appendRequest:{}, currentUser:{}", appendRequest, LoginHelper.getCurrentUserName());

        // Each operation has its own empty-request method on the resolver, so the example shown in
        // the message can differ per operation.
        if (appendRequest == null) {
            return responseEntityResolver.resolveEmptyAppendRequest();
        }

        // Append and update pass the same key and values; only the service method and the resolver
        // method differ.
        HyperonParameterEntryApiResult appendResult = parameterEntryApiService.appendEntries(
                appendRequest.getSid(),
                appendRequest.getParameterIdentifier(),
                appendRequest.getKey(),
                appendRequest.getValues()
        );

        log.debug("API call: append, appendRequest:{}, currentUser:{}, result:{}", appendRequest, LoginHelper.getCurrentUserName(), appendResult);

        return responseEntityResolver.resolveAppendResult(appendResult);
    }

    @Override
    public ResponseEntity<HyperonParameterEntryApiResult> update(@Validated @RequestBody(required = false) HyperonParameterEntryUpdateRequest updateRequest) {
        log.debug("API call: update, updateRequest:{}, currentUser:{}", updateRequest, LoginHelper.getCurrentUserName());

        // A null body is answered before any field is read, so the getters below never run on
        // null.
        if (updateRequest == null) {
            return responseEntityResolver.resolveEmptyUpdateRequest();
        }

        HyperonParameterEntryApiResult updateResult = parameterEntryApiService.updateEntries(
                updateRequest.getSid(),
                updateRequest.getParameterIdentifier(),
                updateRequest.getKey(),
                updateRequest.getValues()
        );

        log.debug("API call: update, updateRequest:{}, currentUser:{}, result:{}", updateRequest, LoginHelper.getCurrentUserName(), updateResult);

        return responseEntityResolver.resolveUpdateResult(updateResult);
    }

    /**
     * Handled like insert: the same null check, then one service call and one resolver call.
     */
    @Override
    public ResponseEntity<HyperonParameterEntryApiResult> truncate(@Validated @RequestBody(required = false) HyperonParameterEntryTruncateRequest truncateRequest) {
        log.debug("API call: truncate, truncateRequest:{}, currentUser:{}", truncateRequest, LoginHelper.getCurrentUserName());

        if (truncateRequest == null) {
            return responseEntityResolver.resolveEmptyTruncateRequest();
        }

        // Truncate takes only the session id and the parameter identifier; no key limits which
        // entries are affected.
        HyperonParameterEntryApiResult truncateResult = parameterEntryApiService.truncateEntries(
                truncateRequest.getSid(),
                truncateRequest.getParameterIdentifier()
        );

        log.debug("API call: truncate, truncateRequest:{}, currentUser:{}, result:{}", truncateRequest, LoginHelper.getCurrentUserName(), truncateResult);

        return responseEntityResolver.resolveTruncateResult(truncateResult);
    }

    @Override
    public ResponseEntity<HyperonParameterEntryApiResult> delete(@RequestBody(required = false) HyperonParameterEntryDeleteRequest deleteRequest) {
        log.debug("API call: delete, deleteRequest:{}, currentUser:{}", deleteRequest, LoginHelper.getCurrentUserName());

        if (deleteRequest == null) {
            return responseEntityResolver.resolveEmptyDeleteRequest();
        }

        // Delete passes a key but no values.
        HyperonParameterEntryApiResult deleteResult = parameterEntryApiService.deleteEntries(
                deleteRequest.getSid(),
                deleteRequest.getParameterIdentifier(),
                deleteRequest.getKey()
        );

        log.debug("API call: delete, deleteRequest:{}, currentUser:{}, result:{}", deleteRequest, LoginHelper.getCurrentUserName(), deleteResult);

        return responseEntityResolver.resolveDeleteResult(deleteResult);
    }

    /**
     * Search returns its own result type rather than the shared entry result used by the changing
     * operations.
     */
    @Override
    public ResponseEntity<HyperonParameterEntrySearchResult> find(@Validated @RequestBody(required = false) HyperonParameterEntrySearchRequest searchRequest) {
        log.debug("API call: find, searchRequest:{}, currentUser:{}", searchRequest, LoginHelper.getCurrentUserName());

        if (searchRequest == null) {
            return responseEntityResolver.resolveEmptySearchRequest();
        }

        // A missing search configuration becomes a new default SearchConfiguration, so the service
        // never receives null for it; the levels pass through unchanged, null included.
        HyperonParameterEntrySearchResult searchResult = parameterEntryApiService.searchEntries(
                searchRequest.getSid(),
                searchRequest.getParameterIdentifier(),
                searchRequest.getLevels(),
                searchRequest.getSearchConfiguration() == null ? new SearchConfiguration() : searchRequest.getSearchConfiguration()
        );

        log.debug("API call: find, searchRequest:{}, currentUser:{}, result:{}", searchRequest, LoginHelper.getCurrentUserName(), searchResult);

        // A separate resolver method maps the search result, because its type differs from that of
        // the other operations.
        return responseEntityResolver.resolveSearchResult(searchResult);
    }
}
