/*
 * Supplies the function-specific settings of the shared AbstractParFunListingFilterComponent
 * filter. These are the property names the filters write to (update date range, operator and
 * function codes) and the working-set operations, all limited to the function part of the shared
 * WorkingSet.
 */
package pl.dormezo.mpp.ui.mp.function.listing;

import java.util.Set;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.filter.component.AbstractParFunListingFilterComponent;
import pl.dormezo.mpp.ui.filter.component.FilterComponentGroup;
import pl.dormezo.mpp.ui.mp.parametrization.WorkingSet;

public class FunctionListingFilterComponent extends AbstractParFunListingFilterComponent {

	FunctionListingFilterComponent(FilterComponentGroup.FilterGroupListener listener, WorkingSet workingSet) {
		super(listener, workingSet);
	}

	@Override
	protected String getPublishedFromProperty() {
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
		return "functionCodes";
	}

	@Override
	protected String getWorkSetDescription() {
		return Messages.message("filter.workset.selection.tooltip.functions");
	}

	@Override
	protected String getWorkSetCaption() {
		// The caption carries the number of functions in the working set at the time the caption
		// is built.
		return Messages.message("filter.workset.selection", workingSet.functionSize());
	}

	@Override
	protected void clearWorkingSet() {
		workingSet.clearFunctions();
	}

	@Override
	protected boolean nothingToShow() {
		return workingSet.functionSize() == 0;
	}

	@Override
	protected Set<String> getWorkingSetCodes() {
		return workingSet.getFunctionCodes();
	}
}
