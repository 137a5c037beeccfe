package pl.dormezo.mpp.mp.context.definition;

/**
 * Constant names are persisted as strings in SandboxAttributeDataType.
 */
public enum TypeDefinitionSource {

    /**
     * Type is defined in Sandbox DB
     */
    SANDBOX_DEFINITION,

    /**
     * Type is a smart param simple type
     */
    SMART_PARAM;
}
