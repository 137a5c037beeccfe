// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Data;

/** An input level in a parameter definition file. */
@Data
public class ParameterInputLevelModel {
  private String code;
  private String label;
  private String levelCreator;
  private String property;
  private String source;
  private String type;
  private String matcher;
  private boolean reverseMatcher;
  private boolean union;
}
