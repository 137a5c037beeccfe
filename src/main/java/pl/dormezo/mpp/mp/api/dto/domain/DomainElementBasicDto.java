/*
 * Holds the identity, collection, region, head flag and tags of one domain element, on top of the
 * code-based base DTO. Tags enter through setTags or addTag, which keep the tag list and two
 * JSON-ignored sets of right names in step: each access-control tag adds one read and one write
 * right name. The copy constructor and copy() move the scalar fields declared here after the base
 * class copies its own, but neither touches tags or those sets.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;

/**
 * Klasa bazowa reprezentująca element domeny.
 */
public class DomainElementBasicDto extends AbstractCommonDto {

    /**
     * String keys for the id, code, name and description properties; id, code and name are fields
     * of the base class.
     */
    public static final String PROPERTY_ID = "id"; //NON-NLS
    public static final String PROPERTY_CODE = "code"; //NON-NLS
    public static final String PROPERTY_NAME = "name"; //NON-NLS
    public static final String PROPERTY_DESCRIPTION = "description"; //NON-NLS


    private String description;

    /**
     * Czy element jest aktualną wersją - nie posiada nastepnika.
     */
    private boolean head;
    /**
     * Id kolekcji do której należy element.
     */
    protected int collectionId;
    /**
     * Id elemetnu nadrzędnego dla elemetu zdefiniowanego w kolekcji.
     */
    protected Integer parentId;
    /**
     * code kolekcji do ktorej należy element.
     */
    protected String collectionCode;
    /**
     * Id wersji regionu, do którego należy element. Null w przypadku elementu globalnego.
     */
    private Integer regionVersionId;
    /**
     * code regionu, do którego należy element. Null w przypadku elementu globalnego.
     */
    private String regionCode;

    /**
     * Kept in insertion order and may hold the same tag twice; only setTags and addTag update it
     * together with the right-name sets, so adding through the list returned by getTags leaves
     * those sets unchanged.
     */
    private List<TagDto> tags = new ArrayList<>();
    /**
     * Tylko na potrzeby metadanych - nie wysyłane do klienta
     */
    @JsonIgnore
    private final Set<String> readAccessControlTags = new LinkedHashSet<>();

    /**
     * Tylko na potrzeby metadanych - nie wysyłane do klienta
     */
    @JsonIgnore
    private final Set<String> writeAccessControlTags = new LinkedHashSet<>();


    /**
     * Passes an empty code and leaves id and collectionId at their defaults.
     */
    public DomainElementBasicDto() {
        super("");
    }

    public DomainElementBasicDto(String code) {
        super(code);
    }

    public DomainElementBasicDto(int collectionId) {
        this("", collectionId);
    }

    /**
     * Sets id to -1, unlike the code-only constructors; the int-only constructor delegates here
     * with an empty code.
     */
    public DomainElementBasicDto(String code, int collectionId) {
        super(code);
        this.id = -1;
        this.collectionId = collectionId;
    }

    public DomainElementBasicDto(int id, String code, String name, boolean head) {
        super(code);
        this.id = id;
        this.name = name;
        this.head = head;
    }

    public DomainElementBasicDto(int id, String code, String name, String description, boolean head, Integer regionVersionId, String regionCode) {
        this(id, code, name, head);
        this.regionVersionId = regionVersionId;
        this.regionCode = regionCode;
        this.description = description;
    }

    /**
     * Copies the fields declared here after the base class handles its own; tags and the
     * right-name sets stay empty in the new object.
     */
    public DomainElementBasicDto(DomainElementBasicDto source) {
        super(source);
        this.collectionId = source.collectionId;
        this.head = source.head;
        this.parentId = source.parentId;
        this.collectionCode = source.collectionCode;
        this.regionVersionId = source.regionVersionId;
        this.regionCode = source.regionCode;
        this.description = source.description;
    }

    /**
     * Overwrites fields in the same way as the copy constructor, leaving this object's tags and
     * right-name sets as they are.
     */
    public void copy(DomainElementBasicDto previousDto) {
        super.copy(previousDto);
        this.collectionId = previousDto.collectionId;
        this.head = previousDto.head;
        this.parentId = previousDto.parentId;
        this.collectionCode = previousDto.collectionCode;
        this.regionVersionId = previousDto.regionVersionId;
        this.regionCode = previousDto.regionCode;
        this.description = previousDto.description;
    }

    public boolean isNotHead() {
        return !isHead();
    }

    /**
     * Clears the list and both sets first, then re-adds each tag through addTag so the sets are
     * rebuilt from the new list; a null argument throws NullPointerException after the clearing.
     */
    public void setTags(List<TagDto> tags) {
        this.tags.clear();
        this.readAccessControlTags.clear();
        this.writeAccessControlTags.clear();
        for (TagDto tagDto : tags) {
            this.addTag(tagDto);
        }
    }

    public void addTag(TagDto tagDto) {
        if (tagDto.isAccessControl()) {
            this.addAccessControlCategory(tagDto);
        }
        this.tags.add(tagDto);
    }

    /**
     * Prefixes the tag name with the read and write category prefixes from SystemRights, so a tag
     * named X yields PAR_R_CAT_ plus X and PAR_W_CAT_ plus X. The sets are LinkedHashSets, so a
     * repeated tag name adds nothing new while the tag list still grows.
     */
    private void addAccessControlCategory(TagDto cat) {
        this.readAccessControlTags.add(SystemRights.PAR_R_CAT_ +cat.getName());
        this.writeAccessControlTags.add(SystemRights.PAR_W_CAT_ +cat.getName());
    }

    /**
     * Returns a new list of names in tag order, duplicates included.
     */
    public List<String> getTagsName() {
        return tags.stream().map(TagDto::getName).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Leaves out description, regionCode and tags.
        return "DomainElementBasicDto [head=" + head + ", collectionId=" + collectionId + ", parentId=" + parentId + ", collectionCode=" + collectionCode + ", regionVersionId=" + regionVersionId + ", id=" + id + ", code=" + code + ", name=" + name + "]";
    }

    public String getDescription() {
        return description;
    }

    public boolean isHead() {
        return head;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getCollectionCode() {
        return collectionCode;
    }

    public Integer getRegionVersionId() {
        return regionVersionId;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public List<TagDto> getTags() {
        return tags;
    }

    public Set<String> getReadAccessControlTags() {
        return readAccessControlTags;
    }

    public Set<String> getWriteAccessControlTags() {
        return writeAccessControlTags;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setCollectionCode(String collectionCode) {
        this.collectionCode = collectionCode;
    }

    public void setRegionVersionId(Integer regionVersionId) {
        this.regionVersionId = regionVersionId;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

}
