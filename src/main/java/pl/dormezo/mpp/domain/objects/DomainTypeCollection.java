/*
 * A JPA entity for a named collection that links an owning DomainType to the DomainType of its
 * contents. It carries flags, a display order, and inverse lists of the DomainElement and
 * DomainReference rows that point at it. Archiving renames the code with a timestamp suffix and
 * sets the archive flag. Bean validation then stops enforcing the code-length limit, so the longer
 * archived code still passes. Equality compares business fields only and leaves out id, code,
 * archive and the child lists.
 */
package pl.dormezo.mpp.domain.objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.annotations.Type;

import pl.dormezo.mpp.domain.mp.IdentifiableChangeMarker;

@Entity
public class DomainTypeCollection extends IdentifiableChangeMarker {

  /**
   * isCodeWithinLimit enforces this limit for live rows. The column itself allows 200 characters,
   * so archived codes, which grow by a suffix, still fit.
   */
  public static final int MAX_CODE_LENGTH = 100;
  public static final int MAX_NAME_LENGTH = 255;

  @Id
  @SequenceGenerator(
      name = "domaintypecollection_id_generator",
      sequenceName = "SEQ_DOMAIN_TYPE_COLLECTION")
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domaintypecollection_id_generator")
  private int id;

  //wlasciciel kolekcji
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private DomainType type;

  //typ zawartosci kolekcji
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  private DomainType collectionType;

  @Column(length = 200, nullable = false)
  private String code;

  @Column
  @Size(max = MAX_NAME_LENGTH)
  private String name;

  /**
   * Stored as 0/1 through the numeric_boolean type, like visible and archive.
   */
  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean multiple;

  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean visible;

  @Column(nullable = false)
  private int collOrder;

  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean archive;

  @OneToMany(mappedBy = "collection", fetch = FetchType.LAZY)
  private List<DomainElement> elements = new ArrayList<>();

  @OneToMany(mappedBy = "collection", fetch = FetchType.LAZY)
  private List<DomainReference> references = new ArrayList<>();

  /**
   * Appends an underscore and the current epoch milliseconds, so a 100-character code becomes 114
   * characters (100 + 1 + 13 digits). That is why validation skips archived rows and why the
   * column is wider than MAX_CODE_LENGTH. Each further call appends another suffix.
   */
  public void archive() {
    this.code = code + "_" + new Date().getTime();
    this.archive = true;
  }

  /**
   * Bean validation checks this as the property codeWithinLimit. A null code passes here and is
   * left to the not-null column.
   */
  @AssertTrue
  private boolean isCodeWithinLimit() {
    return archive || code == null || code.length() <= MAX_CODE_LENGTH;
  }

  /**
   * Two collections that differ only in id, code or archive flag compare equal, so archiving
   * changes neither equality nor the hash code.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DomainTypeCollection that = (DomainTypeCollection) o;
    return multiple == that.multiple && visible == that.visible && collOrder == that.collOrder && Objects.equals(
        type, that.type) && Objects.equals(collectionType, that.collectionType) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, collectionType, name, multiple, visible, collOrder);
  }

  // <editor-fold desc="getters">
  @Override
  public int getId() {
    return id;
  }

  public DomainType getType() {
    return type;
  }

  public DomainType getCollectionType() {
    return collectionType;
  }

  public String getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public boolean isVisible() {
    return visible;
  }

  public int getCollOrder() {
    return collOrder;
  }

  public boolean isArchive() {
    return archive;
  }

  /**
   * Inverse side of DomainElement.collection. Adding to this list alone writes nothing to the
   * database; the element's own collection field must be set.
   */
  public List<DomainElement> getElements() {
    return elements;
  }

  public List<DomainReference> getReferences() {
    return references;
  }
  // </editor-fold>


  // <editor-fold desc="setters">
  public void setId(int id) {
    this.id = id;
  }

  public void setType(DomainType type) {
    this.type = type;
  }

  public void setCollectionType(DomainType collectionType) {
    this.collectionType = collectionType;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMultiple(boolean multiple) {
    this.multiple = multiple;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setCollOrder(int collOrder) {
    this.collOrder = collOrder;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  public void setElements(List<DomainElement> elements) {
    this.elements = elements;
  }

  public void setReferences(List<DomainReference> references) {
    this.references = references;
  }
  // </editor-fold>

}
