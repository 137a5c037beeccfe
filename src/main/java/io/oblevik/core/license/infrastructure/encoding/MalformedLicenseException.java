/*
 * License infrastructure error that AbstractLicenseDecoder throws when the license markers are
 * missing on one side or out of order.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.infrastructure.LicenseInfrastructureException;

public class MalformedLicenseException extends LicenseInfrastructureException {
    public MalformedLicenseException(String msg) {
        super(msg);
    }
}
