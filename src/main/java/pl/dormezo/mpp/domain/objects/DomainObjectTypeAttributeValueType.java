package pl.dormezo.mpp.domain.objects;

/**
 * Stored by name in several columns, so constants may be reordered but not renamed or removed.
 */
public enum DomainObjectTypeAttributeValueType {
    FUNCTION,
    UTIL_FUNCTION,
    // Atrybut może wskazywać na parametr lub literał.
    PARAMETER,
    LITERAL,
    FLOW;
}
