package pl.dormezo.mpp.ui.filter.data;

import java.util.List;

/**
 * Filter data of parameters: also the input level codes to filter by.
 */
public interface ParameterFilterDataProvider extends FilterDataProvider {

    List<String> getLevels();
}
