package pl.dormezo.mpp.integration.model.parameterentry;

import lombok.Data;

/**
 * How entries are matched: precisely or by prefix, and whether external storage values are read.
 */
@Data
public class SearchConfiguration {
    private boolean preciseSearch = true;
    private boolean resolveExternalStorageValues = true;
}
