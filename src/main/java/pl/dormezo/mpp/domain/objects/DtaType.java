package pl.dormezo.mpp.domain.objects;

/**
 * Nature of a domain type attribute; names are the lower-cased xml attribute types.
 */
public enum DtaType {
    business, technical
}
