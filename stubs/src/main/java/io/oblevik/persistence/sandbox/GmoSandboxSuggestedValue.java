// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.sandbox;

/** Suggested-value provider of a context attribute. */
public class GmoSandboxSuggestedValue {
  private final String valueProviderName;
  private final String valueProviderSettings;

  public GmoSandboxSuggestedValue(String valueProviderName, String valueProviderSettings) {
    this.valueProviderName = valueProviderName;
    this.valueProviderSettings = valueProviderSettings;
  }

  public String getValueProviderName() {
    return valueProviderName;
  }

  public String getValueProviderSettings() {
    return valueProviderSettings;
  }
}
