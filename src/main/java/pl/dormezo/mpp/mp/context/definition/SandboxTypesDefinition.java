package pl.dormezo.mpp.mp.context.definition;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;

import java.util.HashSet;
import java.util.Set;

/**
 * Definicja agregująca wszystkie konkretne definicje typów replikacji, które są zdefiniowane w MPP.
 * Jest definicją globalną.
 * <p>
 * Definicje typów replikacji, a konkretniej dostępne w nich atrybuty, służą do wyszukiwania konkretnych
 * typów smart-parametrów, obsługiwanych przez MPP i jednocześnie definiowanych w modelu przedsiębiorstwa.
 * <p>
 * W tym sensie MPP <i>integruje</i> modelowane w nim struktury (opis) danych wyłącznie z modelem przedsiębiorstwa.
 */
@Entity
public class SandboxTypesDefinition extends BaseSandboxTypesDefinitionEntity {

  @Id
  @SequenceGenerator(name = "sandboxtypesdefinition_id_generator", sequenceName = "SEQ_SANDBOX_TYPES_DEFINITION")
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "sandboxtypesdefinition_id_generator")
  private Integer id;

  @OneToMany(mappedBy = "definition", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  private Set<SandboxType> definedTypes;

  protected SandboxTypesDefinition() {
  }

  public SandboxTypesDefinition(String name, String description) {
    super(name, description);
  }

  /**
   * Dodaje wskazaną definicję typu replikacji.
   */
  public void addType(SandboxType type) {
    // The set has no initializer and setDefinedTypes may also leave it null, so it is created on
    // first add.
    if (this.definedTypes == null) {
      this.definedTypes = new HashSet<>();
    }
    this.definedTypes.add(type);
    // SandboxType.definition is the owning side, so this back-reference is what gets the link
    // stored.
    type.setDefinition(this);
  }

  public void removeType(SandboxType type) {
    // The back-reference is cleared only when the type was actually in the set. Without
    // orphanRemoval the row stays, and its definition becomes null on flush.
    if ((this.definedTypes != null) && this.definedTypes.remove(type)) {
      type.setDefinition(null);
    }
  }

  public SandboxType getDefinedTypeById(Integer typeId) {
    return getById(typeId, definedTypes);
  }

  public SandboxType getDefinedTypeByName(String typeName) {
    return getByName(typeName, definedTypes);
  }

  public boolean existsTypeWithName(String typeName) {
    return contains(typeName, definedTypes);
  }

  @Override
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  /**
   * Does not set the back-reference on the given types.
   */
  public void setDefinedTypes(Set<SandboxType> definedTypes) {
    this.definedTypes = definedTypes;
  }

  public Set<SandboxType> getDefinedTypes() {
    return definedTypes;
  }
}
