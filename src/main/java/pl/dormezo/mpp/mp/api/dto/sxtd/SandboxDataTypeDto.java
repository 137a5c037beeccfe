package pl.dormezo.mpp.mp.api.dto.sxtd;

/**
 * The sandbox screens' name for a context data type.
 */
public class SandboxDataTypeDto extends ContextDataTypeDto {

    private static final long serialVersionUID = 1L;

    public SandboxDataTypeDto(String definedBy, String name, Integer sandboxTypeId) {
        super(definedBy, name, sandboxTypeId);
    }
}
