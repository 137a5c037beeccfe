/*
 * Builds fixed sample request objects, one per parameter API operation, to embed in error replies.
 * Every sample first goes through fill, which sets the same session id and parameter identifier.
 * Each then gets only the fields its operation uses: entries for insert, a key and values for
 * append and update, a key alone for delete, and a level map for search. Metadata and truncate get
 * nothing more.
 */
package pl.dormezo.mpp.integration.service.parameter;

import java.util.Collections;

import pl.dormezo.mpp.integration.model.objects.HyperonVersionIdentifier;
import pl.dormezo.mpp.integration.model.parameter.AbstractParameterRequest;
import pl.dormezo.mpp.integration.model.parameter.HyperonParameterMetadataRequest;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryAppendRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryDeleteRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryInsertRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntrySearchRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryTruncateRequest;
import pl.dormezo.mpp.integration.model.parameterentry.HyperonParameterEntryUpdateRequest;

/**
 * Sample requests shown to clients that sent a missing or malformed body.
 */
public class RequestExampleFactory {

    /**
     * These arrays are shared by all samples, not copied, so every sample key and value row holds
     * the same array instance.
     */
    private static final String[] KEY = {"key1", "key2"};
    private static final String[] VALUES = {"value1", "value2"};

    public HyperonParameterMetadataRequest getMetadataRequestExample() {
        return fill(new HyperonParameterMetadataRequest());
    }

    public HyperonParameterEntryInsertRequest getInsertRequestExample() {
        HyperonParameterEntryInsertRequest request = fill(new HyperonParameterEntryInsertRequest());
        // One entry row of two values, wrapped in an immutable single-element list.
        request.setEntries(Collections.singletonList(VALUES));
        return request;
    }

    public HyperonParameterEntryAppendRequest getAppendRequestExample() {
        HyperonParameterEntryAppendRequest request = fill(new HyperonParameterEntryAppendRequest());
        request.setKey(KEY);
        request.setValues(Collections.singletonList(VALUES));
        return request;
    }

    public HyperonParameterEntryUpdateRequest getUpdateRequestExample() {
        HyperonParameterEntryUpdateRequest request = fill(new HyperonParameterEntryUpdateRequest());
        request.setKey(KEY);
        request.setValues(Collections.singletonList(VALUES));
        return request;
    }

    public HyperonParameterEntryTruncateRequest getTruncateRequestExample() {
        return fill(new HyperonParameterEntryTruncateRequest());
    }

    public HyperonParameterEntryDeleteRequest getDeleteRequestExample() {
        HyperonParameterEntryDeleteRequest request = fill(new HyperonParameterEntryDeleteRequest());
        request.setKey(KEY);
        return request;
    }

    public HyperonParameterEntrySearchRequest getSearchRequestExample() {
        HyperonParameterEntrySearchRequest request = fill(new HyperonParameterEntrySearchRequest());
        // Maps a single level code to the value to search for.
        request.setLevels(Collections.singletonMap("level1_code", "search_value"));
        return request;
    }

    /**
     * Generic, so each caller gets its own request type back without a cast. Every sample carries
     * sid 123 and the same profile, region and version identifier.
     */
    private <T extends AbstractParameterRequest> T fill(T request) {
        request.setSid(123);
        request.setParameterIdentifier(new ParameterIdentifier("parameter.code",
                new HyperonVersionIdentifier("TEST_PROFILE", "TEST_REGION", "1")));
        return request;
    }
}
