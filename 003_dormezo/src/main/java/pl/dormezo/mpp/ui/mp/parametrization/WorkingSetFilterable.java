package pl.dormezo.mpp.ui.mp.parametrization;

/**
 * Listing whose selected rows form the working set of the code filter.
 */
public interface WorkingSetFilterable {

    void removeSelected();
}
