/*
 * Adapts the shared listing filter to parameters. It gives the filter property names for the date
 * range, modifier and code list. It also reads, counts and clears only the parameter part of the
 * working set.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import java.util.Set;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;

public class ParameterListingFilterComponent extends AbstractParFunListingFilterComponent {

    public ParameterListingFilterComponent(FilterComponentGroup.FilterGroupListener listener, WorkingSet workingSet) {
        super(listener, workingSet);
    }

    @Override
    protected String getPublishedFromProperty() {
        // The published-from and published-to filters map to the update date properties.
        return "updateDateFrom";
    }

    @Override
    protected String getPublishedToProperty() {
        return "updateDateTo";
    }

    @Override
    protected String getModifiedProperty() {
        return "operator";
    }

    @Override
    protected String getCodesProperty() {
        return "codesList";
    }

    @Override
    protected String getWorkSetDescription() {
        return Messages.message("filter.workset.selection.tooltip.parameters");
    }

    @Override
    protected String getWorkSetCaption() {
        // The caption includes the current number of parameters in the working set, so it reflects
        // the count at the moment it is built.
        return Messages.message("filter.workset.selection", workingSet.parameterSize());
    }

    @Override
    protected Set<String> getWorkingSetCodes() {
        return workingSet.getParameterCodes();
    }

    @Override
    protected boolean nothingToShow() {
        // True when the working set holds no parameter codes, regardless of other entries it may
        // hold.
        return workingSet.parameterSize() == 0;
    }

    @Override
    protected void clearWorkingSet() {
        workingSet.clearParameters();
    }
}
