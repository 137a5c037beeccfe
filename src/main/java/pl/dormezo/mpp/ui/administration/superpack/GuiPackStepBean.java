/*
 * Holds one superpack step for the administration screens and reads its filter state from
 * whichever filter component the step currently has. isFilterSet reports whether that component
 * carries a usable filter, and getFilterString builds the step's full filter text from the
 * component, the profile code and the multiload settings. exportFilterComponent, profileCode and
 * regionCode come from PackStepBean.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.superpack.PackStepXMLUtils;
import pl.dormezo.mpp.ui.administration.superpack.filter.FunctionFilterComponent;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParameterFilterUIComponent;

public class GuiPackStepBean extends PackStepBean{

    private static final String COMMA_CHAR = ",";

    public GuiPackStepBean(Object packStep) {
        super(packStep);
    }


    /**
     * A ProfileFilter always counts as set, even with nothing selected; a parameter or function
     * component counts only if ParameterFilterDto accepts its string; any other component, or
     * none, gives false.
     */
    public boolean isFilterSet() {
        if (exportFilterComponent instanceof ProfileFilter) {
            return true;
        } else if (exportFilterComponent instanceof ParameterFilterUIComponent) {
            String filterString = ((ParameterFilterUIComponent) exportFilterComponent).getFilterString();
            return ParameterFilterDto.isParameters(filterString);
        } else if (exportFilterComponent instanceof FunctionFilterComponent) {
            String filterString = ((FunctionFilterComponent) exportFilterComponent).getFilterString();
            return ParameterFilterDto.isFunctions(filterString);
        }
        return false;
    }


    /**
     * Pieces are appended in a fixed order with no separator between them: the component's filter
     * string, then the resolved profile filter, then the multiload region and versions; if none
     * applies the result is empty.
     */
    public String getFilterString() {
        StringBuilder fullFilter = new StringBuilder();
        if (exportFilterComponent instanceof ParameterFilterUIComponent) {
            fullFilter.append(((ParameterFilterUIComponent) exportFilterComponent).getFilterString());
        } else if (exportFilterComponent instanceof FunctionFilterComponent) {
            fullFilter.append(((FunctionFilterComponent) exportFilterComponent).getFilterString());
        }
        if (StringUtils.isNotBlank(profileCode)) {
            fullFilter.append(profileFilterResolver(profileCode));
        }
        if (isMultiLoad()) {
            // The region and versions entries are split by a comma, and the versions are written
            // with their toString form.
            fullFilter.append(PackStepXMLUtils.getMultiloadRegionKey()).append(regionCode);
            fullFilter.append(COMMA_CHAR);
            fullFilter.append(PackStepXMLUtils.getMultiloadVersionsKey()).append(getSelectedVersions().toString());
        }
        return fullFilter.toString();
    }
}
