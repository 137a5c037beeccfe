/*
 * Holds one parameter's definition: its code, label, flags, region binding, ordered input and
 * output levels, and tags. Levels live in two lists, and position-based methods treat them as one
 * sequence with all input levels first, then all output levels, numbered 1..n. Adding tags through
 * setCategories, addCategory or addCategories also records rights names for access-control tags in
 * two sets, and removeTags clears them again. copy duplicates levels, tags and region through
 * their own copy methods. Unknown JSON properties are ignored, and several getters are hidden from
 * JSON.
 */
package pl.dormezo.mpp.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.helper.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.util.PrettyPrinter;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.utils.IntervalFormatter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterDto implements Parameterisable, Trackable, GroupElement, Versionable {
    /**
     * Formats the elapsed time shown by getLastChange. The unit words are resolved from message
     * keys once, when the class loads, not per call.
     */
    private static final IntervalFormatter LU_FORMATTER = new IntervalFormatter(
            Messages.message("lexical.years"),
            Messages.message("lexical.months"),
            Messages.message("lexical.days"),
            Messages.message("lexical.hours"),
            Messages.message("lexical.minutes"),
            Messages.message("lexical.ago"));

    private int id;

    @NotBlank(message = "{common.notNull}")
    private String code;

    /**
     * Lower-cased form of code. Only setCode writes it, and the constructor and trimCode both go
     * through setCode, so it stays in step with code.
     */
    private String codeLowercase;

    private String label;

    private String description;

    /**
     * Also exposed inverted as matchRequired: setMatchRequired(true) stores false here, and
     * isMatchRequired returns the negation.
     */
    private boolean nullable;

    /**
     * A freshly built parameter is cacheable unless this is turned off.
     */
    private boolean cacheable = true;

    private boolean archive;

    private Date lastUpdate;

    private String digest;

    private boolean head;

    private int sessionId;

    private String sort;

    private RegionDto region;

    private RegionVersionDto regionVersion;

    /**
     * The level and tag lists are final and changed in place. Their getters return these live
     * lists, so callers that modify them modify this object.
     */
    private final List<InputLevelDto> inputLevels = new ArrayList<>();

    private final List<OutputLevelDto> outputLevels = new ArrayList<>();

    private final List<TagDto> categories = new ArrayList<>();

    /**
     * Rights names derived from access-control tags, kept out of JSON. They are filled only
     * through addCategory, reset by setCategories and pruned by removeTag.
     */
    @JsonIgnore
    private final Set<String> readAccessControlCategories = new LinkedHashSet<>();

    @JsonIgnore
    private final Set<String> writeAccessControlCategories = new LinkedHashSet<>();

    private boolean slave;

    private String masterName;

    private boolean distinct;

    private boolean externalSource;

    private String externalInMemQuery;

    private String externalNonMemQuery;

    private boolean autoRefresh;

    private String autoRefreshPeriod;

    private String externalDataSource;

    private boolean dictionary;

    public ParameterDto() {
    }

    /**
     * The code is routed through setCode so codeLowercase is filled as well.
     */
    public ParameterDto(int id, String code, int sid) {
        setCode(code);
        this.id = id;
        this.sessionId = sid;
    }

    @Override
    @JsonIgnore
    public int getId() {
        return id;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
        // Recomputed on every assignment, so lookups by lowercase code see the current code.
        this.codeLowercase = StrUtil.lowercase(code);
    }

    @JsonIgnore
    public String getName() {
        return getCode();
    }

    public void addInputLevel(InputLevelDto level) {
        inputLevels.add(level);
    }

    public void addOutputLevel(OutputLevelDto level) {
        outputLevels.add(level);
    }

    public int getInputLevelCount() {
        return inputLevels.size();
    }

    public int getOutputLevelCount() {
        return outputLevels.size();
    }

    /**
     * Total of both lists, which is the highest valid number for getLevelByNo.
     */
    public int getLevelCount() {
        return getInputLevelCount() + getOutputLevelCount();
    }

    @Override
    public List<TagDto> getCategories() {
        return getCategories(false);
    }

    /**
     * All three collections are emptied first, so access-control names from replaced tags do not
     * survive. Each new tag is then routed through addCategory to rebuild the sets.
     */
    public void setCategories(List<TagDto> categories) {
        this.categories.clear();
        readAccessControlCategories.clear();
        writeAccessControlCategories.clear();
        for (TagDto category : categories) {
            addCategory(category);
        }
    }

    /**
     * Sorting by name happens in place on the stored list, so later unsorted calls also see the
     * sorted order. The live list is returned, not a copy.
     */
    public List<TagDto> getCategories(boolean sort) {
        if (sort) {
            categories.sort(Comparator.comparing(TagDto::getName));
        }

        return categories;
    }

    public void addCategory(TagDto cat) {
        // Access-control tags are recorded in both rights sets and are still added to the ordinary
        // list. The sets drop repeated names, but the list keeps duplicates.
        if (cat.isAccessControl()) {
            addAccessControlTag(cat);
        }
        categories.add(cat);
    }

    public boolean isMatchRequired() {
        return !nullable;
    }

    public void setMatchRequired(boolean matchRequired) {
        this.nullable = !matchRequired;
    }

    @JsonIgnore
    public boolean isArchive() {
        return archive;
    }

    @Override
    @JsonIgnore
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    @JsonIgnore
    public int getSessionId() {
        return sessionId;
    }

    @Override
    public int getElementId() {
        return getId();
    }

    @Override
    public String getElementCode() {
        return getCode();
    }

    @Override
    public int getElementSid() {
        return getSessionId();
    }

    @Override
    @JsonIgnore
    public boolean isHead() {
        return head;
    }

    /**
     * Builds a new list on each call, inputs first, then outputs. Removing from the result does
     * not change this parameter, but the level objects themselves are shared.
     */
    @JsonIgnore
    public List<ParameterLevelDto> getAllLevels() {
        List<ParameterLevelDto> result = new ArrayList<>(inputLevels.size() + outputLevels.size());
        result.addAll(inputLevels);
        result.addAll(outputLevels);

        return result;
    }

    /**
     * Returns the 1-based position of the first level whose code matches ignoring case, or null.
     * With inputs A and B and output C, getLevelNo("c") returns 3. findLevelNo does the same with
     * a case-sensitive match.
     */
    public Integer getLevelNo(String levelCode) {
        int no = 1;
        for (ParameterLevelDto lev : getAllLevels()) {
            if (lev.getCode().equalsIgnoreCase(levelCode)) {
                return Integer.valueOf(no);
            }
            no++;
        }

        return null;
    }

    /**
     * A positive selectedId matches the saved id. A selectedId of 0 matches the temporary id
     * instead. Only the first matching level is removed, and the return value tells whether one
     * was found.
     */
    public boolean deleteLevelBasedOnId(int selectedId, int tmpSelectedId) {
        return deleteLevels(getAllLevels(), selectedId, tmpSelectedId);
    }

    /**
     * Collects level codes in position order, inputs first. It does no filtering, so repeated
     * codes appear repeatedly.
     */
    public List<String> getUniqueCodesFromAllLevels() {
        List<String> uniqueCodes = new ArrayList<>(inputLevels.size() + outputLevels.size());
        for (ParameterLevelDto level : getAllLevels()) {
            uniqueCodes.add(level.getCode());
        }

        return uniqueCodes;
    }

    /**
     * The output level object is removed and a new input level is built from its id, code, label,
     * type and foreign key only. Other level fields are not carried over. inputIndex is an index
     * into the input list alone.
     */
    public InputLevelDto switchToInputLevel(OutputLevelDto outputLevel, int inputIndex) {
        outputLevels.remove(outputLevel);

        InputLevelDto inputLevel = new InputLevelDto.Builder(
                outputLevel.getId(), outputLevel.getCode(),
                outputLevel.getLabel(), outputLevel.getType(),
                outputLevel.getForeignKey()).build();

        // An unsaved level that carries a temporary id gets a fresh temporary id on the new
        // object.
        if (isNewLevel(outputLevel)) {
            inputLevel.setNewTmpId();
        }

        inputLevels.add(inputIndex, inputLevel);

        return inputLevel;
    }

    public OutputLevelDto switchToOutputLevel(InputLevelDto inputLevel, int outputIndex) {
        inputLevels.remove(inputLevel);

        OutputLevelDto outputLevel = new OutputLevelDto.Builder(
                inputLevel.getId(), inputLevel.getCode(),
                inputLevel.getLabel(), inputLevel.getType(),
                inputLevel.getForeignKey()).build();

        if (isNewLevel(inputLevel)) {
            outputLevel.setNewTmpId();
        }

        // outputIndex is a position in the combined sequence, so the input count is subtracted
        // after the level has left the input list. With inputs A, B, C and output D, moving C to
        // index 2 gives 2 - 2 = 0, so C is inserted ahead of D.
        outputLevels.add(outputIndex - getInputLevelCount(), outputLevel);

        return outputLevel;
    }

    private boolean isNewLevel(ParameterLevelDto levelDto) {
        // A level counts as new when it has no saved id (0) but does have a non-zero temporary id.
        return levelDto.getId() == 0 && levelDto.getNewTmpId() != 0;
    }

    /**
     * index is a position within the level's own list, not the combined sequence. Any level that
     * is not an input level is cast to OutputLevelDto.
     */
    public void switchLevelPosition(ParameterLevelDto level, int index) {
        if (level instanceof InputLevelDto) {
            InputLevelDto inputLevel = (InputLevelDto) level;

            inputLevels.remove(inputLevel);
            inputLevels.add(index, inputLevel);
        } else {
            OutputLevelDto outputLevel = (OutputLevelDto) level;

            outputLevels.remove(outputLevel);
            outputLevels.add(index, outputLevel);
        }
    }

    /**
     * searchByReal picks which id to compare: the saved id, or the temporary id. Input levels are
     * searched before output levels, and the first match wins. Returns null when nothing matches.
     */
    public ParameterLevelDto findLevelById(int sourceItemId, boolean searchByReal) {
        ParameterLevelDto selectedLevel = null;
        for (InputLevelDto level : inputLevels) {
            int value = searchByReal ? level.getId() : level.getNewTmpId();
            if (value == sourceItemId) {
                selectedLevel = level;
                break;
            }
        }
        if (selectedLevel == null) {
            for (OutputLevelDto level : outputLevels) {
                int value = searchByReal ? level.getId() : level.getNewTmpId();
                if (value == sourceItemId) {
                    selectedLevel = level;
                    break;
                }
            }
        }
        return selectedLevel;
    }

    /**
     * The list passed in is a snapshot from getAllLevels, so the match is removed from the owning
     * list, chosen by the level's type.
     */
    private boolean deleteLevels(List<ParameterLevelDto> parameterLevels, int selectedId, int tmpSelectedId) {
        ParameterLevelDto deletedLevel = null;
        for (ParameterLevelDto level : parameterLevels) {
            if (isSelectedParameterLevel(selectedId, tmpSelectedId, level)) {
                deletedLevel = level;
                break;
            }
        }
        if (deletedLevel != null) {
            if (deletedLevel instanceof InputLevelDto) {
                inputLevels.remove(deletedLevel);
            } else {
                outputLevels.remove(deletedLevel);
            }

            return true;
        }

        return false;
    }

    /**
     * Exact, case-sensitive code match. Returns the first level in combined order, or null.
     */
    public ParameterLevelDto findLevelByCode(String code) {
        for (ParameterLevelDto level : getAllLevels()) {
            if (level.getCode().equals(code)) {
                return level;
            }
        }

        return null;
    }

    /**
     * Temporary ids are consulted only when selectedId is exactly 0, so a negative selectedId
     * never matches.
     */
    private boolean isSelectedParameterLevel(int selectedId, int tmpSelectedId, ParameterLevelDto parameterLevel) {
        return (selectedId > 0 && parameterLevel.getId() == selectedId) ||
                (selectedId == 0 && parameterLevel.getNewTmpId() == tmpSelectedId);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Prints parameter details.
     *
     * @param full true - for full details,
     *             false - to print limited data
     * @return string representing parameter
     */
    public String toString(boolean full) {
        return PrettyPrinter.print(this, full);
    }

    /**
     * Levels, tags, region and region version are duplicated through their copy methods.
     * lastUpdate is passed as the same Date reference. Tags are re-added through addCategory, so
     * the copy rebuilds its own access-control sets, and setCode recomputes codeLowercase.
     */
    public ParameterDto copy() {
        ParameterDto p = new ParameterDto();

        p.setId(id);
        p.setCode(code);
        p.setLabel(label);
        p.setDescription(description);
        p.setSort(sort);

        for (InputLevelDto lev : inputLevels) {
            p.addInputLevel(lev.copy());
        }
        for (OutputLevelDto lev : outputLevels) {
            p.addOutputLevel(lev.copy());
        }
        for (TagDto cat : categories) {
            p.addCategory(cat.copy());
        }

        p.setNullable(nullable);
        p.setDictionary(dictionary);
        p.setCacheable(cacheable);
        p.setArchive(archive);
        p.setLastUpdate(lastUpdate);
        p.setDigest(digest);
        p.setHead(head);
        p.setSessionId(sessionId);
        p.setSlave(slave);
        p.setMasterName(masterName);
        p.setDistinct(distinct);
        p.setExternalSource(externalSource);
        p.setExternalInMemQuery(externalInMemQuery);
        p.setExternalNonMemQuery(externalNonMemQuery);
        p.setExternalDataSource(externalDataSource);

        p.setAutoRefresh(autoRefresh);
        p.setAutoRefreshPeriod(autoRefreshPeriod);

        if (region != null) {
            p.setRegion(region.copy());
        }
        if (regionVersion != null) {
            p.setRegionVersion(regionVersion.copy());
        }

        return p;
    }

    /**
     * Compares id, code, archive, cacheable, nullable, head, sessionId, description, label, tags,
     * both level lists and lastUpdate. Sort, digest, region and the external and refresh settings
     * are not compared. Both code and lastUpdate must be non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParameterDto)) return false;

        ParameterDto that = (ParameterDto) o;

        if (id != that.id || !code.equals(that.code)) return false;
        if (archive != that.archive) return false;
        if (cacheable != that.cacheable) return false;
        if (nullable != that.nullable) return false;
        if (head != that.head) return false;
        if (sessionId != that.sessionId) return false;
        if (!Objects.equals(description, that.description)) {
            return false;
        }
        if (!Objects.equals(label, that.label)) {
            return false;
        }
        if (!categories.equals(that.categories)) {
            return false;
        }
        if (!inputLevels.equals(that.inputLevels)) {
            return false;
        }
        if (!outputLevels.equals(that.outputLevels)) {
            return false;
        }
        return lastUpdate.equals(that.lastUpdate);
    }

    /**
     * Uses only id, code, lastUpdate, head, sessionId and archive, all of which equals also
     * compares, so equal objects get equal hashes. code and lastUpdate must be non-null.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + code.hashCode();
        result = 31 * result + lastUpdate.hashCode();
        result = 31 * result + (head ? 1 : 0);
        result = 31 * result + sessionId;
        result = 31 * result + (archive ? 1 : 0);
        return result;
    }

    /**
     * Same 1-based numbering as getLevelNo, but the code must match exactly, including case.
     */
    public Integer findLevelNo(String levelCode) {
        int no = 1;
        for (InputLevelDto input : inputLevels) {
            if (input.getCode().equals(levelCode)) {
                return Integer.valueOf(no);
            }
            no++;
        }

        for (OutputLevelDto output : outputLevels) {
            if (output.getCode().equals(levelCode)) {
                return Integer.valueOf(no);
            }
            no++;
        }

        return null;
    }

    // -----------------------------
    //    Level helpers
    // -----------------------------

    /**
     * Checks if this parameter has at least one level external
     *
     * @return true - if at least one level has external storage
     */
    public boolean hasExternalStorage() {
        // Only output levels are checked, because isExternal is read only from OutputLevelDto
        // here.
        for (OutputLevelDto level : outputLevels) {
            if (level.isExternal()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if this parameter has at least one basic level (not external)
     *
     * @return true - if at least one level has basic storage
     */
    public boolean hasBasicLevels() {
        // Any input level counts as basic. Otherwise at least one non-external output level is
        // needed.
        if (!inputLevels.isEmpty()) {
            return true;
        }

        for (OutputLevelDto level : outputLevels) {
            if (!level.isExternal()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get level at required position in parameter (first input levels, then output levels).
     *
     * @param ix zero-based index of level to return
     * @return ParameterLevelDto at given position
     */
    public ParameterLevelDto getLevel(int ix) {
        // With 2 input and 3 output levels, ix 3 maps to output index 3 - 2 = 1. An index outside
        // the combined range fails on the list access.
        if (ix < getInputLevelCount()) {
            return getInputLevels().get(ix);
        }

        return getOutputLevels().get(ix - getInputLevelCount());
    }

    /**
     * Get level at required position in parameter (first input levels, then output levels).
     *
     * @param no index of level to return starting from 1
     * @return ParameterLevelDto at given position
     */
    public ParameterLevelDto getLevelByNo(int no) {
        // Converts the 1-based number used by getLevelNo and findLevelNo into the zero-based
        // index.
        return getLevel(no - 1);
    }

    /**
     * Checks if level at required position in parameter is external.
     *
     * @param ix zero-based index of level to check
     * @return true if external output level, false otherwise
     */
    public boolean isExternalLevel(int ix) {
        ParameterLevelDto level = getLevel(ix);
        // Input levels are never treated as external.
        return level instanceof OutputLevelDto && ((OutputLevelDto) level).isExternal();
    }

    @Override
    public RegionDto getRegion() {
        return region;
    }

    /**
     * Region and version are cleared together, after which isGlobalParameter returns true.
     */
    public void clearRegion() {
        this.region = null;
        this.regionVersion = null;
    }

    @Override
    public RegionVersionDto getRegionVersion() {
        return regionVersion;
    }

    @Override
    public String getRegionVersionNumber() {
        return regionVersion != null ? regionVersion.getNumber() : null;
    }

    @Override
    public String getRegionCode() {
        return region != null ? region.getCode() : null;
    }

    public Integer getRegionVersionId() {
        return regionVersion != null ? regionVersion.getId() : null;
    }

    /**
     * Unlike getRegionVersionId, this reports a missing version as 0 rather than null.
     */
    public int getRvid() {
        return regionVersion != null ? regionVersion.getId() : 0;
    }

    /**
     * Joins the region code and version number with a slash, for example region R1 at version 3
     * gives "R1/3". Returns null unless both are set.
     */
    public String getRegionString() {
        return (region != null && regionVersion != null) ?
                region.getCode() + "/" + regionVersion.getNumber() : null;
    }

    /**
     * Trim white spaces from both sides of parameter code.
     */
    public void trimCode() {
        // Goes through setCode so that codeLowercase matches the trimmed code.
        setCode(StringUtils.trim(code));
    }

    /**
     * Remove tags from parameter, both ordinary tags and tags used for access control.
     *
     * @param remove set of tags to be removed
     */
    public void removeTags(Set<TagDto> remove) {
        for (TagDto cat : remove) {
            removeTag(cat);
        }
    }

    private void removeTag(TagDto category) {
        // Rebuilds the rights names exactly as addAccessControlTag builds them, so the set
        // removals hit the stored entries. They are attempted even for ordinary tags, and the list
        // removal relies on TagDto equality.
        String categoryNameUpperCase = category.getName().toUpperCase();
        String readCatName = SystemRights.PAR_R_CAT_ + categoryNameUpperCase;
        String writeCatName = SystemRights.PAR_W_CAT_ + categoryNameUpperCase;

        readAccessControlCategories.remove(readCatName);
        writeAccessControlCategories.remove(writeCatName);
        categories.remove(category);
    }

    public void addCategories(Set<TagDto> toAdd) {
        for (TagDto cat : toAdd) {
            addCategory(cat);
        }
    }

    public boolean isMaster() {
        return !slave;
    }

    public String getLastChange() {
        // Passes the milliseconds elapsed between lastUpdate and now to the formatter. lastUpdate
        // must be set before this is called.
        return LU_FORMATTER.format(System.currentTimeMillis() - lastUpdate.getTime());
    }

    /**
     * Registers read and write access-control category names for the tag.
     *
     * @param cat access-control tag for parameter
     */
    private void addAccessControlTag(TagDto cat) {
        // Each name is a rights prefix plus the upper-cased tag name, as the rights are stored. The
        // sets drop duplicates and keep insertion order.
        readAccessControlCategories.add(SystemRights.PAR_R_CAT_ + cat.getName().toUpperCase());
        writeAccessControlCategories.add(SystemRights.PAR_W_CAT_ + cat.getName().toUpperCase());
    }

    public boolean isGlobalParameter() {
        // A parameter is global only when neither the region nor the region version is set.
        return region == null && regionVersion == null;
    }

    @Override
    public String getProfileCode() {
        return region == null ? null : region.getProfileCode();
    }

    @Override
    public List<String> getCategoriesNames() {
        // Returns the tag names in list order, as an unmodifiable list built fresh on each call.
        return categories == null ? Collections.emptyList() : categories.stream().map(TagDto::getName).toList();
    }

    public List<InputLevelDto> getInputLevels() {
        return inputLevels;
    }

    public List<OutputLevelDto> getOutputLevels() {
        return outputLevels;
    }

    /**
     * Both rights-set getters return the live sets, so external changes bypass addCategory and
     * removeTag.
     */
    public Set<String> getReadAccessControlCategories() {
        return readAccessControlCategories;
    }

    public Set<String> getWriteAccessControlCategories() {
        return writeAccessControlCategories;
    }

    public String getCodeLowercase() {
        return codeLowercase;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public String getDigest() {
        return digest;
    }

    public String getSort() {
        return sort;
    }

    public boolean isSlave() {
        return slave;
    }

    public String getMasterName() {
        return masterName;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isExternalSource() {
        return externalSource;
    }

    public String getExternalInMemQuery() {
        return externalInMemQuery;
    }

    public String getExternalNonMemQuery() {
        return externalNonMemQuery;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public String getAutoRefreshPeriod() {
        return autoRefreshPeriod;
    }

    public String getExternalDataSource() {
        return externalDataSource;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    @Override
    public void setRegion(RegionDto region) {
        this.region = region;
    }

    @Override
    public void setRegionVersion(RegionVersionDto regionVersion) {
        this.regionVersion = regionVersion;
    }

    public void setSlave(boolean slave) {
        this.slave = slave;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setExternalSource(boolean externalSource) {
        this.externalSource = externalSource;
    }

    public void setExternalInMemQuery(String externalInMemQuery) {
        this.externalInMemQuery = externalInMemQuery;
    }

    public void setExternalNonMemQuery(String externalNonMemQuery) {
        this.externalNonMemQuery = externalNonMemQuery;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setAutoRefreshPeriod(String autoRefreshPeriod) {
        this.autoRefreshPeriod = autoRefreshPeriod;
    }

    public void setExternalDataSource(String externalDataSource) {
        this.externalDataSource = externalDataSource;
    }

    public boolean isDictionary() {
        return dictionary;
    }

    public void setDictionary(boolean dictionary) {
        this.dictionary = dictionary;
    }
}
