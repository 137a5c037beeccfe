package pl.dormezo.mpp.integration.model.plugin;

import java.util.List;

import io.oblevik.runtime.function.FunctionType;
import lombok.Data;

/**
 * A pushed function; region and version are given for a regional function only.
 */
@Data
public class FunctionValue {
    private String code;
    private FunctionType type;
    private String profile;
    private String region;
    private String version;
    private List<String> args;
    private List<String> categories;
    private String body;
}
