/*
 * Holds one user's work session and the elements changed in it, with lookups over that element
 * list. The constructors chain down to the six-argument one, which copies the dates. The session
 * owns its element list: setElements replaces the contents in place and addElement grows it. The
 * find methods scan the list in insertion order, returning either the first match or every match,
 * and findElements treats null arguments as wildcards.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

public class WorkSession {
    private int id;
    private Date startDate;
    private Date endDate;
    private WorkSessionStatus status;
    private String userName;
    private String description;
    private boolean remote;
    /**
     * Created once and never reassigned; getElements hands out this same list, so changes made
     * through it show up in the session.
     */
    private List<WorkSessionElement> elements = new ArrayList<>();

    /**
     * Passes remote as false, then copies the given elements, so a null list leaves the session
     * empty.
     */
    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, String description, List<WorkSessionElement> elements) {
        this(id, startDate, endDate, status, userName, description, false);
        setElements(elements);
    }

    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, String description, boolean remote) {
        this(id, startDate, endDate, status, userName, remote);
        this.description = description;
    }

    /**
     * Leaves description null and remote false.
     */
    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName) {
        this(id, startDate, endDate, status, userName, false);
    }

    /**
     * startDate must be non-null because it is copied through getTime, while a null endDate stays
     * null. Copying means later changes to the caller's Date objects do not alter this session.
     */
    public WorkSession(int id, Date startDate, Date endDate, WorkSessionStatus status, String userName, boolean remote) {
        this.id = id;
        this.startDate = new Date(startDate.getTime());
        this.endDate = endDate != null ? new Date(endDate.getTime()) : null;
        this.status = status;
        this.userName = userName;
        this.remote = remote;
    }

    /**
     * Clears before adding, so the argument list is never shared with the session and a null
     * argument simply empties it.
     */
    public void setElements(List<WorkSessionElement> elements) {
        this.elements.clear();
        if (elements != null) {
            this.elements.addAll(elements);
        }
    }

    public void addElement(WorkSessionElement element) {
        elements.add(element);
    }

    /**
     * Type and numeric element id must both match; the first hit in insertion order wins, and no
     * match gives null.
     */
    public WorkSessionElement findElement(MpElementType type, int elementId) {
        for (WorkSessionElement e : elements) {
            if ((e.getElementType() == type) && (e.getElementId() == elementId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The code is compared by calling equals on the element's own code, so every element of the
     * given type reached before a match needs a non-null code. The region version uses
     * Objects.equals, so a null argument matches only elements without one.
     */
    public WorkSessionElement findElement(MpElementType type, String code, Integer regionVersionId) {
        for (WorkSessionElement e : elements) {
            if ((e.getElementType() == type) && (e.getElementCode().equals(code)
                    && Objects.equals(e.getRegionVersionId(), regionVersionId))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Each null criterion is ignored, e.g. findElements(PARAMETER, null, null) returns all
     * parameters, and findElements(null, null, null) returns a new list holding every element.
     */
    public List<WorkSessionElement> findElements(MpElementType type, MpOperation operation, String code) {
        List<WorkSessionElement> result = new ArrayList<>();
        for (WorkSessionElement e : elements) {
            if (equalType(type, e) && equalOperation(operation, e) && equalCode(code, e)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * True when any parameter element carries this code; a null code matches any parameter at all.
     */
    public boolean parameterInSession(String code) {
        return elements.stream().anyMatch(e -> equalCode(code, e) && equalType(MpElementType.PARAMETER, e));
    }

    private boolean equalType(MpElementType type, WorkSessionElement e) {
        return null == type || type == e.getElementType();
    }

    private boolean equalOperation(MpOperation operation, WorkSessionElement e) {
        return null == operation || operation == e.getOperation();
    }

    /**
     * Calls equals on the argument, so an element with a null code never matches a non-null code.
     */
    private boolean equalCode(String code, WorkSessionElement e) {
        return null == code || code.equals(e.getElementCode());
    }

    public int size() {
        return elements.size();
    }

    /**
     * Combines toString with the element list rendered by Printer under the given heading.
     */
    public String print() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.toString());
        sb.append(Printer.print(elements, "work session elements"));
        return sb.toString();
    }

    // --------------------------------------------------------
    // -------------- GETTERS AND SETTERS ---------------------
    public int getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public WorkSessionStatus getStatus() {
        return status;
    }

    public String getUserName() {
        return userName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRemote() {
        return remote;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<WorkSessionElement> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        // Leaves out description, remote and the elements; print adds the elements.
        return "WorkSession(id=" + this.getId() + ", startDate=" + this.getStartDate() + ", endDate=" + this.getEndDate() + ", status=" + this.getStatus() + ", userName=" + this.getUserName() + ")";
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
