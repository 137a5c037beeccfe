// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import java.util.Date;

import lombok.Data;

/** The model file of an AI-model-backed parameter. */
@Data
public class AiModelSourceModel {
  private String fileName;
  private Date uploadDate;
}
