/*
 * Manages tags used as categories for parameters and functions: reading active ones,
 * soft-deleting, adding or reactivating by upper-cased name, renaming, and keeping category access
 * rights in step through rightService. The bulk operations work on a list of selected parameter or
 * function ids. decodeIdToCodeAndRegion yields the region-to-versions map that
 * decodeCategoriesStat and changeCategories take as input. When that map is non-empty, each
 * selected element that has a region version is also read or updated as the head element of every
 * other version of its region. The only state is the injected collaborators and one converter
 * shared by all calls.
 */
package pl.dormezo.mpp.mp.service.category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.category.CategoryManagementDao;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoriesManagerDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.converter.CategoryConverter;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.tag.DuplicateTagException;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

@Service
public class CategoryManagementServiceImpl implements CategoryManagementService {
    private static final Logger log = LoggerFactory.getLogger(CategoryManagementServiceImpl.class);

    @Autowired
    private CategoryManagementDao dao;
    @Autowired
    private SystemRightService rightService;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private FunctionManager funManager;
    @Autowired
    private RegionService regionService;
    @Autowired
    private ParameterManager paramManager;
    @Autowired
    private MpService mpService;

    /**
     * Created directly rather than injected, and shared by every method that turns Tag entities
     * into TagDto objects.
     */
    private CategoryConverter converter = new CategoryConverter();

    @Override
    @Transactional(readOnly = true)
    public List<TagDto> getAllActiveCategories() {
        return dao.findByActiveIsTrue().stream().map(category -> converter.toDto(category)).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public TagDto getById(int id) {
        // A missing id yields null rather than an exception.
        return dao.findById(id).map(converter::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public TagDto getByName(String name) {
        // The name is used exactly as given, with no trimming or upper-casing, unlike
        // getByNameIgnoreCase.
        Tag model = dao.findByNameAndActiveIsTrue(name);
        if (model == null) return null;
        return converter.toDto(model);
    }

    @Override
    @Transactional(readOnly = true)
    public TagDto getByNameIgnoreCase(String name) {
        // The name is trimmed and upper-cased before the lookup, so a null name throws
        // NullPointerException here.
        Tag model = dao.findByNameAndActiveIsTrueIgnoreCase(name.trim().toUpperCase());
        if (model == null) return null;
        return converter.toDto(model);
    }

    @Override
    @Transactional
    public void remove(int id) {
        // A soft delete, so the row stays and only its flag changes, and there is no explicit save
        // call; an unknown id is silently ignored.
        dao.findById(id).ifPresent(this::disableCategory);
    }

    private void disableCategory(Tag forDelete) {
        forDelete.setActive(false);
        // Access rights are keyed by the upper-cased name, the same key that add and modify use.
        rightService.deleteCategoryAccessRights(forDelete.getName().toUpperCase());
    }

    @Override
    @Transactional
    public void add(TagDto dto) {
        String newName = dto.getName().trim();
        String nameWithUpperCase = newName.toUpperCase();
        // The lookup uses the trimmed, upper-cased name, so " vat " and "VAT" both search for
        // "VAT".
        List<Tag> categoriesWithTheSameName = dao.findByNameIgnoreCase(nameWithUpperCase);

        Tag category;
        // Three cases follow. No match creates a new tag with the upper-cased name. Exactly one
        // match, active or not, is reused and reactivated with its stored name kept. Several
        // matches are accepted only if exactly one is active, and that one is reused. For example,
        // two inactive "VAT" rows give an active count of 0 and throw DuplicateTagException.
        if (categoriesWithTheSameName.isEmpty()) {
            category = new Tag(nameWithUpperCase, dto.getDescription());
        } else if (categoriesWithTheSameName.size() == 1) {
            category = categoriesWithTheSameName.get(0);
            setActiveAndDescription(dto, category);
        } else {
            if (!isOnlyOneActive(categoriesWithTheSameName)) {
                // The message uses the trimmed name in the caller's original case.
                throw new DuplicateTagException(String.format("Tag %s is already in the system", newName));
            } else {
                category = getActiveCategory(categoriesWithTheSameName);
                setActiveAndDescription(dto, category);
            }
        }

        // The flag is set in every branch, but rights are only added when it is on. Nothing here
        // removes rights when a reused tag is switched off.
        category.setAccessControl(dto.isAccessControl());
        dao.save(category);
        if (category.isAccessControl()) {
            rightService.addCategoryAccessRights(nameWithUpperCase);
        }
        // The generated or existing id is written back into the caller's DTO;
        // createCategoriesIfNecessary returns these DTOs, so it depends on this.
        dto.setId(category.getId());
    }

    private void setActiveAndDescription(TagDto dto, Tag category) {
        category.setActive(true);
        category.setDescription(dto.getDescription());
    }

    private boolean isOnlyOneActive(List<Tag> categoriesWithTheSameName) {
        return categoriesWithTheSameName.stream().filter(Tag::isActive).count() == 1;
    }

    private Tag getActiveCategory(List<Tag> categoriesWithTheSameName) {
        // When called after isOnlyOneActive returned true, this exception cannot be thrown.
        return categoriesWithTheSameName.stream().filter(Tag::isActive).findFirst().orElseThrow(() -> new IllegalStateException("There must be one active category"));
    }


    @Override
    @Transactional
    public void modify(TagDto dto) {
        Integer id = dto.getId();

        // An unknown id is reported as IllegalStateException rather than ignored as in remove.
        Tag category = dao.findById(id).orElseThrow(() -> new IllegalStateException("Missing category by id: " + id));
        // The old name and old flag are captured before the setters below overwrite them, because
        // the rights update needs both.
        String previousTagNameWithUpperCase = category.getName().toUpperCase();
        boolean wasAccessControl = category.isAccessControl();

        String newTagNameWithUpperCase = dto.getName().trim().toUpperCase();

        category.setName(newTagNameWithUpperCase);
        category.setDescription(dto.getDescription());
        category.setAccessControl(dto.isAccessControl());

        // Four transitions: on to on renames the rights from the old to the new name, off to on
        // adds rights, on to off deletes them under the old name, and off to off does nothing. For
        // example, renaming "vat" with the flag kept on calls changeCategoryAccessRights("VAT",
        // new name).
        if (category.isAccessControl()) {
            if (wasAccessControl) {
                rightService.changeCategoryAccessRights(previousTagNameWithUpperCase, newTagNameWithUpperCase);
            } else {
                rightService.addCategoryAccessRights(newTagNameWithUpperCase);
            }
        } else {
            if (wasAccessControl) {
                rightService.deleteCategoryAccessRights(previousTagNameWithUpperCase);
            }
        }
        // Runs on every modify, even when the name is unchanged, so dependent parameters and
        // functions are always revisited by tag id.
        updateParamAndFunIfTagIsModified(id);
    }

    private void updateParamAndFunIfTagIsModified(Integer id) {
        paramManager.updateParameterIfUsesUpdatedTag(id);
        funManager.updateFunctionIfUsesUpdatedTag(id);
    }

    @Override
    @Transactional
    public List<TagDto> createCategoriesIfNecessary(List<TagDto> requiredCategories) {
        // Returns one DTO per required entry, in input order, repeats included; null or empty
        // input gives an empty list.
        List<TagDto> persistedCategories = new ArrayList<>();
        if (requiredCategories != null && !requiredCategories.isEmpty()) {
            // Keys are names as stored, while lookups use requiredName unchanged. A required "vat"
            // therefore misses an existing "VAT" and goes through add. add then finds the "VAT"
            // row, reactivates it and overwrites its description.
            Map<String, TagDto> namesToExistingCategories = getActiveCategoriesNamesToCategories();
            for (TagDto nextRequired : requiredCategories) {

                String requiredName = nextRequired.getName();

                if (!namesToExistingCategories.containsKey(requiredName)) {
                    TagDto newCategory = copyCategoryData(nextRequired);
                    add(newCategory);
                    persistedCategories.add(newCategory);
                    log.info("During import parameters or functions categories were added: {}", newCategory.getName());
                    // Registering the new DTO under the required name makes a later repeat of that
                    // name in the same list reuse it instead of calling add again.
                    namesToExistingCategories.put(newCategory.getName(), newCategory);

                } else {
                    persistedCategories.add(namesToExistingCategories.get(requiredName));
                }
            }
        }
        return persistedCategories;
    }

    private TagDto copyCategoryData(TagDto nextRequired) {
        TagDto newCategory = new TagDto();
        newCategory.setName(nextRequired.getName());
        newCategory.setAccessControl(nextRequired.isAccessControl());
        // A null or empty description is replaced by the category name.
        if (nextRequired.getDescription() != null && !nextRequired.getDescription().isEmpty()) {
            newCategory.setDescription(nextRequired.getDescription());
        } else {
            newCategory.setDescription(nextRequired.getName());
        }
        return newCategory;
    }

    /**
     * If two active categories share a name, the one converted later overwrites the earlier in the
     * map.
     */
    private Map<String, TagDto> getActiveCategoriesNamesToCategories() {
        List<TagDto> allCategories = getAllActiveCategories();
        Map<String, TagDto> path2ExistingCategories = new HashMap<>();
        for (TagDto c : allCategories) {
            path2ExistingCategories.put(c.getName(), c);
        }
        return path2ExistingCategories;
    }

    @Override
    public List<Integer> getAllActiveCategoryIds() {
        return dao.getAllActiveIds();
    }

    @Override
    @Transactional
    public void activate(int categoryId) {
        dao.findById(categoryId).ifPresent(c -> {
            // Only the active flag is set; access rights are not touched, unlike add.
            c.setActive(true);
        });
    }

    @Override
    @Transactional
    public boolean isCategoryNotUsed(Integer id) {
        // Unused means zero parameters and zero functions in head; the function count is only
        // queried when the parameter count is zero.
        return dao.countParametersInHead(id) == 0
                && dao.countFunctionsInHead(id) == 0;
    }

    @Override
    public List<TagDto> findCategoriesByParametersIds(List<Integer> ids) {
        return converter.toDto(dao.findByParameterIds(ids));
    }

    @Override
    public List<TagDto> findCategoriesByFunctionsIds(List<Integer> ids) {
        return converter.toDto(dao.findByFunctionIds(ids));
    }

    @Override
    public List<TagDto> findParametersCategoriesBySession(int sid) {
        return converter.toDto(dao.findCategoriesBySidAndElementType(sid, MpElementType.PARAMETER));
    }

    @Override
    public List<TagDto> findFunctionCategoriesBySession(int sid) {
        return converter.toDto(dao.findCategoriesBySidAndElementType(sid, MpElementType.FUNCTION));
    }

    @Override
    public Map<String, List<String>> decodeIdToCodeAndRegion(MpElementType objectInstance, List<Integer> selectedIds) {
        Set<String> regions = new HashSet<>();
        if (objectInstance == MpElementType.FUNCTION) {
            for (Integer fid : selectedIds) {
                FunctionDto function = funManager.getFunction(fid);
                if (function.getRegionVersion() != null) {
                    regions.add(function.getRegionCode());
                }
            }
        } else {
            for (Integer id : selectedIds) {
                ParameterDto param = mpService.getParameterDefinition(id);
                if (param.getRegionVersion() != null) {
                    regions.add(param.getRegion().getCode());
                }
            }
        }
        return getVersionsPerRegion(regions);
    }

    private Map<String, List<String>> getVersionsPerRegion(Set<String> regions) {
        Map<String, List<String>> regionVersions = new HashMap<>();
        for (String code : regions) {
            // The region is resolved for the current user's profile, and its versions are listed
            // in the order getRegionVersion returns them.
            RegionDto region = regionService.getByCode(code, LoginHelper.getCurrentProfileCode());
            List<String> versions = regionVersions.computeIfAbsent(code, k -> new ArrayList<>());
            regionService.getRegionVersion(region.getId()).forEach(version -> versions.add(version.getNumber()));
        }
        return regionVersions;
    }

    @Override
    public void changeCategories(MpElementType objectInstance, List<Integer> selectedIds, Set<TagDto> add, Set<TagDto> remove, Map<String, List<String>> regionVersions, ProcessProgressListener listener) {
        // The head total is the number of selected ids; positions are then reported from 1 upward.
        listener.setHeadTotal(selectedIds.size());
        if (objectInstance == MpElementType.FUNCTION) {
            processFunctions(selectedIds, add, remove, regionVersions, listener);
        } else {
            processParams(selectedIds, add, remove, regionVersions, listener);
        }
    }

    private void processParams(List<Integer> selectedIds,
                               Set<TagDto> add,
                               Set<TagDto> remove,
                               Map<String, List<String>> regionVersions,
                               ProcessProgressListener listener) {
        int current = 1;
        for (Integer id : selectedIds) {
            ParameterDto param = mpService.getParameterDefinition(id);
            // The position is reported before the element is saved, so the listener shows which
            // code is being worked on.
            listener.processHeadPosition(current++, param.getCode());
            saveParameter(add, remove, param, listener);
            // Other versions in the region are handled after the selected element itself.
            saveParamForRegions(add, remove, regionVersions, listener, param);
        }
    }

    private void saveParamForRegions(Set<TagDto> add,
                                     Set<TagDto> remove,
                                     Map<String, List<String>> regionVersions,
                                     ProcessProgressListener listener,
                                     ParameterDto param) {
        // Runs only when regionVersions is non-empty and the parameter has a region version; the
        // map must then hold the parameter's region code, or the loop gets null.
        if (isProcessAllRegionVersions(regionVersions, param.getRegionVersion())) {
            for (String ver : regionVersions.get(param.getRegion().getCode())) {
                // The version of the selected parameter itself was already saved above, so it is
                // skipped.
                if (ver.equals(param.getRegionVersion().getNumber())) {
                    continue;
                }
                ParameterDto parInRegion = perspectiveProvider.getHeadParamForVersion(param.getCode(), param.getRegion().getCode(), ver);
                // What checkSession returns is what gets saved; a null result means nothing is
                // saved for that version.
                parInRegion = perspectiveProvider.checkSession(parInRegion, param.getCode(), ver);
                if (parInRegion != null) {
                    saveParameter(add, remove, parInRegion, listener);
                }
            }
        }
    }

    private void saveParameter(Set<TagDto> add, Set<TagDto> remove, ParameterDto param, ProcessProgressListener listener) {
        // Changes go to a copy, so the unchanged param and the edited clone can both be handed to
        // copyParameter.
        ParameterDto clone = param.copy();
        boolean toSave = false;
        // Removal counts as a change only when at least one tag in remove is actually present.
        if (isSomethingToRemove(remove, clone.getCategories())) {
            toSave = true;
            clone.removeTags(remove);
        }
        // Example: current {A, B}, remove {C}, add {A} leaves nothing to remove and nothing new to
        // add, so no save occurs; add {C} would make toAdd {C} and trigger a save.
        if (!add.isEmpty()) {
            Set<TagDto> toAdd = new HashSet<>(add);
            // Categories already present are dropped, so re-adding an existing category does not
            // count as a change. This depends on TagDto equality.
            toAdd.removeAll(clone.getCategories());
            if (!toAdd.isEmpty()) {
                toSave = true;
                clone.addCategories(toAdd);
            }
        }

        if (toSave) {
            // Sub-step progress from the copy is forwarded as a subheading total and position,
            // skipped when there is no listener.
            paramManager.copyParameter(clone, param, (current, overall) -> {
                if (listener != null) {
                    listener.setSubheadingTotal(overall);
                    listener.processSubheading(current, "");
                }
            }, LoginHelper.getCurrentUserName());
        }
    }

    private void processFunctions(List<Integer> selectedIds, Set<TagDto> add, Set<TagDto> remove, Map<String, List<String>> regionVersions, ProcessProgressListener listener) {
        int current = 1;
        for (Integer id : selectedIds) {
            FunctionDto fun = funManager.getFunction(id);
            listener.processHeadPosition(current++, fun.getCode());
            // Unlike parameters, function saves take no listener, so they report no subheading
            // progress.
            saveFunction(add, remove, fun);
            saveFunctionsForRegions(add, remove, regionVersions, fun);
        }
    }

    private void saveFunctionsForRegions(Set<TagDto> add, Set<TagDto> remove, Map<String, List<String>> regionVersions, FunctionDto fun) {
        if (isProcessAllRegionVersions(regionVersions, fun.getRegionVersion())) {
            // As with parameters, regionVersions must contain the function's region code once this
            // branch is entered.
            for (String ver : regionVersions.get(fun.getRegionCode())) {
                if (ver.equals(fun.getRegionVersionNumber())) {
                    continue;
                }
                FunctionDto funInRegion = perspectiveProvider.getHeadFunctionForVersion(fun.getCode(), fun.getRegionCode(), ver);
                funInRegion = perspectiveProvider.checkSession(funInRegion, fun.getCode(), ver);
                if (funInRegion != null) {
                    saveFunction(add, remove, funInRegion);
                }
            }
        }
    }

    /**
     * Shared guard for both the save and statistics paths: other versions are visited only when a
     * region map was supplied and the element has a region version.
     */
    private boolean isProcessAllRegionVersions(Map<String, List<String>> regionVersions, RegionVersionDto ver) {
        return !regionVersions.isEmpty() && ver != null;
    }

    private void saveFunction(Set<TagDto> add, Set<TagDto> remove, FunctionDto fun) {
        FunctionDto clone = fun.copy();
        boolean toSave = false;
        if (isSomethingToRemove(remove, clone.getCategories())) {
            toSave = true;
            clone.removeCategories(remove);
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
            // The clone is saved under the current profile code rather than the user name used for
            // parameters.
            funManager.createOrUpdateFunction(clone, LoginHelper.getCurrentProfileCode());
        }
    }

    /**
     * Returns true when any tag in remove is in the list; contains relies on TagDto equality. An
     * empty remove set or empty category list returns false at once.
     */
    private boolean isSomethingToRemove(Set<TagDto> remove, List<TagDto> categories) {
        if (remove.isEmpty()) return false;
        if (categories.isEmpty()) return false;

        for (TagDto categoryDto : remove) {
            if (categories.contains(categoryDto)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Transactional(readOnly = true)
    public CategoriesManagerDto decodeCategoriesStat(MpElementType objectInstance,
                                                     List<Integer> selectedIds,
                                                     Map<String, List<String>> regionVersions) {
        // The selection size is passed in so the statistics can relate category counts to it.
        CategoriesManagerDto stat = new CategoriesManagerDto(selectedIds.size());
        if (objectInstance == MpElementType.FUNCTION) {
            for (Integer fid : selectedIds) {
                FunctionDto function = funManager.getFunction(fid);
                // Categories of the selected elements are counted as the active view; copies in
                // other versions are counted separately below.
                stat.addCategoryInActiveView(function.getCategories());
                if (isProcessAllRegionVersions(regionVersions, function.getRegionVersion())) {
                    updateCategoriesStatForFun(regionVersions, stat, function);
                }
            }
        } else {
            for (Integer id : selectedIds) {
                ParameterDto param = mpService.getParameterDefinition(id);
                stat.addCategoryInActiveView(param.getCategories());
                if (isProcessAllRegionVersions(regionVersions, param.getRegionVersion())) {
                    updateCategoriesStatForParam(regionVersions, stat, param);
                }
            }
        }
        // The full list of active categories is attached after all elements have been counted.
        stat.setAllCategories(getAllActiveCategories());
        return stat;
    }

    private void updateCategoriesStatForFun(Map<String, List<String>> regionVersions,
                                            CategoriesManagerDto stat,
                                            FunctionDto function) {
        for (String ver : regionVersions.get(function.getRegionCode())) {
            if (ver.equals(function.getRegionVersionNumber())) {
                continue;
            }
            FunctionDto funInRegion = perspectiveProvider.getHeadFunctionForVersion(function.getCode(), function.getRegionCode(), ver);
            funInRegion = perspectiveProvider.checkSession(funInRegion, function.getCode(), ver);
            if (funInRegion != null) {
                // The other-versions counter grows once for each version in which a head function
                // is found.
                stat.incrementInOtherVersions();
                stat.addCategoryInOtherVersions(funInRegion.getCategories());
            }
        }
    }


    private void updateCategoriesStatForParam(Map<String, List<String>> regionVersions, CategoriesManagerDto stat, ParameterDto param) {
        for (String ver : regionVersions.get(param.getRegion().getCode())) {
            // The region version is known to be non-null here, because the caller checks
            // isProcessAllRegionVersions first.
            if (ver.equals(param.getRegionVersion().getNumber())) {
                continue;
            }
            ParameterDto paramInRegion = perspectiveProvider.getHeadParamForVersion(param.getCode(), param.getRegion().getCode(), ver);
            paramInRegion = perspectiveProvider.checkSession(paramInRegion, param.getCode(), ver);
            if (paramInRegion != null) {
                stat.incrementInOtherVersions();
                stat.addCategoryInOtherVersions(paramInRegion.getCategories());
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<TagDto> getActiveCategories(Predicate<TagDto> predicate) {
        // The predicate is applied to the DTOs after conversion, so it sees only DTO fields.
        return dao.findByActiveIsTrue().stream()
                .map(category -> converter.toDto(category))
                .filter(predicate)
                .collect(Collectors.toList());
    }
}
