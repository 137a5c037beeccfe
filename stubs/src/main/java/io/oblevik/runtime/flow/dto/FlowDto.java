// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.flow.dto;

import java.util.ArrayList;
import java.util.List;

public class FlowDto {
  private List<String> arguments = new ArrayList<>();
  private List<FlowStepDto> steps = new ArrayList<>();

  public List<String> getArguments() {
    return arguments;
  }

  public void setArguments(List<String> arguments) {
    this.arguments = arguments;
  }

  public List<FlowStepDto> getSteps() {
    return steps;
  }

  public void setSteps(List<FlowStepDto> steps) {
    this.steps = steps;
  }
}
