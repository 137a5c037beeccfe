package pl.dormezo.mpp.mp.context.definition;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

/**
 * Model typu danych dla pojedynczego {@link SandboxAttribute}.
 */
public class SandboxAttributeDataType {

  /**
   * Typ replikacji, na którym ten atrybut jest definiowany; atrybut przy tego typu replikacji
   * będzie miał typ bazowy.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  private SandboxType sandboxType;

  /**
   * Typ smart-parametru, kiedy atrybut jest definiowany na jego podstawie.
   */
  @Column(length = 512)
  private String tordeTraTypeName;

  /**
   * Informacja, gdzie jest definiowany ten atrybut; atrybut przy każdym typie replikacji
   * musi mieć *tylko to jedno* źródło definicji.
   * <p>
   * Ponieważ replikacja jest hierarchiczna, a jej typ jest powiązany z konkretnym ustawieniem
   * replikacji, każdy atrybut replikacji jest <i>przysłanianiem atrybutu replikacji z wyżej
   * położonego poziomu hierarchii</i>.
   * <p>
   * Atrybut konkretnego typu replikacji definiujemy:
   * <ul>
   * <li>na podstawie wybranej definicji typu replikacji lub dodatkowej wybranej definicji,</li>
   * <li>niezależnie – wówczas referencja {@link #sandboxType} będzie pusta, a
   * referencja {@link #tordeTraTypeName} wystąpi.</li>
   * </ul>
   */
  @Enumerated(EnumType.STRING)
  private TypeDefinitionSource typeDefinedBy;

  /**
   * Ustawia właściwą wartość pola.
   *
   * @see #sandboxType
   */
  public void setSandboxType(SandboxType sandboxType) {
    // The relation is lazy, so the referenced type may be an uninitialized proxy until it is first
    // accessed.
    this.sandboxType = sandboxType;
  }

  /**
   * Ustawia właściwą wartość pola.
   *
   * @see #tordeTraTypeName
   */
  public void setTordeTraTypeName(String tordeTraTypeName) {
    // The stored column holds at most 512 characters.
    this.tordeTraTypeName = tordeTraTypeName;
  }

  /**
   * Ustawia właściwą wartość pola.
   *
   * @see #typeDefinedBy
   */
  public void setTypeDefinedBy(TypeDefinitionSource typeDefinedBy) {
    // The value is stored by constant name, so renaming a TypeDefinitionSource constant leaves
    // existing rows unreadable.
    this.typeDefinedBy = typeDefinedBy;
  }

  /**
   * Zwraca właściwą wartość pola.
   *
   * @see #sandboxType
   */
  public SandboxType getSandboxType() {
    return sandboxType;
  }

  /**
   * Zwraca właściwą wartość pola.
   *
   * @see #tordeTraTypeName
   */
  public String getTordeTraTypeName() {
    return tordeTraTypeName;
  }

  /**
   * Zwraca właściwą wartość pola.
   *
   * @see #typeDefinedBy
   */
  public TypeDefinitionSource getTypeDefinedBy() {
    // The setters do not check consistency. Keeping sandboxType and tordeTraTypeName in line
    // with this source is left to the caller.
    return typeDefinedBy;
  }
}
