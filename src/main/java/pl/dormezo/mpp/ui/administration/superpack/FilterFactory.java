/*
 * Builds the Vaadin filter components shown for a superpack step, choosing a builder by the step's
 * name. A static map links each step name to a builder method. createFilterComponent wraps its
 * inputs in a ComponentValueHolder and applies the matching builder. Each builder reuses the
 * component cached on the step bean as its export filter component, creates and stores one only
 * when none is cached, and then preloads it from the step's serialized filter string. Multi-load
 * builders also add a profile selector and a region grid, and add or remove problem keys on the
 * step bean depending on whether a profile and a region could be resolved.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.google.common.collect.ImmutableMap;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.function.filter.FunctionFilters;
import pl.dormezo.hyperon.parameter.filter.ParameterFilters;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.superpack.PackStepXMLUtils;
import pl.dormezo.mpp.superpack.PackSteps;
import pl.dormezo.mpp.ui.administration.superpack.filter.FunctionFilterComponent;
import pl.dormezo.mpp.ui.administration.superpack.filter.ParameterFilterUIComponent;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.filter.data.FilterDataProvider;
import pl.dormezo.mpp.ui.filter.data.ParameterFilterDataProvider;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

public class FilterFactory {
    /**
     * Throwing here stops instantiation even through reflection, so the class is used only through
     * its static methods.
     */
    private FilterFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * The map is keyed by step name, and ImmutableMap.Builder.build throws on duplicate keys, so
     * each PackSteps name may be put only once. Load and delete steps share a builder, which then
     * tells them apart by the runtime type of the step object. LOAD_REGIONS uses the profile
     * builder, but that builder reads a preset filter only from sandbox and domain steps.
     */
    private static final Map<String, Function<ComponentValueHolder, Component[]>> COMPONENT_IMMUTABLE_MAP = new ImmutableMap.Builder<String, Function<ComponentValueHolder, Component[]>>()
            .put(PackSteps.DELETE_PARAMS.getName(), FilterFactory::createParamComponent)
            .put(PackSteps.LOAD_PARAMS.getName(), FilterFactory::createParamComponent)
            .put(PackSteps.DELETE_FUNCTIONS.getName(), FilterFactory::createFunctionComponent)
            .put(PackSteps.LOAD_FUNCTIONS.getName(), FilterFactory::createFunctionComponent)
            .put(PackSteps.LOAD_DOMAIN.getName(), FilterFactory::createProfileComponent)
            .put(PackSteps.LOAD_SANDBOX.getName(), FilterFactory::createProfileComponent)
            .put(PackSteps.LOAD_REGIONS.getName(), FilterFactory::createProfileComponent)

            .put(PackSteps.MULTILOAD_PARAMS.getName(), FilterFactory::createMultiLoadParamsComponent)
            .put(PackSteps.MULTILOAD_FUNCTIONS.getName(), FilterFactory::createMultiLoadFunctionComponent)
            .put(PackSteps.MULTILOAD_DOMAIN.getName(), FilterFactory::createMultiLoadDomainFilter)
            .build();


    /**
     * stepBean must be non-null because its name is read first. A name with no builder gives an
     * empty array, not an exception. The holder is built before the null check, so it is created
     * even when no builder applies.
     */
    public static Component[] createFilterComponent(GuiPackStepBean stepBean, FilterDataProvider dataProvider, List<String> allProfiles, RegionService regionService, String currentProfileCode) {
        Function<ComponentValueHolder, Component[]> componentValueHolderFunction = COMPONENT_IMMUTABLE_MAP.get(stepBean.getName());

        ComponentValueHolder componentValueHolder = new ComponentValueHolder(stepBean, dataProvider, allProfiles, regionService, currentProfileCode);
        return componentValueHolderFunction != null ? componentValueHolderFunction.apply(componentValueHolder) : new Component[0];
    }

    /**
     * The step must be LoadParams or DeleteParams, because any other type falls into the
     * DeleteParams cast and throws ClassCastException. The data provider must be a
     * ParameterFilterDataProvider, which getParameterFilterDataProvider enforces before anything
     * is built.
     */
    private static Component[] createParamComponent(ComponentValueHolder componentValueHolder) {
        ParameterFilterDataProvider parameterDataProvider = getParameterFilterDataProvider(componentValueHolder);

        ParameterFilterUIComponent paramFilterComponent = createParamFilter(componentValueHolder, parameterDataProvider);
        // Both branches deserialize with the same serializer. The holder's getFilterSerializator
        // reads it from the data provider, which here is the same object as parameterDataProvider.
        if (componentValueHolder.getStep() instanceof MppPack.LoadParams) {
            updateFilterForLoadParamsStep(componentValueHolder, parameterDataProvider, paramFilterComponent);
        } else if (StringUtils.isNotBlank(((MppPack.DeleteParams) componentValueHolder.getStep()).getFilter())) {
            ParameterFilters filter = componentValueHolder.getFilterSerializator().deserializeParam(((MppPack.DeleteParams) componentValueHolder.getStep()).getFilter());
            // The stored filter is reapplied on every call, including when the component comes
            // from the step bean's cache. A blank filter leaves the component as it is.
            paramFilterComponent.updateFilter(filter.getManyParameters());
        }
        return new Component[]{paramFilterComponent};
    }

    private static void updateFilterForLoadParamsStep(ComponentValueHolder componentValueHolder, ParameterFilterDataProvider parameterDataProvider, ParameterFilterUIComponent paramFilterComponent) {
        if (StringUtils.isNotBlank(((MppPack.LoadParams) componentValueHolder.getStep()).getFilter())) {
            ParameterFilters filter = parameterDataProvider.getFilterSerializator().deserializeParam(((MppPack.LoadParams) componentValueHolder.getStep()).getFilter());
            paramFilterComponent.updateFilter(filter.getManyParameters());
        }
    }

    /**
     * A null provider also fails the instanceof test, so it throws IllegalArgumentException rather
     * than returning null.
     */
    private static ParameterFilterDataProvider getParameterFilterDataProvider(ComponentValueHolder componentValueHolder) {
        if (!(componentValueHolder.getDataProvider() instanceof ParameterFilterDataProvider)) {
            throw new IllegalArgumentException("data provider must be an instance of parameterFilterDataProvider");
        }
        return (ParameterFilterDataProvider) componentValueHolder.getDataProvider();
    }

    private static ParameterFilterUIComponent createParamFilter(ComponentValueHolder componentValueHolder, ParameterFilterDataProvider parameterDataProvider) {
        // The cached component is cast without a check, so a step bean that already holds a
        // component of another type makes this throw ClassCastException.
        ParameterFilterUIComponent paramFilterComponent = (ParameterFilterUIComponent) componentValueHolder.getExportFilterComponent();
        if (paramFilterComponent == null) {
            paramFilterComponent = new ParameterFilterUIComponent(parameterDataProvider);
            componentValueHolder.setExportFilterComponent(paramFilterComponent);
        }
        return paramFilterComponent;
    }

    /**
     * Unlike the parameter path, the provider is not type-checked, because FunctionFilterComponent
     * accepts any FilterDataProvider. As in the parameter path, a step that is not LoadFunctions
     * is cast to DeleteFunctions.
     */
    private static Component[] createFunctionComponent(ComponentValueHolder componentValueHolder) {
        FunctionFilterComponent functionFilterComponent = (FunctionFilterComponent) componentValueHolder.getExportFilterComponent();
        if (functionFilterComponent == null) {
            functionFilterComponent = new FunctionFilterComponent(componentValueHolder.getDataProvider());
            componentValueHolder.setExportFilterComponent(functionFilterComponent);
        }

        if (componentValueHolder.getStep() instanceof MppPack.LoadFunctions) {
            updateFilterForLoadFunctionsStep(componentValueHolder, functionFilterComponent);
        } else if (StringUtils.isNotBlank(((MppPack.DeleteFunctions) componentValueHolder.getStep()).getFilter())) {
            FunctionFilters filter = componentValueHolder.getFilterSerializator().deserializeFun(((MppPack.DeleteFunctions) componentValueHolder.getStep()).getFilter());
            functionFilterComponent.updateFilter(filter.getManyFunctions());
        }
        return new Component[]{functionFilterComponent};
    }

    private static void updateFilterForLoadFunctionsStep(ComponentValueHolder componentValueHolder, FunctionFilterComponent functionFilterComponent) {
        if (StringUtils.isNotBlank(((MppPack.LoadFunctions) componentValueHolder.getStep()).getFilter())) {
            FunctionFilters filter = componentValueHolder.getFilterSerializator().deserializeFun(((MppPack.LoadFunctions) componentValueHolder.getStep()).getFilter());
            functionFilterComponent.updateFilter(filter.getManyFunctions());
        }
    }

    /**
     * newComponent must be read before getProfileFilterComponent, because that call fills the
     * cache. Read afterwards, it would always be false. The flag makes sure the change listener is
     * registered only once per component, even when the step is rebuilt many times.
     */
    private static Component[] createProfileComponent(ComponentValueHolder componentValueHolder) {
        String profileFilterString = getProfileFilterString(componentValueHolder);
        boolean newComponent = componentValueHolder.getExportFilterComponent() == null;
        ProfileFilter profileFilterComponent = getProfileFilterComponent(componentValueHolder, profileFilterString);
        if (newComponent) {
            addChangeProfileListener(profileFilterComponent);
        }
        setProfileByGivenFilter(profileFilterString, profileFilterComponent, componentValueHolder.getCurrentProfileCode());
        return new Component[]{profileFilterComponent};
    }

    /**
     * Any other step type, or a blank filter, yields an empty string. Later steps treat that as
     * "no preset profile".
     */
    private static String getProfileFilterString(ComponentValueHolder componentValueHolder) {
        if (componentValueHolder.getStep() instanceof MppPack.LoadSandbox
                && StringUtils.isNotBlank(((MppPack.LoadSandbox) componentValueHolder.getStep()).getFilter())) {
            return ((MppPack.LoadSandbox) componentValueHolder.getStep()).getFilter();
        } else if (componentValueHolder.getStep() instanceof MppPack.LoadDomain
                && StringUtils.isNotBlank(((MppPack.LoadDomain) componentValueHolder.getStep()).getFilter())) {
            return ((MppPack.LoadDomain) componentValueHolder.getStep()).getFilter();
        }
        return "";
    }

    private static ProfileFilter getProfileFilterComponent(ComponentValueHolder componentValueHolder, String profileFilterString) {
        ProfileFilter profileFilterComponent = (ProfileFilter) componentValueHolder.getExportFilterComponent();
        if (profileFilterComponent == null) {
            // This runs before the ProfileFilter is constructed from the same step bean. It copies
            // the current profile into the bean only when there is no stored filter and the bean
            // is valid.
            setCurrentProfile(profileFilterString, componentValueHolder);
            profileFilterComponent = new ProfileFilter(componentValueHolder.getAllProfiles(), componentValueHolder.getStepBean());
            componentValueHolder.setExportFilterComponent(profileFilterComponent);
        }
        return profileFilterComponent;
    }

    private static void setCurrentProfile(String profileFilterString, ComponentValueHolder componentValueHolder) {
        if (StringUtils.isBlank(profileFilterString) && componentValueHolder.isStepBeanValid()) {
            componentValueHolder.setCurrentProfile();
        }
    }

    private static void setProfileByGivenFilter(String profileFilterString, ProfileFilter profileFilterComponent, String currentProfileCode) {
        // The filter is applied only while the component has no value, so an existing value is
        // kept when the step is rebuilt.
        if (StringUtils.isNotBlank(profileFilterString) && StringUtils.isBlank(profileFilterComponent.getValue())) {
            profileFilterComponent.setProfileByGivenFilter(profileFilterString, currentProfileCode);
        }
    }

    private static void addChangeProfileListener(ProfileFilter profileFilterComponent) {
        // The listener copies each newly selected value back into the component through
        // setProfileValue.
        profileFilterComponent.addChangeProfileListener(event -> profileFilterComponent.setProfileValue(event.getValue()));
    }

    /**
     * For multi-load steps, the filter string holds the serialized parameter filter followed by a
     * profile or region section. Only the part before that section is deserialized. A non-blank
     * filter must contain one of the two keys, because otherwise getEndIndex returns -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private static Component[] createMultiLoadParamsComponent(ComponentValueHolder componentValueHolder) {
        ParameterFilterDataProvider parameterDataProvider = getParameterFilterDataProvider(componentValueHolder);
        ParameterFilterUIComponent multiParamFilterComponent = createParamFilter(componentValueHolder, parameterDataProvider);

        String filter = ((MppPack.MultiLoadParams) componentValueHolder.getStep()).getFilter();
        if (StringUtils.isNotBlank(((MppPack.MultiLoadParams) componentValueHolder.getStep()).getFilter())) {
            ParameterFilters parameterFilters = parameterDataProvider.getFilterSerializator()
                    .deserializeParam(filter.substring(0, getEndIndex(filter)));
            multiParamFilterComponent.updateFilter(parameterFilters.getManyParameters());
        }

        // The full, untrimmed filter is passed on, because the profile and region sections are
        // read from it there. It is passed even when it is blank.
        return createMultiLoadFilter(componentValueHolder, multiParamFilterComponent, filter);
    }

    /**
     * This mirrors the multi-load parameter builder but without the provider type check. It uses
     * the same split of the filter string before the profile or region key.
     */
    private static Component[] createMultiLoadFunctionComponent(ComponentValueHolder componentValueHolder) {
        FunctionFilterComponent multiFunctionFilterComponent = (FunctionFilterComponent) componentValueHolder.getExportFilterComponent();

        if (multiFunctionFilterComponent == null) {
            multiFunctionFilterComponent = new FunctionFilterComponent(componentValueHolder.getDataProvider());
            componentValueHolder.setExportFilterComponent(multiFunctionFilterComponent);
        }

        String filter = ((MppPack.MultiLoadFunctions) componentValueHolder.getStep()).getFilter();
        if (StringUtils.isNotBlank(((MppPack.MultiLoadFunctions) componentValueHolder.getStep()).getFilter())) {
            FunctionFilters functionFilters = componentValueHolder.getFilterSerializator().deserializeFun(filter.substring(0, getEndIndex(filter)));
            multiFunctionFilterComponent.updateFilter(functionFilters.getManyFunctions());
        }

        return createMultiLoadFilter(componentValueHolder, multiFunctionFilterComponent, filter);
    }

    // The serialized filter ends where the profile code key, or otherwise the region key, begins.
    private static int getEndIndex(String filter) {

        // The profile code key is preferred whenever it is present, even if the region key appears
        // earlier. For example, if the profile key starts at offset 12, the caller keeps
        // characters 0 to 11.
        return StringUtils.contains(filter, PackStepXMLUtils.getProfileCodeKey())
                ? filter.indexOf(PackStepXMLUtils.getProfileCodeKey())
                : filter.indexOf(PackStepXMLUtils.getMultiloadRegionKey());
    }

    /**
     * Here the ProfileFilter itself is the step's main component, so createMultiLoadFilter reuses
     * it instead of creating a second one. This step's filter is not deserialized here; its
     * profile is resolved in updateProfileByGivenFilter.
     */
    private static Component[] createMultiLoadDomainFilter(ComponentValueHolder componentValueHolder) {
        ProfileFilter profileFilterComponent = (ProfileFilter) componentValueHolder.getExportFilterComponent();
        if (profileFilterComponent == null) {
            profileFilterComponent = new ProfileFilter(componentValueHolder.getAllProfiles(), componentValueHolder.getStepBean());
            componentValueHolder.setExportFilterComponent(profileFilterComponent);
        }

        String filter = ((MppPack.MultiLoadDomain) componentValueHolder.getStep()).getFilter();

        return createMultiLoadFilter(componentValueHolder, profileFilterComponent, filter);
    }

    private static Component[] createMultiLoadFilter(ComponentValueHolder componentValueHolder, CustomComponent component, String filter) {

        // Order matters. The profile is resolved first, the region list depends on the resolved
        // profile value, and the grid is built from both. For parameter and function steps,
        // getProfileFilter builds a fresh ProfileFilter on each call, because only the main
        // component is cached.
        ProfileFilter profileFilterComponent = getProfileFilter(componentValueHolder.getStepBean(), componentValueHolder.getAllProfiles(), component);
        updateProfileByGivenFilter(componentValueHolder, profileFilterComponent, filter);

        List<String> regions = getRegions(componentValueHolder, profileFilterComponent, filter);

        RegionVersionGrid regionVersionGrid = new RegionVersionGrid(componentValueHolder.getStepBean(), componentValueHolder.getRegionService(),
                regions, profileFilterComponent.getValue(), componentValueHolder.getCurrentProfileCode());
        // The listener is added each time this method runs. It updates the grid to the new profile
        // before storing the value on the profile component.
        profileFilterComponent.addChangeProfileListener(event -> changeProfileAction(profileFilterComponent, regionVersionGrid, event));
        // For domain steps, component and profileFilterComponent are the same object, so it
        // appears twice in the returned array.
        return new Component[]{component, profileFilterComponent, regionVersionGrid};
    }

    private static void changeProfileAction(ProfileFilter profileFilterComponent, RegionVersionGrid regionVersionGrid, HasValue.ValueChangeEvent<String> event) {
        regionVersionGrid.setNewProfile(event.getValue());
        profileFilterComponent.setProfileValue(event.getValue());
    }

    /**
     * The returned list is the same whether or not a problem is recorded. The problem key only
     * marks the step on the bean; it does not change which regions the grid shows.
     */
    private static List<String> getRegions(ComponentValueHolder componentValueHolder, ProfileFilter profileFilter, String filter) {
        List<String> regionsForProfile = getRegionsForProfile(componentValueHolder, profileFilter.getValue());

        String regionCodeFromFilter = PackStepXMLUtils.getRegionCodeFromFilter(filter);
        if (isProblemWithRegionDefinition(componentValueHolder, filter, regionCodeFromFilter, regionsForProfile)) {
            // The add and remove calls are paired on the same key, so the problem state follows
            // the latest rebuild instead of accumulating.
            componentValueHolder.addCustomProblem("superpack.load.xml.region.empty");
        } else {
            componentValueHolder.removeProblemIfExists("superpack.load.xml.region.empty");
        }
        return regionsForProfile;
    }

    private static List<String> getRegionsForProfile(ComponentValueHolder componentValueHolder, String profileCode) {
        // With no profile selected, the list is just the step bean's own region code.
        // singletonList accepts null, so a bean without a region gives a list holding one null.
        return StringUtils.isNotBlank(profileCode)
                ? getRegionsByProfile(componentValueHolder, profileCode)
                : Collections.singletonList(componentValueHolder.getStepBeanRegionCode());
    }

    private static boolean isProblemWithRegionDefinition(ComponentValueHolder componentValueHolder, String filter, String regionCodeFromFilter, List<String> regionsForProfile) {
        // A problem needs three things: a non-blank filter, a bean region that is blank or equal
        // to the filter's region, and a bean region missing from the profile's regions. For
        // example, filter region R1, bean region R1 and profile regions [R2] give a problem. A
        // bean region of R2 with filter region R1 gives none, and a blank filter never gives one.
        return StringUtils.isNotBlank(filter) && isRegionCodeBlankOrEqualWithFilterValue(componentValueHolder, regionCodeFromFilter) && !regionsForProfile.contains(componentValueHolder.getStepBeanRegionCode());
    }

    private static boolean isRegionCodeBlankOrEqualWithFilterValue(ComponentValueHolder componentValueHolder, String regionCodeFromFilter) {
        return StringUtils.isBlank(componentValueHolder.getStepBeanRegionCode()) || StringUtils.equals(regionCodeFromFilter, componentValueHolder.getStepBeanRegionCode());
    }

    private static List<String> getRegionsByProfile(ComponentValueHolder componentValueHolder, String profileCode) {
        // The region service is asked with both the selected profile and the current profile code,
        // and only each region's code is kept, in the order the service returns them.
        return componentValueHolder.getRegionService().getAllRegions(profileCode, componentValueHolder.getCurrentProfileCode()).stream()
                .map(RegionDto::getCode)
                .collect(Collectors.toList());
    }

    private static ProfileFilter getProfileFilter(GuiPackStepBean stepBean, List<String> allProfiles, CustomComponent component) {
        // Only the multi-load domain step passes a ProfileFilter here. Parameter and function
        // components fall through to a new selector.
        if (component instanceof ProfileFilter) {
            return (ProfileFilter) component;
        }
        return new ProfileFilter(allProfiles, stepBean);
    }

    private static void updateProfileByGivenFilter(ComponentValueHolder componentValueHolder, ProfileFilter profileFilterComponent, String filter) {
        // There are three cases. A stored filter with an empty value takes the profile from the
        // filter, which may record a problem. An empty value with no filter falls back to the
        // current profile. An existing value is left alone.
        if (StringUtils.isNotBlank(filter) && StringUtils.isBlank(profileFilterComponent.getValue())) {
            setProfileByGivenFilter(componentValueHolder, profileFilterComponent, filter);
        } else if (StringUtils.isBlank(profileFilterComponent.getValue())) {
            profileFilterComponent.setCurrentProfileValue(componentValueHolder.getCurrentProfileCode());
        }
        // The profile-empty problem is cleared only once a value is present. If the value is still
        // blank, any problem added earlier stays.
        if (StringUtils.isNotBlank(profileFilterComponent.getValue())) {
            componentValueHolder.removeProblemIfExists("superpack.load.xml.profile.empty");
        }
    }

    /**
     * This overload differs from the one used by single-load steps because it also records a
     * problem when the filter names no profile that leaves the component with a value.
     */
    private static void setProfileByGivenFilter(ComponentValueHolder componentValueHolder, ProfileFilter profileFilterComponent, String filter) {
        profileFilterComponent.setProfileByGivenFilter(filter, componentValueHolder.getCurrentProfileCode());
        if (StringUtils.isBlank(profileFilterComponent.getValue())) {
            componentValueHolder.addCustomProblem("superpack.load.xml.profile.empty");
        }
    }

    @Data
    static final class ComponentValueHolder {

        private final GuiPackStepBean stepBean;
        private final FilterDataProvider dataProvider;
        private final List<String> allProfiles;
        private final RegionService regionService;
        private final String currentProfileCode;

        /**
         * The step is returned as Object, so each builder casts it to the pack type it expects.
         */
        Object getStep() {
            return stepBean.getStep();
        }

        Object getExportFilterComponent() {
            return stepBean.getExportFilterComponent();
        }

        void setExportFilterComponent(Object exportFilterObject) {
            stepBean.setExportFilterComponent(exportFilterObject);
        }

        /**
         * This serializer comes from the data provider, so parameter and function builders share
         * whichever serializer that provider returns.
         */
        FilterSerializator getFilterSerializator() {
            return dataProvider.getFilterSerializator();
        }

        void addCustomProblem(String messageKey) {
            stepBean.addCustomProblem(messageKey);
        }

        void removeProblemIfExists(String messageKey) {
            stepBean.removeProblemIfExists(messageKey, null);
        }

        String getStepBeanRegionCode() {
            return stepBean.getRegionCode();
        }

        boolean isStepBeanValid() {
            return stepBean.isValid();
        }

        /**
         * This overwrites the bean's profile code with the current profile code. Its only caller
         * does so just when no filter is stored and the bean is valid.
         */
        void setCurrentProfile() {
            stepBean.setProfileCode(currentProfileCode);
        }

    }
}
