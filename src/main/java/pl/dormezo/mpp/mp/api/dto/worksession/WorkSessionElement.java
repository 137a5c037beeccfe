/*
 * Records one change inside a work session: the element type, the operation, its code and ids, its
 * dates and an optional region text. It is filled through setters, and getVersionIdentifier turns
 * the region text into a version identifier for a given profile.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import io.oblevik.runtime.model.region.RegionVersionIdentifier;

import java.util.Date;
import java.util.Optional;

public class WorkSessionElement {
    /**
     * The entry's own id, printed as wse.id, distinct from elementId, which
     * WorkSession.findElement matches on.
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
     * The last three fields are boxed so they can be absent; WorkSession compares regionVersionId
     * with Objects.equals, so null is a usable search key.
     */
    private Integer regionVersionId;
    private String region;
    private Integer baseElementId;
    private Integer groupId;

    /**
     * A null region yields empty. Otherwise region must hold at least one slash: "r1/v2" gives the
     * parts r1 and v2, "a/b/c" uses only a and b, and text without a slash throws
     * ArrayIndexOutOfBoundsException at tokens[1].
     */
    public Optional<RegionVersionIdentifier> getVersionIdentifier(String profileCode) {
        if(region == null) {
            return Optional.empty();
        }
        var tokens = region.split("/");
        return Optional.of(new RegionVersionIdentifier(profileCode, tokens[0], tokens[1]));
    }

    @Override
    public String toString() {
        // Omits createDate and region from the printed form.
        return "WSE[" +
                elementType + "/" + operation +
                ", wse.id=" + id +
                ", elemId=" + elementId +
                ", elemCode=" + elementCode +
                ", baseElemId=" + baseElementId +
                ", groupId=" + groupId +
                ", sid=" + sessionId +
                ", opDt=" + operationDate +
                ", rv=" + regionVersionId +
                "]";
    }

    // --------------------------------------------------------
    // -------------- GETTERS AND SETTERS ---------------------
    public void setId(int id) {
        this.id = id;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setOperationDate(Date operationDate) {
        this.operationDate = operationDate;
    }

    public void setElementType(MpElementType elementType) {
        this.elementType = elementType;
    }

    public void setOperation(MpOperation operation) {
        this.operation = operation;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setRegionVersionId(Integer regionVersionId) {
        this.regionVersionId = regionVersionId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setBaseElementId(Integer baseElementId) {
        this.baseElementId = baseElementId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public MpElementType getElementType() {
        return elementType;
    }

    public MpOperation getOperation() {
        return operation;
    }

    public String getElementCode() {
        return elementCode;
    }

    public int getElementId() {
        return elementId;
    }

    public Integer getRegionVersionId() {
        return regionVersionId;
    }

    public String getRegion() {
        return region;
    }

    public Integer getBaseElementId() {
        return baseElementId;
    }

    public Integer getGroupId() {
        return groupId;
    }
}
