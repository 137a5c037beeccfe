package pl.dormezo.mpp.mp.api.dto.worksession;

import java.util.Date;

import lombok.ToString;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

/**
 * Element must be rebased; attributes describe how rebase will be performed.
 * In fact elements are merged by code and region - last versions in WS and HEAD are merged into one element: base version in WS.
 * The exception is 'invalid code' elements which remain untouched(WS+HEAD).
 */
@ToString
public class WorkSessionRebaseElement {

    private final int wsElementId;
    private final int elementId;
    /**
     * Closest predecessor of given element ID.
     */
    private final Integer baseElementId;

    private final String code;

    private final Date operationDate;

    private final MpOperation operation;

    private final MpElementType elementType;

    /**
     * elem#id of ws element after rebase is finished.
     */
    private int newBaseElementId;

    /**
     * Operation of given element after rebase.
     */
    private MpOperation newOperation;

    private String newCode;

    /**
     * Info from phase 1 why not possible to process.
     */
    private String reasonWhyNotPossible;

    /**
     * Last published operation in HEAD for given element.
     */
    private Date lastOperationDate;

    /**
     * Last publisher user in HEAD for given element.
     */
    private String lastOperationUser;

    /**
     * Was changed region before rebase for this element!
     */
    private boolean regionChange;

    /**
     * One of the three conditions that make isStatusSet() return true.
     */
    private boolean removedInHistory;

    /**
     * Element with such code already exists in HEAD, ie.: publish from base version as CREATE is not possible!
     * This case is special because rebase and publish process is the same.
     */
    private boolean duplicatedCode;

    /**
     * Last element in history element chain for element code=CODE and region=REGION in WS.
     * Filled only in case of WE and HE collision for given element.
     */
    private DomainElementDto tmpHistoryHead;

    private int sid;

    private boolean invalidCollectionCardinality;

    /**
     * Sets only the pre-rebase fields. newBaseElementId and sid start at 0. newOperation, newCode,
     * reasonWhyNotPossible and tmpHistoryHead start null, and all flags start false.
     */
    public WorkSessionRebaseElement(int wsElementId, int elementId, Integer baseElementId, String code, Date operationDate, MpOperation operation, MpElementType elementType) {
        this.wsElementId = wsElementId;
        this.elementId = elementId;
        this.baseElementId = baseElementId;
        this.code = code;
        this.operationDate = operationDate;
        this.operation = operation;
        this.elementType = elementType;
    }

    public boolean isHistoryHead() {
        return tmpHistoryHead != null;
    }

    /**
     * Valid only when isHistoryHead() is true. Otherwise tmpHistoryHead is null and this throws
     * NullPointerException.
     */
    public int getNewId() {
        return tmpHistoryHead.getId();
    }

    /**
     * True when a history head was found, the region changed or the element was removed in
     * history. duplicatedCode, invalidCollectionCardinality and reasonWhyNotPossible do not count
     * toward it.
     */
    public boolean isStatusSet() {
        return isHistoryHead() || regionChange || removedInHistory;
    }

    public int getWsElementId() {
        return wsElementId;
    }

    public int getElementId() {
        return elementId;
    }

    public Integer getBaseElementId() {
        return baseElementId;
    }

    public String getCode() {
        return code;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public MpOperation getOperation() {
        return operation;
    }

    public MpElementType getElementType() {
        return elementType;
    }

    public int getNewBaseElementId() {
        return newBaseElementId;
    }

    public MpOperation getNewOperation() {
        return newOperation;
    }

    public String getNewCode() {
        return newCode;
    }

    public String getReasonWhyNotPossible() {
        return reasonWhyNotPossible;
    }

    public Date getLastOperationDate() {
        return lastOperationDate;
    }

    public String getLastOperationUser() {
        return lastOperationUser;
    }

    public boolean isRegionChange() {
        return regionChange;
    }

    public boolean isRemovedInHistory() {
        return removedInHistory;
    }

    public boolean isDuplicatedCode() {
        return duplicatedCode;
    }

    public DomainElementDto getTmpHistoryHead() {
        return tmpHistoryHead;
    }

    public int getSid() {
        return sid;
    }

    public boolean isInvalidCollectionCardinality() {
        return invalidCollectionCardinality;
    }

    public void setNewBaseElementId(int newBaseElementId) {
        this.newBaseElementId = newBaseElementId;
    }

    public void setNewOperation(MpOperation newOperation) {
        this.newOperation = newOperation;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public void setReasonWhyNotPossible(String reasonWhyNotPossible) {
        this.reasonWhyNotPossible = reasonWhyNotPossible;
    }

    public void setLastOperationDate(Date lastOperationDate) {
        this.lastOperationDate = lastOperationDate;
    }

    public void setLastOperationUser(String lastOperationUser) {
        this.lastOperationUser = lastOperationUser;
    }

    public void setRegionChange(boolean regionChange) {
        this.regionChange = regionChange;
    }

    public void setRemovedInHistory(boolean removedInHistory) {
        this.removedInHistory = removedInHistory;
    }

    public void setDuplicatedCode(boolean duplicatedCode) {
        this.duplicatedCode = duplicatedCode;
    }

    public void setTmpHistoryHead(DomainElementDto tmpHistoryHead) {
        this.tmpHistoryHead = tmpHistoryHead;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setInvalidCollectionCardinality(boolean invalidCollectionCardinality) {
        this.invalidCollectionCardinality = invalidCollectionCardinality;
    }
}
