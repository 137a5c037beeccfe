/*
 * Persisted entity for one replication type. It owns a set of attributes, belongs to one types
 * definition, and records whether it sets the context model and which GMO table holds its values.
 * Attributes are linked in both directions through addAttribute. The attribute set cascades all
 * operations and removes orphans, so an attribute taken out of the set is deleted on flush.
 */
package pl.dormezo.mpp.mp.context.definition;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;

/**
 * Definicja konkretnego typu replikacji.
 */
@Entity
public class SandboxType extends BaseSandboxTypesDefinitionEntity {

  @Id
  @SequenceGenerator(name = "sandboxtype_id_generator", sequenceName = "SEQ_SANDBOX_TYPE")
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "sandboxtype_id_generator")
  private Integer id;

  /**
   * SandboxTypesDefinition.addType sets this through setDefinition, and removeType clears it.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private SandboxTypesDefinition definition;

  /**
   * Atrybuty definiowane niezależnie dla tego typu <i>lub</i> dziedziczone z innego
   * typu bazowego replikacji.
   */
  @OneToMany(mappedBy = "type", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
  private Set<SandboxAttribute> definedAttributes = new HashSet<>();

  /**
   * Zawiera informację nt. tego, czy definicja tego typu replikacji wyznacza typ
   * tworzonego modelu kontekstu.
   */
  @Basic
  @Column(nullable = false)
  @Type(type = "numeric_boolean")
  private boolean contextModel;

  /**
   * Nazwa tabeli, w której będą przechowywane wartości dla danych dla tego konkretnego typu replikacji.
   * <p>
   * Jeśli pole ma wartość null, wartość będzie przechowywana w domyślnej tabeli GMO.
   */
  @Column(length = 50)
  private String gmoTableName;

  protected SandboxType() {

  }

  public SandboxType(String name, String description) {
    super(name, description);
  }

  /**
   * The back-reference is required because the attribute's type field is the mapped side of the
   * relation, so adding to the set alone would leave the attribute unlinked in the database.
   */
  public void addAttribute(SandboxAttribute attribute) {
    definedAttributes.add(attribute);
    attribute.setType(this);
  }

  /**
   * Only the set changes; orphan removal deletes the row on flush, but the attribute keeps its
   * reference to this type.
   */
  public void removeAttribute(SandboxAttribute attribute) {
    definedAttributes.remove(attribute);
  }

  /**
   * Each getId() is unboxed to compare with attrId, so every attribute in the set must already
   * have an id, or this throws NullPointerException.
   */
  public void removeAttribute(int attrId) {
    definedAttributes.removeIf(attr -> attr.getId() == attrId);
  }

  public SandboxAttribute getAttributeByName(String attributeName) {
    return getByName(attributeName, definedAttributes);
  }

  public boolean existsAttributeWithName(String attributeName) {
    return contains(attributeName, definedAttributes);
  }

  /**
   * A null, empty or whitespace-only name, such as "  ", is stored as null, so the default GMO
   * table applies.
   */
  public void setGmoTableName(String gmoTableName) {
    this.gmoTableName = StringUtils.isBlank(gmoTableName) ? null : gmoTableName;
  }

  @Override
  public Integer getId() {
    return id;
  }

  public SandboxTypesDefinition getDefinition() {
    return definition;
  }

  /**
   * Returns the live set, so adding to it directly skips the back-reference that addAttribute
   * sets.
   */
  public Set<SandboxAttribute> getDefinedAttributes() {
    return definedAttributes;
  }

  public boolean isContextModel() {
    return contextModel;
  }

  public String getGmoTableName() {
    return gmoTableName;
  }

  public void setDefinition(SandboxTypesDefinition definition) {
    this.definition = definition;
  }

  public void setContextModel(boolean contextModel) {
    this.contextModel = contextModel;
  }
}
