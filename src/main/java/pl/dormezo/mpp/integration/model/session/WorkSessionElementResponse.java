/*
 * Lombok data holder for one element recorded in a work session, linked to its session by
 * sessionId. The Integer fields may be null, while the primitive int fields default to 0.
 */
package pl.dormezo.mpp.integration.model.session;

import java.util.Date;

import lombok.Data;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

/**
 * One element changed in a work session.
 */
@Data
public class WorkSessionElementResponse {
    private int id;
    private int sessionId;
    private Date createDate;
    private Date operationDate;
    private MpElementType elementType;
    private MpOperation operation;
    private String elementCode;
    private int elementId;
    private Integer regionVersionId;
    private String region;
    private Integer baseElementId;
    private Integer groupId;
}
