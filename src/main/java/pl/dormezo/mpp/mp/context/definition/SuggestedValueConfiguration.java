package pl.dormezo.mpp.mp.context.definition;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Definiuje konfigurację sugerowanych wartości dla atrybutu kontekstu.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SuggestedValueConfiguration {

  /**
   * Identyfikator równy identyfikatorowi atrybutu, do którego jest przypisana ta konfiguracja.
   */
  @Id
  private Integer id;

  /**
   * Definiuje implementację dostawcy wartości sugerowanych z punktu widzenia GUI.
   */
  @Column(length = 512, nullable = false)
  private String valueProviderName;

  /**
   * Zawiera serializowane wartości ustawień dostawcy wartości sugerowanych
   * z punktu widzenia GUI.
   */
  @Column(length = 1048576)
  @Lob
  private String valueProviderSettings;

  /**
   * The id is not generated. It must be assigned before persisting, as
   * SandboxAttribute.setSuggestedValueConfiguration does, and equal the attribute's id.
   */
  public Integer getId() {
    return id;
  }

  public String getValueProviderName() {
    return valueProviderName;
  }

  public String getValueProviderSettings() {
    return valueProviderSettings;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  /**
   * Required at database level and limited to 512 characters.
   */
  public void setValueProviderName(String valueProviderName) {
    this.valueProviderName = valueProviderName;
  }

  public void setValueProviderSettings(String valueProviderSettings) {
    this.valueProviderSettings = valueProviderSettings;
  }
}
