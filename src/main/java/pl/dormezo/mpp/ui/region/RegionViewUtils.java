/*
 * Holds shared constants for the region views: message keys for column and field captions, a
 * property name and a CSS alignment class.
 */
package pl.dormezo.mpp.ui.region;

public final class RegionViewUtils {

    public static final String PROPERTY_X = "x";
    public static final String ALIGN_CENTER_CSS_STYLE = "v-align-center";
    public static final String MESSAGE_REGION_ID = "region.id";
    public static final String MESSAGE_REGION_CODE = "region.code";
    public static final String MESSAGE_REGION_DESC = "region.desc";
    public static final String MESSAGE_REGION_ACTIVE = "region.active";
    public static final String MESSAGE_REGION_NUMBER = "region.number";
    public static final String MESSAGE_REGION_CREATED_BY = "region.createdBy";
    public static final String MESSAGE_REGION_CREATE_DATE = "region.createdDate";

    private RegionViewUtils() {
        // Throwing here, rather than leaving the body empty, stops instances being made even
        // through reflection.
        throw new UnsupportedOperationException();
    }

}
