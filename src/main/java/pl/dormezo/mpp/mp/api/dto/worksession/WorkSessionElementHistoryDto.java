/*
 * Holds one history row of a work-session element and formats it for display: getOperationValue,
 * getStatusValue, getDateProperFormat and getMessage turn the operation, status, date and
 * before/after uids into text. The constructor fills the core fields. The with-methods change a
 * row in place and return it, so they can be chained. elementCode, archive and digest are set only
 * through setters.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

public class WorkSessionElementHistoryDto {

    /**
     * Every constant except PROPERTY_ACTION equals a field name of this class, and PROPERTY_REGION
     * names regionAndVersionNumber.
     */
    public static final String PROPERTY_ID = "id";
    public static final String PROPERTY_AUTHOR = "author";
    public static final String PROPERTY_WHEN = "when";
    public static final String PROPERTY_OPERATION = "operation";
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_REGION = "regionAndVersionNumber";
    public static final String PROPERTY_DIGEST = "digest";
    public static final String PROPERTY_ACTION = "action";


    /**
     * Only CREATE, UPDATE and DELETE have labels here. getOperationValue looks them up through the
     * ElementOperation's name.
     */
    private static final Map<MpOperation, String> OPERATIONS =
            ImmutableMap.of(
                    MpOperation.CREATE, "Create",
                    MpOperation.UPDATE, "Update",
                    MpOperation.DELETE, "Delete");

    /**
     * In getStatusValue, a status missing from this map shows as its constant name, and a null
     * status shows as empty text.
     */
    private static final Map<WorkSessionStatus, String> STATUSES =
            ImmutableMap.of(
                    WorkSessionStatus.OPEN, "Open",
                    WorkSessionStatus.PUBLISHED, "Published",
                    WorkSessionStatus.REJECTED, "Rejected");

    /**
     * Pattern used by getDateProperFormat: year, month and day, then 24-hour time to the second.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private int id;
    private String author;
    private Date when;
    private ElementOperation operation;
    private WorkSessionStatus status;
    /**
     * A primitive int, so the element id here cannot be null, unlike the Integer elementId of
     * WorkSessionChangedElementDto.
     */
    private int elementId;
    private String elementCode;
    private String regionAndVersionNumber;
    private boolean archive;
    private String digest;

    /**
     * Both uids stay null unless they are set, and getMessage shows null as empty text.
     */
    private String beforeUid;
    private String afterUid;

    /**
     * For published sessions the publish date replaces the operation date, so "when" shows when
     * the change took effect. The operation is mapped through ElementOperation.from, so a null
     * operation throws.
     */
    public WorkSessionElementHistoryDto(int id, String author, WorkSessionStatus status,
                                        Date when, MpOperation operation,
                                        int elementId, String regionAndVersionNumber,
                                        Date publishDate) {
        this.id = id;
        this.author = author;
        // A published row with a null publishDate gets a null when, which getDateProperFormat
        // turns into an empty string.
        this.when = status == WorkSessionStatus.PUBLISHED ? publishDate : when;
        this.status = status;
        this.elementId = elementId;
        this.regionAndVersionNumber = regionAndVersionNumber;
        this.operation = ElementOperation.from(operation);
    }

    /**
     * Overrides the mapped operation, which is the only way to get RENAME, ATTACH or DETACH. It
     * mutates and returns this instance.
     */
    public WorkSessionElementHistoryDto withOperation(ElementOperation action) {
        // Makes the same assignment as setOperation, but returning this lets it follow the
        // constructor in one expression.
        this.operation = action;
        return this;
    }

    public WorkSessionElementHistoryDto withBeforeUid(String uid) {
        this.beforeUid = uid;
        return this;
    }

    public WorkSessionElementHistoryDto withAfterUid(String uid) {
        this.afterUid = uid;
        return this;
    }

    /**
     * Nulls become empty strings before formatting and the result is trimmed. For example, before
     * null and after "u2" gives "-> u2", and both null gives "->".
     */
    public String getMessage() {
        return StringUtils.trim(String.format("%s -> %s", StringUtils.defaultString(beforeUid), StringUtils.defaultString(afterUid)));
    }

    public String getDateProperFormat() {
        // A new SimpleDateFormat is made on each call because that class holds mutable state and
        // is not thread-safe.
        return when == null ? "" : new SimpleDateFormat(DATE_TIME_FORMAT).format(when);
    }

    /**
     * Create, update and delete take their label from OPERATIONS; rename, attach and detach show
     * their capitalized name.
     */
    public String getOperationValue() {
        if (operation == null) {
            return "";
        }
        // The lookup goes through the enum name. UPDATE matches an MpOperation constant and gives
        // "Update"; RENAME does not, so it gives "Rename" from the lowercased, capitalized name.
        String name = operation.name();
        return EnumUtils.isValidEnum(MpOperation.class, name) ? OPERATIONS.get(MpOperation.valueOf(name))
                : StringUtils.capitalize(name.toLowerCase());
    }

    public String getStatusValue() {
        return status == null ? "" : STATUSES.getOrDefault(status, status.name());
    }

    // --------------------------------------------------------
    // -------------- GETTERS AND SETTERS ---------------------

    public void setId(int id) {
        this.id = id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setWhen(Date when) {
        this.when = when;
    }

    public void setOperation(ElementOperation operation) {
        this.operation = operation;
    }

    public void setStatus(WorkSessionStatus status) {
        this.status = status;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setElementCode(String elementCode) {
        this.elementCode = elementCode;
    }

    public void setRegionAndVersionNumber(String regionAndVersionNumber) {
        this.regionAndVersionNumber = regionAndVersionNumber;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setBeforeUid(String beforeUid) {
        this.beforeUid = beforeUid;
    }

    public void setAfterUid(String afterUid) {
        this.afterUid = afterUid;
    }

    public int getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public Date getWhen() {
        return when;
    }

    public ElementOperation getOperation() {
        return operation;
    }

    public WorkSessionStatus getStatus() {
        return status;
    }

    public int getElementId() {
        return elementId;
    }

    public String getElementCode() {
        return elementCode;
    }

    public String getRegionAndVersionNumber() {
        return regionAndVersionNumber;
    }

    public boolean isArchive() {
        return archive;
    }

    public String getDigest() {
        return digest;
    }

    public String getBeforeUid() {
        return beforeUid;
    }

    public String getAfterUid() {
        return afterUid;
    }
}
