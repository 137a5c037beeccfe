// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Data;

/** An output level in a parameter definition file. */
@Data
public class ParameterOutputLevelModel {
  private String code;
  private String label;
  private String type;
  private boolean external;
  private boolean array;
}
