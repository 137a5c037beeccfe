/*
 * Carries one function's metadata and implementation: name, type, impl, archive and head flags,
 * session id, an optional region and region version, tags and log level. The tags are the shared
 * state: addTag and removeCategory update the categories list and the two right-name sets
 * together, and copy rebuilds those sets by replaying addTag for each tag. Region and region
 * version are separate nullable fields. The region accessors return null or 0 when either one is
 * absent, and getRegionString needs both. getDigest and getFormalArguments need impl to be set,
 * and getLastChange needs lastUpdate.
 */
package pl.dormezo.mpp.mp.api.dto.function;

import com.fasterxml.jackson.annotation.JsonIgnore;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import io.oblevik.runtime.helper.StrUtil;

import javax.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.Versionable;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.manager.group.GroupElement;
import pl.dormezo.mpp.utils.DateUtil;
import pl.dormezo.mpp.utils.IntervalFormatter;
import pl.dormezo.mpp.utils.Sha1Encryption;

/**
 * Function metadata plus its implementation. Tags tagged as access control also populate the
 * read/write right sets.
 */
public class FunctionDto implements Parameterisable, Trackable, GroupElement, Versionable {
    /**
     * Unit labels are resolved once, at class load.
     */
    private static final IntervalFormatter LU_FORMATTER = new IntervalFormatter(
            Messages.message("lexical.years"),
            Messages.message("lexical.months"),
            Messages.message("lexical.days"),
            Messages.message("lexical.hours"),
            Messages.message("lexical.minutes"),
            Messages.message("lexical.ago")
    );

    /**
     * Defaults to 0, which isNewObject treats as unassigned, so an object from the no-arg
     * constructor counts as new.
     */
    private int id;
    /**
     * nameLowercase is kept in step only through setName. The constructors use setName for this
     * reason.
     */
    private String name, nameLowercase;
    /**
     * A free string. getMpElementType compares it against the flow type, and toString prints it as
     * is.
     */
    private String type;
    /**
     * Nullable. getInfo and copy check it for null, but getDigest and getFormalArguments use it
     * directly.
     */
    private FunctionImplDto impl;
    private boolean archive;
    /**
     * May be null. toString passes it to DateUtil.printTimestamp without a check, while
     * getLastChange dereferences it.
     */
    private Date lastUpdate;
    /**
     * Decides whether toString labels the function "head" or "session".
     */
    private boolean head;

    /**
     * Exposed both as getSessionId and as getElementSid.
     */
    private int sessionId;
    private RegionDto region;
    private RegionVersionDto regionVersion;
    /**
     * Starts as an empty LinkedList and is returned live by getCategories. Tags added to that list
     * directly skip the right sets that addTag maintains.
     */
    private List<TagDto> categories = new LinkedList<>();
    /**
     * Starts at FunctionLogLevel.getDefault() and is carried over by copy.
     */
    private FunctionLogLevel logLevel = FunctionLogLevel.getDefault();

    /**
     * These sets are derived from access-control tags by addTag and are left out of JSON.
     */
    @JsonIgnore
    private final Set<String> readAccessControlCategories = new LinkedHashSet<>();
    @JsonIgnore
    private final Set<String> writeAccessControlCategories = new LinkedHashSet<>();
    private String description;

    /**
     * Leaves name and nameLowercase null until setName is called.
     */
    public FunctionDto() {
    }

    /**
     * copy uses this constructor. The session id, flags and region keep their defaults until set.
     */
    public FunctionDto(int id, String name, String type) {
        this.setName(name);
        this.id = id;
        this.type = type;
    }

    public FunctionDto(int id, String name, int sid) {
        this.setName(name);
        this.id = id;
        this.sessionId = sid;
    }

    /**
     * Only the version number is set and region stays null, so getRegionString returns null.
     */
    public FunctionDto(int id, String name, int sid, String ver) {
        this.setName(name);
        this.id = id;
        this.sessionId = sid;
        // A null ver leaves regionVersion null, so getRvid returns 0 and, with no region either,
        // isGlobalFunction is true.
        if (ver != null) {
            this.regionVersion = new RegionVersionDto();
            this.regionVersion.setNumber(ver);
        }
    }

    @Override
    public int getId() {
        return this.id;
    }

    @NotBlank(message = "{function.name.nullValue}")
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
        // StrUtil.lowercase produces the cached form that getNameLowercase returns.
        this.nameLowercase = StrUtil.lowercase(name);
    }

    @NotNull(message = "{function.type.nullValue}")
    public String getType() {
        return this.type;
    }

    @Override
    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    @Override
    public int getSessionId() {
        return this.sessionId;
    }

    @Override
    public String getCode() {
        // The code is the name itself, so getCode and getElementCode change whenever setName is
        // called.
        return this.getName();
    }

    /**
     * Access-control tags also add read and write right names. categories is a list, so adding the
     * same tag twice keeps both copies.
     */
    public void addTag(TagDto tagDto) {
        // The rights are added before the tag is appended. A tag that is not access control only
        // lands in the list.
        if (tagDto.isAccessControl()) {
            addAccessControlTag(tagDto);
        }
        this.categories.add(tagDto);
    }

    @Override
    public int getElementId() {
        // These GroupElement accessors forward to getId, getCode and getSessionId.
        return this.getId();
    }

    @Override
    public String getElementCode() {
        return this.getCode();
    }

    @Override
    public int getElementSid() {
        return this.getSessionId();
    }

    @Override
    public boolean isHead() {
        return this.head;
    }

    @Override
    public RegionDto getRegion() {
        return this.region;
    }

    @Override
    public RegionVersionDto getRegionVersion() {
        return this.regionVersion;
    }

    @Override
    public String getRegionVersionNumber() {
        // Gives null instead of failing when there is no region version.
        return this.regionVersion != null ? this.regionVersion.getNumber() : null;
    }

    @Override
    public String getRegionCode() {
        return this.region != null ? this.region.getCode() : null;
    }

    public Integer getRegionVersionId() {
        return this.regionVersion != null ? this.regionVersion.getId() : null;
    }

    /**
     * Returns 0 when there is no region version, whereas getRegionVersionId returns null.
     */
    public int getRvid() {
        return this.regionVersion != null ? this.regionVersion.getId() : 0;
    }

    public String getRegionString() {
        // Needs both parts. With region code R1 and version number 3 it returns "R1/3". With only
        // one of them set it returns null.
        if (this.region != null && this.regionVersion != null) {
            return this.region.getCode() + "/" + this.regionVersion.getNumber();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("FunctionDto#").append(this.id);
        sb.append('[').append(this.name);
        sb.append(", type=").append(this.type);
        sb.append(", lastUpdate=").append(DateUtil.printTimestamp(this.lastUpdate));
        sb.append(", impl=").append(this.impl);
        sb.append(", sessId=").append(this.sessionId);
        sb.append(", logLevel=").append(this.logLevel);
        sb.append(", ").append(this.head ? "head" : "session");
        if (this.regionVersion != null) {
            // A version without a region prints "?" in place of the region code, for example ",
            // ver=?/2".
            sb.append(", ver=").append(this.region != null ? this.region.getCode() : "?").append('/').append(this.regionVersion.getNumber());
        }
        if (this.archive) {
            sb.append(", archived");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * impl, tags and region are copied one by one. Tags go through addTag, so the copy rebuilds
     * its access-control sets. The constructor recomputes nameLowercase.
     */
    public FunctionDto copy() {
        FunctionDto dto = new FunctionDto(this.id, this.name, this.type);
        dto.setLastUpdate(this.lastUpdate);
        dto.setArchive(this.archive);
        dto.setHead(this.head);
        dto.setSessionId(this.sessionId);
        dto.setLogLevel(this.logLevel);
        dto.setDescription(this.description);

        if (this.impl != null) {
            dto.setImpl(this.impl.copy());
        }
        // Each tag goes through cat.copy() and then addTag, so the copy's read and write right
        // sets are refilled from its own tags.
        for (TagDto cat : this.categories) {
            dto.addTag(cat.copy());
        }

        if (this.region != null) {
            dto.setRegion(this.region.copy());
        }
        if (this.regionVersion != null) {
            dto.setRegionVersion(this.regionVersion.copy());
        }
        return dto;
    }

    /**
     * Id 0 marks an object that has no id assigned yet.
     */
    public boolean isNewObject() {
        return this.id == 0;
    }

    /**
     * Clearing both fields makes isGlobalFunction true, and getRegionString, getRegionCode and
     * getRegionVersionNumber all return null.
     */
    public void clearRegion() {
        this.region = null;
        this.regionVersion = null;
    }

    public String getInfo() {
        // Without an impl this returns the fixed text "<no impl>".
        return this.impl != null ? this.impl.getInfo() : "<no impl>";
    }

    public void trimCode() {
        // Goes through setName so nameLowercase matches the trimmed name. StringUtils.trim returns
        // null for a null name.
        this.setName(StringUtils.trim(this.name));
    }

    /**
     * Order matters for the hash: name, then type, then the impl's own data. impl must be set, or
     * this throws NullPointerException.
     */
    public String getDigest() {
        List<String> data = new ArrayList<>();
        data.add(this.name);
        data.add(this.type);
        // The impl's strings follow the name and the type, so renaming the function changes the
        // hash input even when the impl is the same.
        data.addAll(this.impl.getDataToDigest());
        return Sha1Encryption.encrypt(data.toArray(new String[0]));
    }

    public void addCategories(Set<TagDto> categories) {
        // Each tag passes through addTag, so access-control tags also add rights. A null set
        // throws NullPointerException in the loop.
        for (TagDto cat : categories) {
            this.addTag(cat);
        }
    }

    public void removeCategories(Set<TagDto> categoriesToRemove) {
        // Each tag is removed through removeCategory, so its rights are dropped as well.
        for (TagDto cat : categoriesToRemove) {
            this.removeCategory(cat);
        }
    }

    /**
     * Right names are built from the upper-cased tag name. The tag is removed from the list
     * through TagDto equality.
     */
    public void removeCategory(TagDto category) {
        // The tag name must be non-null. toUpperCase uses the default locale, as in
        // addAccessControlTag, so both methods build the same right names on one JVM.
        final String catNameUpperCase = category.getName().toUpperCase();
        final String readRightCatName = SystemRights.PAR_R_CAT_ + catNameUpperCase;
        final String writeRightCatName = SystemRights.PAR_W_CAT_ + catNameUpperCase;
        // The sets hold each right name once, so a right added for two tags with the same name
        // disappears when either tag is removed.
        this.readAccessControlCategories.remove(readRightCatName);
        this.writeAccessControlCategories.remove(writeRightCatName);

        // List.remove drops only the first equal tag, so a tag added twice leaves one copy in the
        // list.
        this.categories.remove(category);
    }

    /**
     * lastUpdate must be set. The formatter receives the elapsed milliseconds since that time.
     */
    public String getLastChange() {
        // A lastUpdate one hour ago passes 3600000 to the formatter.
        return LU_FORMATTER.format(System.currentTimeMillis() - this.lastUpdate.getTime());
    }

    private void addAccessControlTag(TagDto tagDto) {
        // The same upper-cased name feeds both prefixes, so a tag named "sales" adds PAR_R_CAT_ +
        // "SALES" and PAR_W_CAT_ + "SALES".
        this.readAccessControlCategories.add(SystemRights.PAR_R_CAT_ + tagDto.getName().toUpperCase());
        this.writeAccessControlCategories.add(SystemRights.PAR_W_CAT_ + tagDto.getName().toUpperCase());
    }

    /**
     * A function is global only when it has neither a region nor a region version.
     */
    public boolean isGlobalFunction() {
        return region == null && regionVersion == null;
    }

    @Override
    public String getProfileCode() {
        // The profile code comes from the region alone, so a function with only a region version
        // returns null.
        return this.region == null ? null : this.region.getProfileCode();
    }

    /**
     * impl must be set.
     */
    public List<FunctionFormalArgumentDto> getFormalArguments() {
        return this.impl.getArguments();
    }

    @Override
    public List<String> getCategoriesNames() {
        // Maps each tag to its name in list order, duplicates included.
        return this.categories == null ? Collections.emptyList() : this.categories.stream().map(TagDto::getName).collect(Collectors.toList());
    }

    /**
     * Only the flow type maps to FLOW; every other type maps to FUNCTION.
     */
    public MpElementType getMpElementType() {
        return FunctionType.FLOW.isEqualTo(type) ? MpElementType.FLOW : MpElementType.FUNCTION;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNameLowercase() {
        return this.nameLowercase;
    }

    public void setType(String type) {
        this.type = type;
    }

    public FunctionImplDto getImpl() {
        return this.impl;
    }

    public void setImpl(FunctionImplDto impl) {
        // Stores the given reference as is. Use copy() on the impl to get a separate object.
        this.impl = impl;
    }

    public boolean isArchive() {
        return this.archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void setRegion(RegionDto region) {
        // Setting only one of region and regionVersion leaves isGlobalFunction false and
        // getRegionString null.
        this.region = region;
    }

    @Override
    public void setRegionVersion(RegionVersionDto regionVersion) {
        this.regionVersion = regionVersion;
    }

    @Override
    public List<TagDto> getCategories() {
        // Returns the live list, so adding to it bypasses addTag and the right sets.
        return this.categories;
    }

    public FunctionLogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(FunctionLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public Set<String> getReadAccessControlCategories() {
        // Returns the live set. Changes made through it do not touch categories.
        return readAccessControlCategories;
    }

    public Set<String> getWriteAccessControlCategories() {
        return writeAccessControlCategories;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
