package pl.dormezo.mpp.integration.model.plugin;

import lombok.Data;

/**
 * What to do with which element: CREATE and UPDATE carry the value, DELETE the element id.
 */
@Data
public class OperationDto {
    private ElementType type;
    private Operation op;
    private int id;
    private FunctionValue value;

    public enum ElementType {
        FUNCTION
    }

    public enum Operation {
        CREATE, UPDATE, DELETE
    }
}
