/*
 * Fluent builder for the work session response. The static factory starts an empty builder, the
 * with* methods store values and return the same builder, and build() copies every field into a
 * new response. Values that are never set stay at Java defaults: 0 for the id, false for remote
 * and null for the other objects, except the element list, which starts empty. Calls can come in
 * any order, because nothing is copied until build().
 */
package pl.dormezo.mpp.integration.model.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

/**
 * The class is final and its constructor is private, so instances come only from the static
 * factory.
 */
public final class HyperonApiWorkSessionResponseBuilder {
    private int id;
    private Date startDate;
    private Date endDate;
    private WorkSessionStatus status;
    private String userName;
    private String description;
    private boolean remote;
    /**
     * The list starts empty, so a response built without withWorkSessionElementResponses gets an
     * empty list instead of null.
     */
    private List<WorkSessionElementResponse> workSessionElementResponses = new ArrayList<>();

    private HyperonApiWorkSessionResponseBuilder() {
    }

    public static HyperonApiWorkSessionResponseBuilder hyperonApiWorkSessionResponse() {
        return new HyperonApiWorkSessionResponseBuilder();
    }

    public HyperonApiWorkSessionResponseBuilder withId(int id) {
        this.id = id;
        return this;
    }

    public HyperonApiWorkSessionResponseBuilder withStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public HyperonApiWorkSessionResponseBuilder withEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public HyperonApiWorkSessionResponseBuilder withStatus(WorkSessionStatus status) {
        this.status = status;
        return this;
    }

    public HyperonApiWorkSessionResponseBuilder withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public HyperonApiWorkSessionResponseBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public HyperonApiWorkSessionResponseBuilder withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    /**
     * Stores the caller's list reference, replacing the default. Passing null makes the built
     * response hold null.
     */
    public HyperonApiWorkSessionResponseBuilder withWorkSessionElementResponses(List<WorkSessionElementResponse> workSessionElementResponses) {
        this.workSessionElementResponses = workSessionElementResponses;
        return this;
    }

    /**
     * Each call creates a new response from the current field values. Calling it twice gives two
     * responses that share the same list instance.
     */
    public HyperonApiWorkSessionResponse build() {
        HyperonApiWorkSessionResponse hyperonApiWorkSessionResponse = new HyperonApiWorkSessionResponse();
        hyperonApiWorkSessionResponse.setId(id);
        hyperonApiWorkSessionResponse.setStartDate(startDate);
        hyperonApiWorkSessionResponse.setEndDate(endDate);
        hyperonApiWorkSessionResponse.setStatus(status);
        hyperonApiWorkSessionResponse.setUserName(userName);
        hyperonApiWorkSessionResponse.setDescription(description);
        hyperonApiWorkSessionResponse.setRemote(remote);
        hyperonApiWorkSessionResponse.setWorkSessionElementResponses(workSessionElementResponses);
        return hyperonApiWorkSessionResponse;
    }
}
