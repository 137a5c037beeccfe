/*
 * Holds the state of one region-version clone: a fixed source version, a target version that can
 * be replaced, and three parameter lists (source, temporary, target) that start empty and can be
 * swapped or appended to. The getters return the stored lists themselves, so callers that add to
 * them change the task. toString renders both versions and each list through Printer.
 */
package pl.dormezo.mpp.mp.facade.task;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;

/**
 * Zadanie przetwarzające klonowanie zbioru danych
 */
public final class CloneRegionVersionTask {

    private final RegionVersionDto sourceVersion;

    private RegionVersionDto targetVersion;
    /**
     * Setters replace these lists wholesale, and later reads and appends act on whichever list was
     * set last.
     */
    private List<ParameterDto> sourceParameters = new ArrayList<>();
    private List<ParameterDto> targetParameters = new ArrayList<>();
    private List<ParamInfo> temporaryParameters = new ArrayList<>();


    public CloneRegionVersionTask(RegionVersionDto sourceVersion, RegionVersionDto destVersion) {
        this.sourceVersion = sourceVersion;
        this.targetVersion = destVersion;
    }

    /**
     * Appends to the current target list; after setTargetParameters this is the caller's own list,
     * so the caller sees the addition too.
     */
    public void addTargetParameter(ParameterDto parameter) {
        targetParameters.add(parameter);
    }

    @Override
    public String toString() {
        return "CloneRegionVersionTask[\n" +
                "sourceVersion = " + sourceVersion +
                "\ntargetVersion = " + targetVersion +
                print("source parameters", sourceParameters) +
                print("temporary parameters", temporaryParameters) +
                print("target parameters", targetParameters) +
                "]";
    }

    private String print(String title, List<?> list) {
        // All three lists go through this helper, so they are printed with the same Printer
        // arguments.
        return Printer.print(list, title, 20, null);
    }

    public RegionVersionDto getSourceVersion() {
        return sourceVersion;
    }

    public RegionVersionDto getTargetVersion() {
        return targetVersion;
    }

    public List<ParameterDto> getSourceParameters() {
        return sourceParameters;
    }

    public List<ParameterDto> getTargetParameters() {
        return targetParameters;
    }

    public List<ParamInfo> getTemporaryParameters() {
        return temporaryParameters;
    }

    /**
     * Unlike the source version, which is final, the target can be set after construction.
     */
    public void setTargetVersion(RegionVersionDto destVersion) {
        this.targetVersion = destVersion;
    }

    public void setSourceParameters(List<ParameterDto> sourceParameters) {
        this.sourceParameters = sourceParameters;
    }

    public void setTargetParameters(List<ParameterDto> targetParameters) {
        this.targetParameters = targetParameters;
    }

    public void setTemporaryParameters(List<ParamInfo> temporaryParameters) {
        this.temporaryParameters = temporaryParameters;
    }
}
