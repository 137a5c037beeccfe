/*
 * Represents one element of a hierarchy as a mutable tree node. Identity fields are fixed by the
 * constructors, while region, version and path are set later through package-private fluent
 * adders. Child, attribute and reference collections grow through add methods that each return
 * this same instance, so calls can be chained. Equality and hashing compare only the eight scalar
 * fields from code through versionCode, so children, attributes, references, description, tags and
 * path never affect them.
 */
package pl.dormezo.mpp.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DomainElementModel {
    private final String code;
    private final String name;
    private final Integer collectionId;
    private final String collectionCode;
    private final String collectionTypeCode;
    private final Integer parentId;
    private String regionCode;
    private String versionCode;
    /**
     * Created empty in the constructor and never reassigned, so it is never null.
     */
    private final Collection<DomainElementModel> children;
    /**
     * Stays null until the first addAttribute call, so getAttr returns null rather than an empty
     * list when nothing was added; localAttr follows the same rule.
     */
    private List<DomainAttributeModel> attr;
    private List<DomainAttributeModel> localAttr;
    /**
     * Created eagerly, unlike attr, so isReference can call isEmpty without a null check.
     */
    private List<DomainElementRefModel> references;
    private String description;
    private List<String> tagsName;
    private String relativePath;

    /**
     * description, tagsName, regionCode, versionCode and relativePath stay null here, and attr and
     * localAttr stay unallocated until their adders run.
     */
    public DomainElementModel(String code, String name, Integer collectionId, String collectionCode, String collectionTypeCode, Integer parentId) {
        children = new ArrayList<>();
        references = new ArrayList<>();
        this.code = code;
        this.name = name;
        this.collectionId = collectionId;
        this.collectionCode = collectionCode;
        this.collectionTypeCode = collectionTypeCode;
        this.parentId = parentId;
    }

    /**
     * Delegates to the six-argument constructor so the collections are created in one place, then
     * stores the tags list as given.
     */
    public DomainElementModel(String code, String name, String description, Integer collectionId, String collectionCode, String collectionTypeCode, Integer parentId, List<String> tagsName) {
        this(code, name, collectionId, collectionCode, collectionTypeCode, parentId);
        this.description = description;
        this.tagsName = tagsName;
    }

    /**
     * Unlike the region and version adders, this does no blank check, so passing null clears a
     * previously set path.
     */
    DomainElementModel addRelativePath(String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    /**
     * Null, empty or whitespace-only input is ignored and the earlier value is kept; for example,
     * addRegionCode("EU") followed by addRegionCode(" ") leaves "EU". Because the region takes
     * part in equals and hashCode, a successful call changes both.
     */
    DomainElementModel addRegionCode(String regionCode) {
        if (StringUtils.isNotBlank(regionCode)) {
            this.regionCode = regionCode;
        }
        return this;
    }

    DomainElementModel addVersionCode(String versionCode) {
        if (StringUtils.isNotBlank(versionCode)) {
            this.versionCode = versionCode;
        }
        return this;
    }

    /**
     * Appends in the given order and keeps duplicates; a null argument makes ArrayList.addAll
     * throw NullPointerException.
     */
    public DomainElementModel addChildren(Collection<DomainElementModel> children) {
        this.children.addAll(children);
        return this;
    }

    /**
     * Allocates the list on first use, then appends, so repeated calls accumulate into one list.
     */
    public DomainElementModel addAttribute(DomainAttributeModel attribute) {
        if (attr == null) {
            attr = new ArrayList<>();
        }
        attr.add(attribute);
        return this;
    }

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
     * Adds to the same list as addReference, so mixing both methods keeps insertion order across
     * them.
     */
    public DomainElementModel addReferences(Collection<DomainElementRefModel> givenReferences) {
        references.addAll(givenReferences);
        return this;
    }

    /**
     * True as soon as at least one reference has been added, whatever that reference holds.
     */
    public boolean isReference() {
        return !references.isEmpty();
    }

    /**
     * Root status depends only on a null parentId, not on whether any element lists this one among
     * its children.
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
     * Returns the internal collection itself, so changes made by a caller change this node's
     * children.
     */
    public Collection<DomainElementModel> getChildren() {
        return children;
    }

    /**
     * May be null, as noted on the field.
     */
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

    /**
     * Compares code, name, collectionId, collectionCode, collectionTypeCode, parentId, regionCode
     * and versionCode, treating two nulls as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DomainElementModel)) return false;
        final DomainElementModel other = (DomainElementModel) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object thisCode = this.getCode();
        final Object otherCode = other.getCode();
        if (thisCode == null ? otherCode != null : !thisCode.equals(otherCode)) return false;
        final Object thisName = this.getName();
        final Object otherName = other.getName();
        if (thisName == null ? otherName != null : !thisName.equals(otherName)) return false;
        final Object thisCollectionId = this.getCollectionId();
        final Object otherCollectionId = other.getCollectionId();
        if (thisCollectionId == null ? otherCollectionId != null : !thisCollectionId.equals(otherCollectionId))
            return false;
        final Object thisCollectionCode = this.getCollectionCode();
        final Object otherCollectionCode = other.getCollectionCode();
        if (thisCollectionCode == null ? otherCollectionCode != null : !thisCollectionCode.equals(otherCollectionCode))
            return false;
        final Object thisCollectionTypeCode = this.getCollectionTypeCode();
        final Object otherCollectionTypeCode = other.getCollectionTypeCode();
        if (thisCollectionTypeCode == null ? otherCollectionTypeCode != null : !thisCollectionTypeCode.equals(otherCollectionTypeCode))
            return false;
        final Object thisParentId = this.getParentId();
        final Object otherParentId = other.getParentId();
        if (thisParentId == null ? otherParentId != null : !thisParentId.equals(otherParentId)) return false;
        final Object thisRegionCode = this.getRegionCode();
        final Object otherRegionCode = other.getRegionCode();
        if (thisRegionCode == null ? otherRegionCode != null : !thisRegionCode.equals(otherRegionCode))
            return false;
        final Object thisVersionCode = this.getVersionCode();
        final Object otherVersionCode = other.getVersionCode();
        if (thisVersionCode == null ? otherVersionCode != null : !thisVersionCode.equals(otherVersionCode))
            return false;
        return true;
    }

    /**
     * Overridable hook used by equals; a subclass that adds state can restrict it to its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof DomainElementModel;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, using 43 for a null field, so equal objects get
        // equal hashes. For example, with code null the first step gives 1 * 59 + 43 = 102.
        final int PRIME = 59;
        int result = 1;
        final Object thisCode = this.getCode();
        result = result * PRIME + (thisCode == null ? 43 : thisCode.hashCode());
        final Object thisName = this.getName();
        result = result * PRIME + (thisName == null ? 43 : thisName.hashCode());
        final Object thisCollectionId = this.getCollectionId();
        result = result * PRIME + (thisCollectionId == null ? 43 : thisCollectionId.hashCode());
        final Object thisCollectionCode = this.getCollectionCode();
        result = result * PRIME + (thisCollectionCode == null ? 43 : thisCollectionCode.hashCode());
        final Object thisCollectionTypeCode = this.getCollectionTypeCode();
        result = result * PRIME + (thisCollectionTypeCode == null ? 43 : thisCollectionTypeCode.hashCode());
        final Object thisParentId = this.getParentId();
        result = result * PRIME + (thisParentId == null ? 43 : thisParentId.hashCode());
        final Object thisRegionCode = this.getRegionCode();
        result = result * PRIME + (thisRegionCode == null ? 43 : thisRegionCode.hashCode());
        final Object thisVersionCode = this.getVersionCode();
        result = result * PRIME + (thisVersionCode == null ? 43 : thisVersionCode.hashCode());
        return result;
    }
}
