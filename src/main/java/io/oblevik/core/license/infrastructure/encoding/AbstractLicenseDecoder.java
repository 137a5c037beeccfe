/*
 * Removes carriage returns, finds the key between the BEGIN and END LICENSE markers, and passes it
 * to a subclass's doDecode. When neither marker is present it passes the whole text instead. Input
 * with only one marker, or with END before BEGIN ends, is rejected with MalformedLicenseException.
 */
package io.oblevik.core.license.infrastructure.encoding;

import io.oblevik.core.license.domain.model.SignedLicense;
import io.oblevik.core.license.domain.ports.outbound.LicenseDecoder;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
abstract class AbstractLicenseDecoder implements LicenseDecoder {
    @Override
    @NotNull
    public SignedLicense decode(@NotNull String encodedLicense) {
        encodedLicense = encodedLicense.replaceAll("\r", "");// normalize line endings

        // start points just past the BEGIN marker and end at the first character of the END
        // marker; a missing marker gives 0. Example: "---- BEGIN LICENSE ----abc---- END LICENSE
        // ----" gives start 23 and end 26, so the key is "abc".
        final int start = encodedLicense.contains("---- BEGIN LICENSE ----") ? encodedLicense.indexOf("---- BEGIN LICENSE ----") + "---- BEGIN LICENSE ----".length() : 0;
        final int end = encodedLicense.contains("---- END LICENSE ----") ? encodedLicense.indexOf("---- END LICENSE ----") : 0;

        if (isMalformedFormat(start, end)) {
            throw new MalformedLicenseException("incorrect license structure, only key or key between ---- BEGIN LICENSE ---- and ---- END LICENSE ---- is correct format");
        }

        try {
            String licenseKey = isLicenseKeyWithoutLineSeparators(start, end) ?
                    encodedLicense :
                    encodedLicense.substring(start, end);
            return doDecode(licenseKey);
        } catch (ArrayIndexOutOfBoundsException e) {
            log.error("could not parse licenseKeyContent:{}", encodedLicense, e);
            return null;
        }
    }

    protected abstract SignedLicense doDecode(String encodedLicense);

    /**
     * Since 0 stands for "not found", an END marker at index 0 cannot be told apart from having no
     * END marker.
     */
    private boolean isMalformedFormat(int start, int end) {
        return (start != 0 && end == 0)
                || (start == 0 && end != 0)
                || start > end;
    }

    private boolean isLicenseKeyWithoutLineSeparators(int start, int end) {
        return start == 0 && end == 0;
    }
}
