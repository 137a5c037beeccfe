/*
 * Supplies per-step export settings to the inherited pack processor, reading them from the filter
 * components attached to steps built in the GUI. The superclass asks for a profile, a function
 * filter or a parameter filter through these hooks. A GuiPackStepBean answers from its export
 * filter component, converted by ParamFunctionFilterBuilder where a filter is needed. Any other
 * step falls back to the superclass behaviour.
 */
package pl.dormezo.mpp.ui.administration.superpack.export;

import java.util.List;

import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.export.ExportServiceProvider;
import pl.dormezo.mpp.superpack.export.SuperpackProcessor;
import pl.dormezo.mpp.ui.administration.superpack.GuiPackStepBean;
import pl.dormezo.mpp.ui.administration.superpack.ProfileFilter;
import pl.dormezo.mpp.ui.administration.superpack.filter.FunctionFilterComponent;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParamFunctionFilterBuilder;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParameterFilterUIComponent;

public class GuiSuperpackProcessor extends SuperpackProcessor {


    public GuiSuperpackProcessor(String packFile, String currentProfileCode) {
        super(packFile, currentProfileCode);
    }

    public GuiSuperpackProcessor(String packFile, List<BasicPackStepBean> steps, ExportServiceProvider serviceProvider, String currentProfileCode) {
        super(packFile, steps, serviceProvider, currentProfileCode);
    }

    @Override
    protected String getProfile(BasicPackStepBean step) {
        // For a GUI step asked for its profile, the export filter component must be a
        // ProfileFilter; any other component type throws ClassCastException at the cast.
        if (step instanceof GuiPackStepBean) {
            ProfileFilter filter = (ProfileFilter) step.getExportFilterComponent();
            return filter.getValue();
        }

        return super.getProfile(step);
    }

    @Override
    protected FunctionFilter getFunctionFilter(BasicPackStepBean step) {
        if (step instanceof GuiPackStepBean) {
            // For a function step the component must be a FunctionFilterComponent, and its
            // collected property filters are turned into one FunctionFilter by the builder.
            FunctionFilterComponent filterComponent = (FunctionFilterComponent) step.getExportFilterComponent();
            return ParamFunctionFilterBuilder.buildFunctionFilter(filterComponent.getFilters());
        }


        return super.getFunctionFilter(step);
    }

    @Override
    protected ParamFilter getParamFilter(BasicPackStepBean step) {
        if (step instanceof GuiPackStepBean) {
            // The parameter variant follows the same pattern, converting the
            // ParameterFilterUIComponent's property filters with the builder's parameter method.
            ParameterFilterUIComponent filterComponent = (ParameterFilterUIComponent) step.getExportFilterComponent();
            return ParamFunctionFilterBuilder.buildParamFilter(filterComponent.getFilters());
        }

        return super.getParamFilter(step);
    }
}
