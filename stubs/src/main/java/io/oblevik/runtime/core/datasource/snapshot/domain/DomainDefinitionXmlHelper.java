// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.Optional;

import pl.dormezo.mpp.imports.xml.domain.DomainDefinition;
import pl.dormezo.mpp.imports.xml.domain.DomainType;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;

/** Looks up types and collections in a domain definition read from XML. */
public class DomainDefinitionXmlHelper {
  private final DomainDefinition definition;

  public DomainDefinitionXmlHelper(DomainDefinition definition) {
    this.definition = definition;
  }

  public Optional<DomainType> getDomainType(String code) {
    return definition.getDomainTypes().getDomainType().stream().filter(t -> t.getCode().equals(code)).findFirst();
  }

  public Optional<DomainType> getRootType() {
    return definition.getDomainTypes().getDomainType().stream().filter(DomainType::isRootType).findFirst();
  }

  public Optional<DomainTypeCollection> getDomainTypeCollection(DomainType type, String collectionCode) {
    if (type == null || type.getTypeCollections() == null) {
      return Optional.empty();
    }
    return type.getTypeCollections().getTypeCollection().stream()
        .filter(c -> c.getCode().equals(collectionCode)).findFirst();
  }
}
