/*
 * Signals domain type codes rejected by DomainTypeExporter.validate, carrying the prepared
 * message.
 */
package pl.dormezo.mpp.exports.domain.type;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

public class ForbiddenDomainTypeCodeException extends HyperonException {

    public ForbiddenDomainTypeCodeException(String msg) {
        super(msg);
    }
}
