// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.domain;

import java.util.List;

import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

/** The attributes file of a domain element: type attributes and local (extra) attributes. */
public class DomainElementAttributesWrapper {
  private List<DomainAttributeModel> attr;
  private List<DomainAttributeModel> localAttr;

  public DomainElementAttributesWrapper(List<DomainAttributeModel> attr, List<DomainAttributeModel> localAttr) {
    this.attr = attr;
    this.localAttr = localAttr;
  }

  public List<DomainAttributeModel> getAttr() {
    return attr;
  }

  public List<DomainAttributeModel> getLocalAttr() {
    return localAttr;
  }
}
