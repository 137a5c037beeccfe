package pl.dormezo.mpp.mp.service.worksession.notifier;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

/** The operations of published sessions on one element (in one region version). */
@Data
@NoArgsConstructor
public class ElementOperationLog {

    private String code;
    private MpElementType type;
    private String profile;
    private String region;
    private String regionVersion;
    private List<ElementOperation> operations = new ArrayList<>();

    public ElementOperationLog(String code, MpElementType type, String profile, String region, String regionVersion) {
        this.code = code;
        this.type = type;
        this.profile = profile;
        this.region = region;
        this.regionVersion = regionVersion;
    }

    public void addOperation(ElementOperation operation) {
        operations.add(operation);
    }

    boolean isSameElement(ElementOperationLog other) {
        return java.util.Objects.equals(code, other.code) && type == other.type && java.util.Objects.equals(profile, other.profile)
                && java.util.Objects.equals(region, other.region) && java.util.Objects.equals(regionVersion, other.regionVersion);
    }
}
