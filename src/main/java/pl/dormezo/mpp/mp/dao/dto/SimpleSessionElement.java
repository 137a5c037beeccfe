/*
 * Holds one element of a work session as a mutable object. The constructor fills the six
 * identifying fields, while user and publication date are added later through the chainable
 * with-methods or the generated setters.
 */
package pl.dormezo.mpp.mp.dao.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

/**
 * The generated toString leaves out user and publication date, so logging an instance shows only
 * the identifying fields.
 */
@ToString(exclude = {"user", "publicationDate"})
@Setter
public class SimpleSessionElement {

    @Getter
    private int sid;
    @Getter
    private MpElementType elementType;
    @Getter
    private MpOperation operation;
    @Getter
    private String elementCode;
    @Getter
    private int elementId;
    @Getter
    private int rvid;

    // Not set by the constructor, so this and publicationDate stay null until a with-method or
    // setter assigns them.
    @Getter
    private String user;
    @Getter
    private Date publicationDate;


    public SimpleSessionElement(int sid, String elementCode, int elementId,
                               MpElementType elementType, MpOperation operation,
                               int rvid) {
        this.sid = sid;
        this.elementCode = elementCode;
        this.elementId = elementId;
        this.elementType = elementType;
        this.operation = operation;
        this.rvid = rvid;
    }


    // Changes this instance and returns it rather than a copy, so calls can be chained right after
    // the constructor.
    public SimpleSessionElement withUser(String user) {
        this.user = user;
        return this;
    }


    public SimpleSessionElement withPublicationDate(Date date) {
        this.publicationDate = date;
        return this;
    }
}
