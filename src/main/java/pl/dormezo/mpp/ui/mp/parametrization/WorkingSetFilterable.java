package pl.dormezo.mpp.ui.mp.parametrization;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;

/**
 * Listing whose selected rows form the working set of the code filter, and whose filters can be
 * cleared or set from a saved filter.
 */
public interface WorkingSetFilterable {

    void removeSelected();

    void clearFilters();

    void updateFilter(ManyParamFunFilter filter);
}
