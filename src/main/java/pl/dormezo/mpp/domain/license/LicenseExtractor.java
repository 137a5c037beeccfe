/*
 * Turns license key text, read from a file or given directly, into a HyperonLicenseDto. The text
 * loses its carriage returns and is then taken whole or cut to the part between the BEGIN and END
 * marker lines. That part is trimmed and passed to LicenseUtil for Base64 and XML decoding.
 * Mismatched markers throw MalformedLicenseException, while decoding failures are logged and give
 * null.
 */
package pl.dormezo.mpp.domain.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

/**
 * Extracts license information.
 */
public class LicenseExtractor {

    private static final Logger log = LoggerFactory.getLogger(LicenseExtractor.class);

    public HyperonLicenseDto extractFromFile(Path path) throws IOException {
        log.debug("extracting license from file:{}", path);
        // The file bytes are turned into a String with the platform default charset.
        return extract(new String(Files.readAllBytes(path)));
    }

    public HyperonLicenseDto extract(String licenseKeyContent) {
        // Dropping \r makes Windows line endings match Unix ones before the markers are searched
        // and the key is trimmed.
        licenseKeyContent = licenseKeyContent.replaceAll("\r", "");
        // Start points just past the BEGIN marker; for example, a marker at index 0 gives start
        // 23. A value of 0 means no marker was found.
        int start = licenseKeyContent.contains("---- BEGIN LICENSE ----") ?
                licenseKeyContent.indexOf("---- BEGIN LICENSE ----") + "---- BEGIN LICENSE ----".length() : 0;
        // End is the index where the END marker begins, or 0 when it is absent, so the cut
        // excludes the marker itself.
        int end = licenseKeyContent.contains("---- END LICENSE ----") ? licenseKeyContent.indexOf("---- END LICENSE ----") : 0;
        if (isMalformedFormat(start, end)) {
            throw new MalformedLicenseException("incorrect license structure, " +
                    "only key or key between ---- BEGIN LICENSE "
                    + "---- and ---- END LICENSE ---- is correct format");
        }
        try {
            String licenseKey = isLicenseKeyWithoutLineSeparators(start, end) ? licenseKeyContent : licenseKeyContent.substring(start, end);
            return parse(licenseKey.trim());
        } catch (JAXBException | ArrayIndexOutOfBoundsException e) {
            log.error("could not parse licenseKeyContent", e);
        }

        return null;
    }

    private boolean isMalformedFormat(int start, int end) {
        // Rejects a BEGIN marker without an END marker, an END marker without a BEGIN marker, and
        // an END marker that comes before the BEGIN text ends.
        return (start != 0 && end == 0) || (start == 0 && end != 0) || start > end;
    }

    private boolean isLicenseKeyWithoutLineSeparators(int start, int end) {
        return start == 0 && end == 0;
    }

    private HyperonLicenseDto parse(String licenseInBase64) throws JAXBException {
        return LicenseUtil.decodeFromBase64(licenseInBase64);
    }

}
