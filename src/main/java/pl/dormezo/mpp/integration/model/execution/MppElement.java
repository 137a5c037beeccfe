package pl.dormezo.mpp.integration.model.execution;

import javax.validation.constraints.NotNull;

import lombok.Data;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

/**
 * Element to execute: a parameter, a function or a domain object attribute (which also needs the
 * profile and attribute codes).
 */
@Data
public class MppElement {
    @NotNull
    private MpElementType type;
    @NotNull
    private String code;
    private String profileCode;
    private String attributeCode;
}
