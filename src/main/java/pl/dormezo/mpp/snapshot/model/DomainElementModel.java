package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Node of a domain element tree. equals and hashCode cover only the scalar fields: code, name,
 * collectionId, collectionCode, collectionTypeCode, parentId, regionCode and versionCode.
 * Children, attributes and references are ignored, so nodes with different subtrees can be equal.
 * regionCode and versionCode stay mutable, so changing them changes the hash. Avoid that while the
 * node sits in a hash-based set or map.
 */
public class DomainElementModel {
    private final String code;
    private final String name;
    private final Integer collectionId;
    private final String collectionCode;
    private final String collectionTypeCode;
    private final Integer parentId;
    private String regionCode;
    private String versionCode;
    private final Collection<DomainElementModel> children;
    private List<DomainAttributeModel> attr;
    private List<DomainAttributeModel> localAttr;
    private List<DomainElementRefModel> references;
    private String description;
    private List<String> tagsName;
    private String relativePath;

    public DomainElementModel(String code, String name, Integer collectionId, String collectionCode, String collectionTypeCode, Integer parentId) {
        // children and references start empty. attr and localAttr stay null until their first add.
        children = new ArrayList<>();
        references = new ArrayList<>();
        this.code = code;
        this.name = name;
        this.collectionId = collectionId;
        this.collectionCode = collectionCode;
        this.collectionTypeCode = collectionTypeCode;
        this.parentId = parentId;
    }

    public DomainElementModel(String code, String name, String description, Integer collectionId, String collectionCode, String collectionTypeCode, Integer parentId, List<String> tagsName) {
        this(code, name, collectionId, collectionCode, collectionTypeCode, parentId);
        this.description = description;
        this.tagsName = tagsName;
    }

    DomainElementModel addRelativePath(String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    /**
     * Blank input (null, empty or whitespace) is ignored and keeps the previous value.
     */
    DomainElementModel addRegionCode(String regionCode) {
        if (StringUtils.isNotBlank(regionCode)) {
            this.regionCode = regionCode;
        }
        return this;
    }

    /**
     * Blank input is ignored and keeps the previous value.
     */
    DomainElementModel addVersionCode(String versionCode) {
        if (StringUtils.isNotBlank(versionCode)) {
            this.versionCode = versionCode;
        }
        return this;
    }

    /**
     * Appends to the existing children. A null collection throws NullPointerException from addAll.
     */
    public DomainElementModel addChildren(Collection<DomainElementModel> children) {
        this.children.addAll(children);
        return this;
    }

    /**
     * Creates the list lazily, so getAttr returns null until the first call.
     */
    public DomainElementModel addAttribute(DomainAttributeModel attribute) {
        if (attr == null) {
            attr = new ArrayList<>();
        }
        attr.add(attribute);
        return this;
    }

    /**
     * Creates the list lazily, so getLocalAttr returns null until the first call.
     */
    public DomainElementModel addLocalAttribute(DomainAttributeModel attribute) {
        if (localAttr == null) {
            localAttr = new ArrayList<>();
        }
        localAttr.add(attribute);
        return this;
    }

    DomainElementModel addReference(DomainElementRefModel reference) {
        references.add(reference);
        return this;
    }

    /**
     * Appends to the existing references. A null collection throws NullPointerException.
     */
    public DomainElementModel addReferences(Collection<DomainElementRefModel> givenReferences) {
        references.addAll(givenReferences);
        return this;
    }

    /**
     * True once at least one reference has been added.
     */
    public boolean isReference() {
        return !references.isEmpty();
    }

    /**
     * Only a null parentId counts as root. A parentId of 0 is not root.
     */
    public boolean isRoot() {
        return parentId == null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Integer getCollectionId() {
        return collectionId;
    }

    public String getCollectionCode() {
        return collectionCode;
    }

    public String getCollectionTypeCode() {
        return collectionTypeCode;
    }

    public Integer getParentId() {
        return parentId;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getVersionCode() {
        return versionCode;
    }

    /**
     * Returns the internal collection itself, so changes made through it change this model.
     */
    public Collection<DomainElementModel> getChildren() {
        return children;
    }

    public List<DomainAttributeModel> getAttr() {
        return attr;
    }

    public List<DomainAttributeModel> getLocalAttr() {
        return localAttr;
    }

    public List<DomainElementRefModel> getReferences() {
        return references;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTagsName() {
        return tagsName;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DomainElementModel)) return false;
        final DomainElementModel other = (DomainElementModel) o;
        // canEqual lets a subclass decline equality with a base instance, keeping equals
        // symmetric. A subclass that overrides equals should override canEqual as well.
        if (!other.canEqual((Object) this)) return false;
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        if (this$code == null ? other$code != null : !this$code.equals(other$code)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$collectionId = this.getCollectionId();
        final Object other$collectionId = other.getCollectionId();
        if (this$collectionId == null ? other$collectionId != null : !this$collectionId.equals(other$collectionId))
            return false;
        final Object this$collectionCode = this.getCollectionCode();
        final Object other$collectionCode = other.getCollectionCode();
        if (this$collectionCode == null ? other$collectionCode != null : !this$collectionCode.equals(other$collectionCode))
            return false;
        final Object this$collectionTypeCode = this.getCollectionTypeCode();
        final Object other$collectionTypeCode = other.getCollectionTypeCode();
        if (this$collectionTypeCode == null ? other$collectionTypeCode != null : !this$collectionTypeCode.equals(other$collectionTypeCode))
            return false;
        final Object this$parentId = this.getParentId();
        final Object other$parentId = other.getParentId();
        if (this$parentId == null ? other$parentId != null : !this$parentId.equals(other$parentId)) return false;
        final Object this$regionCode = this.getRegionCode();
        final Object other$regionCode = other.getRegionCode();
        if (this$regionCode == null ? other$regionCode != null : !this$regionCode.equals(other$regionCode))
            return false;
        final Object this$versionCode = this.getVersionCode();
        final Object other$versionCode = other.getVersionCode();
        if (this$versionCode == null ? other$versionCode != null : !this$versionCode.equals(other$versionCode))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DomainElementModel;
    }

    /**
     * Must use the same eight fields as equals. Null fields add 43.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $code = this.getCode();
        result = result * PRIME + ($code == null ? 43 : $code.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $collectionId = this.getCollectionId();
        result = result * PRIME + ($collectionId == null ? 43 : $collectionId.hashCode());
        final Object $collectionCode = this.getCollectionCode();
        result = result * PRIME + ($collectionCode == null ? 43 : $collectionCode.hashCode());
        final Object $collectionTypeCode = this.getCollectionTypeCode();
        result = result * PRIME + ($collectionTypeCode == null ? 43 : $collectionTypeCode.hashCode());
        final Object $parentId = this.getParentId();
        result = result * PRIME + ($parentId == null ? 43 : $parentId.hashCode());
        final Object $regionCode = this.getRegionCode();
        result = result * PRIME + ($regionCode == null ? 43 : $regionCode.hashCode());
        final Object $versionCode = this.getVersionCode();
        result = result * PRIME + ($versionCode == null ? 43 : $versionCode.hashCode());
        return result;
    }
}
