/*
 * Builds a filterable grid of ResultGridDto rows from an object array, a collection, or a
 * parameter's rows of MultiValue. Each constructor first builds an ordered map from column id to
 * caption. initGrid adds one component column and one filter per entry, then the rows are loaded
 * into a ListDataProvider with ids numbered from 0. When a filter changes, filter() replaces the
 * provider's filter with a case-insensitive substring test across all columns.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Grid;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import io.oblevik.runtime.engine.core.output.MultiValue;
import pl.dormezo.mpp.utils.MultiValueUtil;

import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.test.ResultUtil;
import pl.dormezo.mpp.ui.component.grid.filter.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.filter.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.test.UIHelper;

class ResultGrid extends FilterGrid<ResultGridDto> implements FilterComponentGroup.FilterGroupListener {

  /**
   * Assigned by every constructor and read by filter(), so filtering works on whichever rows the
   * constructor loaded.
   */
  private ListDataProvider<ResultGridDto> dataProvider;

  ResultGrid(Object[] valuesArray) {
    // For a String[] the column id is "String[]" and the caption is "java.lang.String[]".
    final Class<?> elementClass = valuesArray.getClass().getComponentType();
    final String elementTypeName = elementClass.getSimpleName();
    String columnId = String.format("%s[]", elementTypeName);
    Map<String, String> columnIdToCaptionMapping = new HashMap<>();
    columnIdToCaptionMapping.put(columnId, String.format("%s[]", elementClass.getName()));
    initGrid(columnIdToCaptionMapping);
    dataProvider = createDataProvider(columnId, valuesArray);
    getGridComponent().setDataProvider(dataProvider);
  }

  ResultGrid(Collection<?> valuesCollection) {
    Map<String, String> columnIdToCaptionMapping = new HashMap<>();
    // For an ArrayList the column id is "ArrayList" and the caption is "java.util.ArrayList".
    String columnId = valuesCollection.getClass().getSimpleName();
    columnIdToCaptionMapping.put(columnId, valuesCollection.getClass().getName());
    initGrid(columnIdToCaptionMapping);
    // The values are copied into an array whose runtime element type comes from
    // UIHelper.determineElementType, then shown as one column with one row per element.
    dataProvider = createDataProvider(columnId,
      valuesCollection.toArray((Object[]) Array.newInstance(UIHelper.determineElementType(valuesCollection), valuesCollection.size())));
    getGridComponent().setDataProvider(dataProvider);
  }

  ResultGrid(ParameterDto parameter, List<MultiValue> rowsMultiValues) {
    // The key order of this map decides both the column order and which MultiValue position fills
    // each column.
    Map<String, String> columnIdToCaptionMapping = createColumnIdToCaptionMapping(parameter, rowsMultiValues);
    initGrid(columnIdToCaptionMapping);
    dataProvider = createDataProvider(columnIdToCaptionMapping.keySet(), rowsMultiValues);
    getGridComponent().setDataProvider(dataProvider);
  }

  private Map<String, String> createColumnIdToCaptionMapping(ParameterDto parameterDefinition, List<MultiValue> rowsMultiValues) {
    String[] columnIds = getColumnIds(parameterDefinition, rowsMultiValues);

    // LinkedHashMap keeps insertion order; createResult relies on it to pair column i with value
    // position i.
    Map<String, String> columnIdsToHeaderTooltips = new LinkedHashMap<>(columnIds.length);

    if (parameterDefinition != null) {
      // Captions are output-level labels keyed by code, in the same order getColumnIds uses. If
      // two levels share a code, the later label wins and one column is lost.
      for (OutputLevelDto nextLevel : parameterDefinition.getOutputLevels()) {
        columnIdsToHeaderTooltips.put(nextLevel.getCode(), nextLevel.getLabel());
      }
    } else if (!rowsMultiValues.isEmpty()) {
      // Without a definition, each caption is the canonical class name of the first row's value at
      // the same position, e.g. "java.lang.Integer". A null value gives an empty caption.
      Object[] firstRowValues = rowsMultiValues.get(0).unwrap();
      for (int i = 0; i < columnIds.length; i++) {
        String nextId = columnIds[i];
        Object nextValue = firstRowValues[i];

        String toolTip = nextValue == null ? "" : nextValue.getClass().getCanonicalName();
        columnIdsToHeaderTooltips.put(nextId, toolTip);
      }
    } else {
      for (String nextId : columnIds) {
        columnIdsToHeaderTooltips.put(nextId, "");
      }
    }

    return columnIdsToHeaderTooltips;
  }

  private String[] getColumnIds(ParameterDto parameterDefinition, List<MultiValue> rowsMultiValues) {
    if (parameterDefinition == null) {
      // Without a definition, column ids come from the first row's keys, and there are none when
      // rowsMultiValues is empty.
      if (rowsMultiValues.isEmpty()) {
        return new String[0];
      }
      return MultiValueUtil.getKeys(rowsMultiValues.get(0)).toArray(new String[0]);
    }

    // Column ids are the output-level codes in definition order, whatever the rows contain.
    List<OutputLevelDto> outputLevels = parameterDefinition.getOutputLevels();
    String[] columnIds = new String[outputLevels.size()];

    for (int i = 0; i < outputLevels.size(); i++) {
      columnIds[i] = outputLevels.get(i).getCode();
    }
    return columnIds;
  }

  private void initGrid(Map<String, String> columnIdToCaptionMapping) {
    Grid<ResultGridDto> gridComponent = getGridComponent();
    gridComponent.setSizeFull();

    addGeneratedColumns(columnIdToCaptionMapping);

    // One filter is registered per column, in the same order as the columns.
    columnIdToCaptionMapping.keySet().forEach(columnId -> addFilter(new FilterConfiguration.Builder()
            .columnId(columnId)
            .create()));
  }

  /**
   * Every column draws its cells through a ValueColumnGenerator bound to that column's id.
   */
  private void addGeneratedColumns(Map<String, String> columnIdToCaptionMapping) {
    // Expand ratio 1 gives every column an equal share of spare width.
    columnIdToCaptionMapping.forEach((columnId, caption) ->
            getGridComponent()
                    .addComponentColumn(new ValueColumnGenerator(columnId))
                    .setCaption(caption)
                    .setId(columnId)
                    .setExpandRatio(1));
  }

  private ListDataProvider<ResultGridDto> createDataProvider(String columnId, Object[] valuesArray) {
    return new ListDataProvider<>(convertResult(columnId, valuesArray));
  }

  /**
   * Each row gets one mapping, and its id is its index in the array.
   */
  private List<ResultGridDto> convertResult(String columnId, Object[] valuesArray) {
    List<ResultGridDto> results = new ArrayList<>(valuesArray.length);
    for (int i = 0; i < valuesArray.length; i++) {
      results.add(createResult(columnId, valuesArray[i], i));
    }
    return results;
  }

  private ResultGridDto createResult(String columnId, Object value, int id) {
    return new ResultGridDto(id).withMapping(columnId, value);
  }

  private ListDataProvider<ResultGridDto> createDataProvider(Set<String> columnIds, List<MultiValue> rowsMultiValues) {
    return new ListDataProvider<>(convertResult(columnIds, rowsMultiValues));
  }

  private List<ResultGridDto> convertResult(Set<String> columnIds, List<MultiValue> rowsMultiValues) {
    List<ResultGridDto> results = new ArrayList<>(rowsMultiValues.size());
    // Row ids run 0, 1, 2, … in list order.
    int counter = 0;
    for (MultiValue multiValue : rowsMultiValues) {
      results.add(createResult(columnIds, multiValue, counter++));
    }
    return results;
  }

  private ResultGridDto createResult(Set<String> columnIds, MultiValue multiValue, int id) {
    ResultGridDto resultGridDto = new ResultGridDto(id);
    int i = 0;
    for (String columnId : columnIds) {
      // The value at position i goes to the i-th column id. For columns [a, b], a gets position 0
      // and b gets position 1. Array positions are stored as the array; all others are stored as
      // the holder.
      resultGridDto.withMapping(columnId, multiValue.isArray(i) ? multiValue.getArray(i) : multiValue.getHolder(i));
      i++;
    }
    return resultGridDto;
  }

  @Override
  public void filterChanged(FilterComponentGroup.FilterChangeEvent event) {
    filter();
  }

  private void filter() {
    dataProvider.clearFilters();
    // A row passes only if every one of its columns contains that column's filter text, ignoring
    // case. For example, filter "ab" matches "XAbc" because "xabc" contains "ab". Filter values
    // are cast to String.
    dataProvider.setFilter(dto -> {
      boolean matchesFilter = true;
      for (String columnId : dto.getColumnIds()) {
        // An unset filter normalizes to "", which every value contains, so that column never
        // excludes a row.
        String columnFilter = normalizeValue((String) getFilterValue(columnId));
        matchesFilter = matchesFilter && normalizeValue(ResultUtil.valueToString(dto.get(columnId))).contains(columnFilter);
      }
      return matchesFilter;
    });
  }

  private String normalizeValue(String value) {
    // Lower-casing both sides is what makes the match case-insensitive.
    return value == null ? "" : value.toLowerCase();
  }

  @Override
  public boolean equals(Object o) {
    // Equality requires equal superclass state and the same data provider by equals.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    ResultGrid that = (ResultGrid) o;
    return Objects.equals(dataProvider, that.dataProvider);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), dataProvider);
  }
}
