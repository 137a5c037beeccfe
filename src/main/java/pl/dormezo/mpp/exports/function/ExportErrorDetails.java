/*
 * An immutable, serializable pair holding the failing class or function name and its error text,
 * collected during function export instead of aborting it.
 */
package pl.dormezo.mpp.exports.function;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

/**
 * Klasa zawierajaca informacje o błędzie eksportu funkcji.
 *
 */
@Value
@EqualsAndHashCode
@ToString
public class ExportErrorDetails implements Serializable {

    private static final long serialVersionUID = -7096029937258048319L;

    private final String erronousClassName;

    private final String errorDescription;

}
