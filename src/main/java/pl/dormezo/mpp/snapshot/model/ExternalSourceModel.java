package pl.dormezo.mpp.snapshot.model;

import lombok.Data;

/**
 * <p>
 * Settings for external source integration.
 * </p>
 *
 */
@Data
public class ExternalSourceModel {
    private String externalDataSource;
    private boolean autoRefresh;
    /**
     * The period is kept as text; nothing here parses or checks it.
     */
    private String autoRefreshPeriod;
    private String externalInMemQuery;
    private String externalNonMemQuery;
}
