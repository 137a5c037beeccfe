/*
 * Fluent builder for WorkSessionElementResponse. The static factory creates an empty builder, each
 * with* method stores one value and returns the same builder, and build() copies all twelve fields
 * into a new response. Nothing is validated, so values that are never set reach the response as 0
 * for the int fields and null for the others.
 */
package pl.dormezo.mpp.integration.model.session;

import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

public final class WorkSessionElementResponseBuilder {
    /**
     * The id, session id and element id are primitive ints, so if they are never set they come out
     * as 0 and cannot be told apart from a real 0.
     */
    private int id;
    private int sessionId;
    private Date createDate;
    private Date operationDate;
    private MpElementType elementType;
    private MpOperation operation;
    private String elementCode;
    private int elementId;
    /**
     * These three ids are boxed Integers, so they can stay null to mean no value, which a
     * primitive 0 could not show.
     */
    private Integer regionVersionId;
    private String region;
    private Integer baseElementId;
    private Integer groupId;

    /**
     * The private constructor means instances come only from the static factory below.
     */
    private WorkSessionElementResponseBuilder() {
    }

    /**
     * Each call returns a new builder, so separate conversions never share state.
     */
    public static WorkSessionElementResponseBuilder hyperonApiWorkSessionElementDto() {
        return new WorkSessionElementResponseBuilder();
    }

    public WorkSessionElementResponseBuilder withId(int id) {
        this.id = id;
        return this;
    }

    public WorkSessionElementResponseBuilder withSessionId(int sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * The Date reference is stored as given, and build() passes it on unchanged.
     */
    public WorkSessionElementResponseBuilder withCreateDate(Date createDate) {
        this.createDate = createDate;
        return this;
    }

    public WorkSessionElementResponseBuilder withOperationDate(Date operationDate) {
        this.operationDate = operationDate;
        return this;
    }

    public WorkSessionElementResponseBuilder withElementType(MpElementType elementType) {
        this.elementType = elementType;
        return this;
    }

    public WorkSessionElementResponseBuilder withOperation(MpOperation operation) {
        this.operation = operation;
        return this;
    }

    public WorkSessionElementResponseBuilder withElementCode(String elementCode) {
        this.elementCode = elementCode;
        return this;
    }

    public WorkSessionElementResponseBuilder withElementId(int elementId) {
        this.elementId = elementId;
        return this;
    }

    public WorkSessionElementResponseBuilder withRegionVersionId(Integer regionVersionId) {
        this.regionVersionId = regionVersionId;
        return this;
    }

    public WorkSessionElementResponseBuilder withRegion(String region) {
        this.region = region;
        return this;
    }

    public WorkSessionElementResponseBuilder withBaseElementId(Integer baseElementId) {
        this.baseElementId = baseElementId;
        return this;
    }

    public WorkSessionElementResponseBuilder withGroupId(Integer groupId) {
        this.groupId = groupId;
        return this;
    }

    /**
     * Creates a new response on each call and sets every field through its setter, so building
     * twice gives two separate response objects filled with the same values.
     */
    public WorkSessionElementResponse build() {
        WorkSessionElementResponse workSessionElementResponse = new WorkSessionElementResponse();
        workSessionElementResponse.setId(id);
        workSessionElementResponse.setSessionId(sessionId);
        workSessionElementResponse.setCreateDate(createDate);
        workSessionElementResponse.setOperationDate(operationDate);
        workSessionElementResponse.setElementType(elementType);
        workSessionElementResponse.setOperation(operation);
        workSessionElementResponse.setElementCode(elementCode);
        workSessionElementResponse.setElementId(elementId);
        workSessionElementResponse.setRegionVersionId(regionVersionId);
        workSessionElementResponse.setRegion(region);
        workSessionElementResponse.setBaseElementId(baseElementId);
        workSessionElementResponse.setGroupId(groupId);
        return workSessionElementResponse;
    }
}
