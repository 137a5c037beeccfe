package pl.dormezo.mpp.domain.objects;

/**
 * Nature of a domain type; the names match the xml TypeNature.
 */
public enum TypeNature {
    PRODUCT
}
