/*
 * Carries the values a region version selection window needs as one object: a region code and id,
 * a list of ids, an element type and an optional parameter name. Every field is final and set only
 * by the constructors. The four-argument form delegates to the full one with a null parameter
 * name.
 */
package pl.dormezo.mpp.ui.util.holders;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

public final class RegionVersionSelectionWindowValueHolder {

    private final String regionCode;
    private final int regionId;
    private final List<Integer> ids;
    private final MpElementType elementType;
    private final String parameterName;

    public RegionVersionSelectionWindowValueHolder(String regionCode, int regionId, List<Integer> ids,
                                                   MpElementType elementType,
                                                   String parameterName) {
        this.regionCode = regionCode;
        this.regionId = regionId;
        // The list reference is stored as given, so later changes to the caller's list show
        // through getIds.
        this.ids = ids;
        this.elementType = elementType;
        this.parameterName = parameterName;
    }

    public RegionVersionSelectionWindowValueHolder(String regionCode, int regionId, List<Integer> ids,
                                                   MpElementType elementType) {
        this(regionCode, regionId, ids, elementType, null);
    }

    public String getRegionCode() {
        return regionCode;
    }

    public int getRegionId() {
        return regionId;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public MpElementType getElementType() {
        return elementType;
    }

    public String getParameterName() {
        return parameterName;
    }
}
