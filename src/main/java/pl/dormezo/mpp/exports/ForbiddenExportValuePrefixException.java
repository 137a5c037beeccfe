package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.mp.api.exception.HyperonException;

/**
 * The Class ForbiddenExportValuePrefixException.
 */
@SuppressWarnings("serial")
public class ForbiddenExportValuePrefixException extends HyperonException {
    /**
     * Instantiates a new forbidden export value prefix exception.
     *
     * @param msg the msg
     */
    public ForbiddenExportValuePrefixException(String msg) {
        // Carries a message only, with no cause. Because it extends HyperonException, handlers
        // catching that type also catch it.
        super(msg);
    }
}
