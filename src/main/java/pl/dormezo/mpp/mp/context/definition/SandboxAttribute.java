package pl.dormezo.mpp.mp.context.definition;

import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.SequenceGenerator;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;

/**
 * Definiuje pojedynczy atrybut z zadanego {@link SandboxType} elementu kontekstu.
 * Uwzględnia zarówno definicję atrybutu, jak i informacje nt. jego mapowaniu w
 * bazodanowym modelu kontekstu i wartości sugerowanych.
 *
 */
@Entity
@SequenceGenerator(name = "sandboxattribute_id_generator", sequenceName = "SEQ_SANDBOX_ATTRIBUTE")
public class SandboxAttribute extends BaseSandboxTypesDefinitionEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "sandboxattribute_id_generator")
  private Integer id;

  /**
   * This side owns the relation that SandboxType.definedAttributes maps by "type".
   * SandboxType.addAttribute sets it, and it decides the stored foreign key.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private SandboxType type;

  @Embedded
  private SandboxAttributeDataType dataType;

  /**
   * Oznacza, czy to będzie atrybut listowy.
   */
  @Type(type = "numeric_boolean")
  private boolean multivalue;

  /**
   * Definiuje sposób przechowywania wartości w bazie danych, jeśli ma zostać w niej przechowany na dedykowanej dla tabeli
   * GMO kolumnie.
   */
  @Column(length = 10)
  @Enumerated(EnumType.STRING)
  private SandboxAttrGmoPersistence gmoPersistence;

  /**
   * Definiuje nazwę kolumny, w której ma być przechowana wartość atrybutu, jeśli ma on być przechowywany w
   * "odpowiedniej kolumnie" tabeli GMO.
   * <p>
   * Jeśli pole ma wartość null, wartość będzie przechowywana w domyślnej kolumnie danego typu danych.
   */
  @Column(length = 40)
  private String gmoColumnName;

  /**
   * Definiuje konfigurację sugerowanych wartości dla atrybutu w GUI.
   */
  @OneToOne(cascade = CascadeType.ALL)
  @PrimaryKeyJoinColumn
  private SuggestedValueConfiguration suggestedValueConfiguration;

  /**
   * No-argument constructor for JPA. It leaves dataType null, so toString() throws
   * NullPointerException until dataType is set.
   */
  protected SandboxAttribute() {

  }

  public SandboxAttribute(String name, SandboxAttributeDataType dataType, String description) {
    super(name, description);
    this.dataType = dataType;
  }

  /**
   * The description defaults to the name.
   */
  public SandboxAttribute(String name, SandboxAttributeDataType dataType) {
    this(name, dataType, name);
  }

  /**
   * The collection flag becomes multivalue. The description again defaults to the name.
   */
  public SandboxAttribute(String name, SandboxAttributeDataType dataType, boolean collection) {
    this(name, dataType, name);
    this.multivalue = collection;
  }

  public void setGmoColumnName(String gmoColumnName) {
    // A blank or whitespace-only name is stored as null, so the value goes to the default column
    // of the data type.
    this.gmoColumnName = StringUtils.isBlank(gmoColumnName) ? null : gmoColumnName;
  }

  public void setSuggestedValueConfiguration(SuggestedValueConfiguration suggestedValueConfiguration) {
    this.suggestedValueConfiguration = suggestedValueConfiguration;
    // The configuration shares this attribute's primary key through @PrimaryKeyJoinColumn, so the
    // id is copied here. Before the attribute is persisted getId() is null and the configuration
    // gets a null id. A null argument throws NullPointerException.
    this.suggestedValueConfiguration.setId(getId());
  }

  @Override
  public String toString() {
    // Throws NullPointerException when dataType is null.
    return super.toString() + "(" + dataType.getTypeDefinedBy() + ")";
  }

  @Override
  public Integer getId() {
    return id;
  }

  public SandboxType getType() {
    return type;
  }

  public SandboxAttributeDataType getDataType() {
    return dataType;
  }

  public boolean isMultivalue() {
    return multivalue;
  }

  public SandboxAttrGmoPersistence getGmoPersistence() {
    return gmoPersistence;
  }

  public String getGmoColumnName() {
    return gmoColumnName;
  }

  public SuggestedValueConfiguration getSuggestedValueConfiguration() {
    return suggestedValueConfiguration;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public void setType(SandboxType type) {
    this.type = type;
  }

  public void setDataType(SandboxAttributeDataType dataType) {
    this.dataType = dataType;
  }

  public void setMultivalue(boolean multivalue) {
    this.multivalue = multivalue;
  }

  public void setGmoPersistence(SandboxAttrGmoPersistence gmoPersistence) {
    this.gmoPersistence = gmoPersistence;
  }
}
