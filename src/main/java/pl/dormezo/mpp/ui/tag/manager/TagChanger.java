/*
 * Applies a batch of tag additions and removals to selected functions or parameters, and gathers
 * tag statistics for the same selection. changeTags routes to a function path or a parameter path.
 * Each path loads an element by id, reports progress and saves a changed copy of it. When region
 * versions are given and the element has one, it repeats the save for the element's head in each
 * other listed version of its region. collectTagStats walks the same elements and versions but
 * only records their tags in a TagManagerDto, and every lookup and save reads the profile code
 * from GuiStorage at call time.
 */
package pl.dormezo.mpp.ui.tag.manager;

import com.vaadin.spring.annotation.UIScope;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.category.TagManagerDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.ui.GuiStorage;

/**
 * UIScope with Component makes Spring keep one instance of this class per Vaadin UI.
 */
@UIScope
@Component
class TagChanger {

    /**
     * Loads functions by id and persists changed copies of them.
     */
    private final FunctionManager functionManager;
    /**
     * Finds the head element of a code in a given region version and passes it through
     * checkSession; a null result means that version is skipped.
     */
    private final PerspectiveProvider perspectiveProvider;

    /**
     * Loads parameter definitions by id.
     */
    private final MpService mpService;
    /**
     * Persists changed parameter copies together with their originals.
     */
    private final ParameterManager parameterManager;
    /**
     * Supplies the full list of active tags for the statistics.
     */
    private final TagService tagService;

    /**
     * Source of the current profile code used in every lookup and save.
     */
    private final GuiStorage guiStorage;

    /**
     * The head total is the number of selected ids, so each selected element advances the head
     * position by one; saves in other region versions do not move it.
     */
    void changeTags(MpElementType objectInstance, List<Integer> selectedIds, Set<TagDto> tagsToAdd,
                    Set<TagDto> tagsToRemove, Map<String, List<String>> regionVersions,
                    ProcessProgressListener listener) {
        listener.setHeadTotal(selectedIds.size());

        // Any element type other than FUNCTION is handled as a parameter.
        if (objectInstance == MpElementType.FUNCTION) {
            processFunctions(selectedIds, tagsToAdd, tagsToRemove, regionVersions, listener);
        } else {
            processParams(selectedIds, tagsToAdd, tagsToRemove, regionVersions, listener);
        }
    }

    private void processFunctions(List<Integer> selectedIds, Set<TagDto> add, Set<TagDto> remove,
                                  Map<String, List<String>> regionVersions, ProcessProgressListener listener) {
        // Positions are 1-based: for three ids the listener receives 1, 2 and 3, each with that
        // element's code.
        int current = 1;
        for (Integer id : selectedIds) {
            FunctionDto fun = functionManager.getFunction(id);
            listener.processHeadPosition(current++, fun.getCode());

            // The element in the active view is saved first, then its heads in the other selected
            // versions of its region.
            saveFunction(add, remove, fun, getCurrentProfileCode());
            saveFunctionsForRegions(add, remove, regionVersions, fun);


        }
    }

    private void saveFunction(Set<TagDto> add, Set<TagDto> remove, FunctionDto fun, String currentProfileCode) {
        // Changes go onto a copy, and a save happens only when toSave is set, so an element whose
        // tags already match the request is not written.
        FunctionDto clone = fun.copy();
        boolean toSave = false;
        if (isSomethingToRemove(remove, clone.getCategories())) {
            toSave = true;
            clone.removeCategories(remove);

        }

        // Removal runs first, so toAdd is built from the categories left after it. Example:
        // categories {B, C}, remove {C}, add {A, B}: C triggers the removal, B is already present
        // so toAdd is {A}, and a save follows.
        if (!add.isEmpty()) {
            Set<TagDto> toAdd = new HashSet<>(add);
            toAdd.removeAll(clone.getCategories());
            if (!toAdd.isEmpty()) {
                toSave = true;
                clone.addCategories(toAdd);
            }
        }

        if (toSave) {
            // update
            functionManager.createOrUpdateFunction(clone, currentProfileCode);
        }
    }

    /**
     * True when at least one tag to remove is already on the element. The check uses contains, so
     * it depends on TagDto equality.
     */
    private boolean isSomethingToRemove(Set<TagDto> tagsToRemove, List<TagDto> tags) {
        if (tagsToRemove.isEmpty()) {
            return false;
        }
        if (tags.isEmpty()) {
            return false;
        }
        for (TagDto tag : tagsToRemove) {
            if (tags.contains(tag)) {
                return true;
            }
        }
        return false;

    }

    private void saveFunctionsForRegions(Set<TagDto> add, Set<TagDto> remove, Map<String, List<String>> regionVersions, FunctionDto fun) {
        // Runs only when some region versions were chosen and the function has a region version of
        // its own.
        if (isProcessAllRegionVersions(regionVersions, fun.getRegionVersion())) {
            for (String ver : regionVersions.get(fun.getRegionCode())) {
                // The function's own version was already saved by processFunctions, so it is
                // skipped here.
                if (ver.equals(fun.getRegionVersionNumber())) {
                    continue;
                }
                FunctionDto funInRegion = perspectiveProvider.getHeadFunctionForVersion(
                        fun.getCode(),
                        fun.getRegionCode(),
                        ver,
                        getCurrentProfileCode()
                );

                // checkSession may replace the head or return null; on null nothing is saved for
                // this version.
                funInRegion = perspectiveProvider.checkSession(funInRegion, fun.getCode(), ver);
                if (funInRegion != null) {
                    saveFunction(add, remove, funInRegion, getCurrentProfileCode());
                }
            }
        }
    }

    private boolean isProcessAllRegionVersions(Map<String, List<String>> regionVersions, RegionVersionDto ver) {
        // Example: an empty map or a null region version gives false, and only the active-view
        // element is handled.
        return !regionVersions.isEmpty() && ver != null;
    }

    private void processParams(List<Integer> selectedIds, Set<TagDto> add, Set<TagDto> remove, Map<String, List<String>> regionVersions, ProcessProgressListener listener) {
        int current = 1;
        for (Integer id : selectedIds) {
            ParameterDto param = mpService.getParameterDefinition(id);
            listener.processHeadPosition(current++, param.getCode());

            saveParameter(add, remove, param, listener);
            saveParamForRegions(add, remove, regionVersions, listener, param);


        }
    }

    private void saveParamForRegions(Set<TagDto> add, Set<TagDto> remove, Map<String, List<String>> regionVersions, ProcessProgressListener listener, ParameterDto param) {
        if (isProcessAllRegionVersions(regionVersions, param.getRegionVersion())) {
            // Same walk as for functions, keyed by the parameter's region code: its own version is
            // skipped and null results from checkSession are dropped.
            for (String ver : regionVersions.get(param.getRegion().getCode())) {
                if (ver.equals(param.getRegionVersion().getNumber())) {
                    continue;
                }
                ParameterDto parInRegion = perspectiveProvider.getHeadParamForVersion(
                        param.getCode(),
                        param.getRegion().getCode(),
                        ver,
                        getCurrentProfileCode());

                parInRegion = perspectiveProvider.checkSession(parInRegion, param.getCode(), ver);
                if (parInRegion != null) {
                    saveParameter(add, remove, parInRegion, listener);
                }
            }
        }
    }

    private void saveParameter(Set<TagDto> add, Set<TagDto> remove, ParameterDto param, ProcessProgressListener listener) {
        // Same copy, remove-then-add and save-only-on-change logic as saveFunction, but tags are
        // removed through removeTags.
        ParameterDto clone = param.copy();
        boolean toSave = false;
        if (isSomethingToRemove(remove, clone.getCategories())) {
            toSave = true;
            clone.removeTags(remove);

        }

        if (!add.isEmpty()) {
            Set<TagDto> toAdd = new HashSet<>(add);
            toAdd.removeAll(clone.getCategories());
            if (!toAdd.isEmpty()) {
                toSave = true;
                clone.addCategories(toAdd);
            }
        }

        if (toSave) {
            // copyParameter receives both the changed copy and the original. Its callback sets the
            // subheading total to overall and reports current with an empty label, and does
            // nothing when no listener is given.
            parameterManager.copyParameter(clone, param, (current, overall) -> {
                if (listener != null) {
                    listener.setSubheadingTotal(overall);
                    listener.processSubheading(current, "");
                }
            }, guiStorage.getCurrentProfileCode());

        }
    }

    TagManagerDto collectTagStats(MpElementType objectInstance, List<Integer> selectedIds, Map<String, List<String>> regionVersions) {
        // The DTO is sized by the number of selected ids. Tags of the active-view elements and of
        // their other region versions are recorded separately.
        TagManagerDto stat = new TagManagerDto(selectedIds.size());

        if (objectInstance == MpElementType.FUNCTION) {
            for (Integer fid : selectedIds) {
                FunctionDto function = functionManager.getFunction(fid);
                stat.addTagInActiveView(function.getCategories());

                if (shouldProcessAllRegionVersions(regionVersions, function.getRegionVersion())) {
                    updateCategoriesStatForFun(regionVersions, stat, function);
                }
            }

        } else {
            for (Integer id : selectedIds) {
                ParameterDto param = mpService.getParameterDefinition(id);
                stat.addTagInActiveView(param.getCategories());

                if (shouldProcessAllRegionVersions(regionVersions, param.getRegionVersion())) {
                    updateCategoriesStatForParam(regionVersions, stat, param);
                }
            }
        }

        // All active tags are attached after the counting, whatever the selection.
        stat.setAllTags(tagService.getAllActiveTags());
        return stat;
    }

    private boolean shouldProcessAllRegionVersions(Map<String, List<String>> regionVersions, RegionVersionDto ver) {
        return !regionVersions.isEmpty() && ver != null;
    }

    private void updateCategoriesStatForFun(Map<String, List<String>> regionVersions, TagManagerDto stat, FunctionDto function) {
        for (String ver : regionVersions.get(function.getRegionCode())) {
            if (ver.equals(function.getRegionVersionNumber())) {
                continue;
            }
            FunctionDto funInRegion = perspectiveProvider.getHeadFunctionForVersion(
                    function.getCode(),
                    function.getRegionCode(),
                    ver,
                    getCurrentProfileCode());


            funInRegion = perspectiveProvider.checkSession(funInRegion, function.getCode(), ver);

            if (funInRegion != null) {
                // Each other version whose head survives checkSession adds one to the
                // other-versions count. Two selected functions, each found in two other versions,
                // give four.
                stat.incrementInOtherVersions();
                stat.addTagInOtherVersions(funInRegion.getCategories());
            }
        }
    }

    private void updateCategoriesStatForParam(Map<String, List<String>> regionVersions, TagManagerDto stat, ParameterDto param) {
        for (String ver : regionVersions.get(param.getRegion().getCode())) {
            if (ver.equals(param.getRegionVersion().getNumber())) {
                continue;
            }
            ParameterDto paramInRegion = perspectiveProvider.getHeadParamForVersion(
                    param.getCode(),
                    param.getRegion().getCode(),
                    ver,
                    getCurrentProfileCode());

            paramInRegion = perspectiveProvider.checkSession(paramInRegion, param.getCode(), ver);
            if (paramInRegion != null) {
                stat.incrementInOtherVersions();
                stat.addTagInOtherVersions(paramInRegion.getCategories());
            }
        }
    }

    /**
     * Read on every call, so a profile change in GuiStorage applies to the next lookup or save.
     */
    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

    public TagChanger(FunctionManager functionManager, PerspectiveProvider perspectiveProvider, MpService mpService, ParameterManager parameterManager, TagService tagService, GuiStorage guiStorage) {
        this.functionManager = functionManager;
        this.perspectiveProvider = perspectiveProvider;
        this.mpService = mpService;
        this.parameterManager = parameterManager;
        this.tagService = tagService;
        this.guiStorage = guiStorage;
    }
}
