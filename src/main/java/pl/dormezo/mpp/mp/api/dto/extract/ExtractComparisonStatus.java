package pl.dormezo.mpp.mp.api.dto.extract;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Represents the comparison status of an element.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class ExtractComparisonStatus {

    /**
     * Property name that matches the elementCode field, for code that refers to properties by
     * name.
     */
    public static final String CODE_PROPERTY = "elementCode";
    public static final String STATUS_PROPERTY = "statusMsg";

    /**
     * Code of element.
     **/
    private final String elementCode;

    /**
     * Information about the status of an element.
     * Does it exists on the list, in which version does it exist, etc.
     **/
    private final ComparisonStatus status;


    /**
     * Returns the status's message label and throws NullPointerException if the object was built
     * with a null status.
     */
    public String getStatusRepresentation() {
        return status.getRepresentation();
    }
}
