package pl.dormezo.mpp.ui.test.results;

import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.List;

import io.oblevik.runtime.engine.core.output.MultiValue;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Static helpers that turn an evaluated parameter or function value into a display component.
 * Arrays and collections become a ResultGrid. Any other value is drawn as a single cell by
 * ValueColumnGenerator.
 */
final class ResultComponentFactory {

  private ResultComponentFactory() {
    throw new IllegalStateException();
  }

  /**
   * Creates result component for parameter result.
   *
   * @param parameter parameter definition
   * @param rowsMultiValues calculated values
   * @return grid representing findings of parameter evaluation
   */
  static Component createParameterResultComponent(ParameterDto parameter, List<MultiValue> rowsMultiValues) {
    return new ResultGrid(parameter, rowsMultiValues).getGridComponent();
  }

  static Component createFunctionResultComponent(Object resultValue) {
    // Only reference-type arrays pass this check; a primitive array such as int[] falls through to
    // the single-value path.
    if (resultValue instanceof Object[]) {
      return new ResultGrid((Object[]) resultValue).getGridComponent();
    }
    if (resultValue instanceof Collection) {
      return new ResultGrid((Collection) resultValue).getGridComponent();
    }

    // The value must not be null, because its class supplies the column id, e.g. "Integer" for an
    // Integer.
    String columnId = resultValue.getClass().getSimpleName();
    return new ValueColumnGenerator(columnId).apply(new ResultGridDto().withMapping(columnId, resultValue));
  }
}
