package pl.dormezo.mpp.mp.api.dto.worksession;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One change of an element in a work session: who changed it, when, how, and in which region
 * version ("REGION/number", null without one).
 */
@Getter
@ToString
@AllArgsConstructor
public class WorkSessionChangedElementDto implements Serializable {

    private final int id;
    private final Integer elementId;
    private final String code;
    private final Date operationDate;
    private final MpOperation operation;
    private final String modifiedBy;
    private final MpElementType type;
    private final String regionVersion;

    public MpElementType getElementType() {
        return type;
    }
}
