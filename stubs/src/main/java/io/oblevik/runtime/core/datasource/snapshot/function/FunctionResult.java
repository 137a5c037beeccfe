// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.function;

import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;

/** The attribute header (null when the file has none) and the body of a function file. */
public class FunctionResult {
  private final FunctionAttributesModel attributes;
  private final String body;

  public FunctionResult(FunctionAttributesModel attributes, String body) {
    this.attributes = attributes;
    this.body = body;
  }

  public FunctionAttributesModel getAttributes() {
    return attributes;
  }

  public String getBody() {
    return body;
  }
}
