/*
 * Splits an element code at its first slash into a profile prefix and a path, e.g. "a/b/c" gives
 * "a" and "/b/c".
 */
package pl.dormezo.mpp.mp.service.worksession;

import org.apache.commons.lang3.StringUtils;

public class WorkSessionUtil {

    private WorkSessionUtil() {
        throw new UnsupportedOperationException();
    }

    public static String getProfileFromDomainElement(String elementCode) {
        return StringUtils.substringBefore(elementCode, "/");
    }

    public static String getPathFromDomainElement(String elementCode) {
        int startIndex = elementCode.indexOf("/");
        // With no slash, indexOf returns -1 and substring throws.
        return elementCode.substring(startIndex);
    }


}
