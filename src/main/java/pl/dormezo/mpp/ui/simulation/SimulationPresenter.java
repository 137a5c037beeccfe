/*
 * Drives the simulation screen: it holds the data-set definitions, the parameter form properties
 * with their values, the list of selectable elements and the chosen chart type, and pushes each
 * change to the view. Every evaluation builds a fresh Context from the current parameters and runs
 * it through the test or simulation services for the current profile. Checking required parameters
 * evaluates each data set and adds any property reported missing as a new parameter.
 * calculateSimulation packs the samples, data sets and context into one request and collects the
 * series through a result-builder listener. Saving and loading go through the simulation service,
 * and loading rebuilds the presenter state from a stored simulation. Methods that touch the view
 * need showView to have run first, because the view is created there.
 */
package pl.dormezo.mpp.ui.simulation;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.hyperon.mapper.DataSetDefinitionMapper;
import pl.dormezo.hyperon.mp.simulation.event.SimulationListener;
import pl.dormezo.hyperon.mp.simulation.samples.SamplesType;
import pl.dormezo.hyperon.ui.component.factory.Warnings;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.context.Context;
import pl.dormezo.mpp.mp.context.ContextInspector;
import pl.dormezo.mpp.mp.context.ContextProperty;
import pl.dormezo.mpp.mp.context.TrackedProperty;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;
import pl.dormezo.mpp.mp.context.evaluation.EvaluationStatus;
import pl.dormezo.mpp.mp.context.evaluation.PropertyEvaluationStatus;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.simulation.SimulationExecutionService;
import pl.dormezo.mpp.mp.service.simulation.SimulationService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.test.TestRunningService;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResultBuilder;
import pl.dormezo.mpp.mp.simulation.parameter.ParameterSimulationParameters;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.mp.test.TestElement;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.simulation.dto.DataSetDefinitionDto;
import pl.dormezo.mpp.ui.simulation.dto.ElementNameTypeDto;
import pl.dormezo.mpp.ui.simulation.mppchart.MppChartColorFactory;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.util.ui.popup.PickableDataManager;

/**
 * UI-scoped, so each Vaadin UI gets its own presenter and the state below is not shared between
 * browser UIs.
 */
@SpringComponent
@UIScope
@Navigateable("/simulation")
public class SimulationPresenter implements ShowablePresenter, PickableDataManager<SimulationDescriptorDto> {

    @Autowired
    private SimulationExecutionService service;
    @Autowired
    private TestRunningService testService;
    @Autowired
    private ContextTypesDefinitionService contextTypesDefinitionService;
    @Autowired
    private MpService mpService;
    @Autowired
    private SimulationService simulationService;
    @Autowired
    private ContextInspector contextInspector;
    @Autowired
    private ObjectReaderWriter readerWriter;
    @Autowired
    private MppChartColorFactory colorFactory;
    @Autowired
    private WorkSessionBinder workSessionBinder;
    @Autowired
    private DataSetDefinitionMapper mapper;
    @Autowired
    private GuiStorage guiStorage;
    @Autowired
    private PerspectiveProvider perspectiveProvider;


    /**
     * Stays null until showView creates it, so any method that notifies the view fails before
     * then.
     */
    private SimulationView view;
    private SimulationChartType selectedChart;
    private List<MpElementDecorator<?>> availableElements;
    /**
     * The parameters the user fills in. prepareContext, getParamType and save all read this list,
     * and checkRequiredParametersAction adds to it.
     */
    protected List<ParameterFormProperty> parameters;
    /**
     * Data sets whose element name and type choose what each series simulates. selectAction
     * replaces the whole list.
     */
    List<DataSetDefinitionDto> dataSetDefinitions;


    /**
     * showView calls this on every show, so state from an earlier visit is dropped and the chart
     * goes back to LINE.
     */
    protected void init() {
        this.dataSetDefinitions = new ArrayList<>();
        this.parameters = new ArrayList<>();
        this.availableElements = new ArrayList<>();
        this.selectedChart = SimulationChartType.LINE;
    }

    /**
     * The x property's type comes from the current parameters. If the name matches no parameter,
     * the type is set to null. The builder is the only listener passed, and its result is read
     * once executeParameterSimulation has returned.
     */
    List<DataSetResult> calculateSimulation(String xPropertyName, SamplesType samplesType, String[] samplesConfig) {
        String xTordeTraType = getParamType(xPropertyName);
        SamplesDefinition psc = new SamplesDefinition();
        psc.setPropertyType(xTordeTraType);
        psc.setPropertyName(xPropertyName);
        psc.setSamplesType(samplesType);
        // Arrays.asList wraps the array as a fixed-size list.
        psc.setSettings(Arrays.asList(samplesConfig));
        ParameterSimulationParameters simulationParameters = new ParameterSimulationParameters();
        simulationParameters.setSamples(psc);
        simulationParameters.addDataSetConfigurations(mapper.toModels(dataSetDefinitions));
        simulationParameters.setParamContext(prepareContext());
        DataSetResultBuilder resultBuilder = new DataSetResultBuilder();
        service.executeParameterSimulation(simulationParameters, guiStorage.getCurrentProfileCode(), new SimulationListener[]{resultBuilder});
        return resultBuilder.getSimulationResult();
    }

    /**
     * The new definition is empty, so its element name type stays null until the user picks an
     * element.
     */
    void createAndAddDataSetConfiguration() {
        DataSetDefinitionDto config = new DataSetDefinitionDto();
        dataSetDefinitions.add(config);
        view.dataSetConfigurationAdded(config);
    }

    /**
     * Removal uses equals. The view is told of the removal even when the definition was not in the
     * list.
     */
    void removeDataSetConfiguration(DataSetDefinitionDto config) {
        this.dataSetDefinitions.remove(config);
        view.dataSetConfigurationRemoved(config);
    }

    private void addParameter(ParameterFormProperty parameter) {
        parameters.add(parameter);
        view.parameterAdded(parameter);
    }

    private void changeParametersCheckStatus(EvaluationResult result) {
        view.parametersCheckStatusChanged(result.getStatus());
    }

    void refreshDataSetConfigurations(DataSetDefinitionDto model) {
        view.refreshDataSetConfiguration(model);
    }

    void checkRequiredParameters() {
        // The check runs inside a bound work session so the service calls in
        // checkRequiredParametersAction have a session to use.
        workSessionBinder.executeWithBoundSession(false, this::checkRequiredParametersAction);
    }

    /**
     * Each data set is evaluated against a new context built from the parameters as they stand at
     * that moment, so properties added for one data set are already set for the next. Example:
     * results VALID, INVALID, VALID show INVALID, because the first INVALID is never replaced.
     * With no data sets, the view gets no status update.
     */
    private void checkRequiredParametersAction() {
        EvaluationResult shown = null;
        for (DataSetDefinitionDto conf : dataSetDefinitions) {
            Context context = prepareContext();
            EvaluationResult result = simulateBasedOn(conf, context);
            // The view is told the status once after all data sets; an invalid data set decides
            // the status shown.
            if (shown == null || shown.getStatus() != EvaluationStatus.INVALID)
                shown = result;
            if (result.getStatus() == EvaluationStatus.INVALID) {
                addMissingProperties(context, conf);
            }
        }
        if (shown != null)
            changeParametersCheckStatus(shown);
    }

    /**
     * Calls getType and getName on the element name type, so a data set with no element chosen
     * fails here. isElementNameTypeNull detects that case. The outcome is read back from the
     * context after the call.
     */
    private EvaluationResult simulateBasedOn(DataSetDefinitionDto conf, Context context) {
        String type = conf.getElementNameType().getType();
        String name = conf.getElementNameType().getName();
        testService.simulateValueNoFunctionArguments(type, name, context, guiStorage.getCurrentProfileCode());
        return context.getResult();
    }

    /**
     * Each property the evaluation marked missing becomes a new parameter, and the view is
     * notified of each one.
     */
    private void addMissingProperties(Context context, DataSetDefinitionDto conf) {
        List<TrackedProperty> missingProperties = findMissingProperties(context);
        List<InputLevelDto> inputLevels = getParameterInputLevel(conf);
        for (TrackedProperty trackedProperty : missingProperties) {
            ParameterFormProperty parameter = getParameterFormProperty(inputLevels, trackedProperty);
            addParameter(parameter);
        }
    }

    /**
     * A function has no input levels. For a parameter the lookup uses the data set's element name
     * and runs inside a bound work session.
     */
    private List<InputLevelDto> getParameterInputLevel(DataSetDefinitionDto conf) {
        // For a parameter, the input levels are fetched inside its own bound work session.
        if (TestElement.ELEMENT_TYPE_FUNCTION.equals(conf.getElementNameType().getType()))
            return List.of();
        ParameterDto parameter = workSessionBinder.computeWithBoundSession(false, () ->
                perspectiveProvider.getParameter(conf.getElementNameType().getName(), guiStorage.getCurrentProfileCode()));
        return parameter.getInputLevels();
    }

    /**
     * The form property comes from the type definitions, or a default, for the property's name and
     * its corrected type.
     */
    private ParameterFormProperty getParameterFormProperty(List<InputLevelDto> inputLevels, TrackedProperty trackedProperty) {
        ContextProperty contextProperty = getPropertyWithRightType(trackedProperty.getProperty(), inputLevels);
        FormProperty formProperty = contextTypesDefinitionService.getFormPropertyOrDefault(contextProperty.getName(), contextProperty.getType(), guiStorage.getCurrentProfileCode());
        ParameterFormProperty parameter = new ParameterFormProperty(formProperty);
        // A null value stays null rather than becoming text.
        parameter.setValue(Objects.toString(contextProperty.getValue(), null));
        return parameter;
    }

    /**
     * When an input level names this property with a different type, the level's type wins.
     * Example: missing "age" typed "string" with a level "age" typed "integer" gives a copy typed
     * "integer" with the same value. If no level matches, or the types are equal, the property is
     * returned as it is. If several levels differ, findAny may pick any one of them.
     */
    private ContextProperty getPropertyWithRightType(ContextProperty property, List<InputLevelDto> inputLevels) {
        return inputLevels.stream()
                .filter(inputLevelDto -> inputLevelDto.getProperty().equals(property.getName()))
                .map(ParameterLevelDto::getType)
                .filter(levelProperty -> !property.getType().equals(levelProperty))
                .findAny()
                .map(levelProperty -> getContextPropertyWithProperType(property, levelProperty))
                .orElse(property);
    }

    private ContextProperty getContextPropertyWithProperType(ContextProperty property, String levelProperty) {
        return new ContextProperty(property.getName(), levelProperty, property.getValue());
    }

    /**
     * Keeps only tracked properties with MISSING status, in their original order.
     */
    private List<TrackedProperty> findMissingProperties(Context context) {
        return context.getResult()
                .getTrackedProperties()
                .stream()
                .filter(tp -> tp.getStatus() == PropertyEvaluationStatus.MISSING)
                .collect(Collectors.toList());
    }

    /**
     * The parameters are set in list order on a new context for the current profile. Callers get
     * their own context, so results from one evaluation never leak into another.
     */
    private Context prepareContext() {
        Context context = new Context(contextInspector, getCurrentProfileCode());
        for (ParameterFormProperty parameter : parameters) {
            context.set(parameter.getProperty().getName(), parameter.getProperty().getType(), parameter.getValue());
        }
        return context;
    }


    @Override
    public void showView(ShowEventParameters parameters) {
        // Without parameter read rights the user gets a warning, navigation is marked forbidden
        // and the presenter state is left unchanged.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbidden(true);
            return;
        }
        // The state is reset before the view is built, because the view's constructor receives
        // this presenter.
        init();
        view = new SimulationView(this);
        UIUtils.setMainContent(view);
        // The available elements for the current profile are loaded before the view is reset.
        availableElements = MpElementDecorator.getAvailableElements(mpService, guiStorage.getCurrentProfileCode());
        view.resetView();
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Showing this screen never moves the tree selection.
        return UpdateTreeParameters.createUnchangedPath();
    }


    /**
     * Each element becomes a name plus a type: FunctionDecorator maps to the function type and any
     * other decorator to the parameter type.
     */
    List<ElementNameTypeDto> getAllAvailableElement() {
        return availableElements.stream()
                .map(this::createElement)
                .collect(Collectors.toList());
    }

    private ElementNameTypeDto createElement(MpElementDecorator<?> element) {
        return new ElementNameTypeDto(element.getName(), element instanceof MpElementDecorator.FunctionDecorator ? TestElement.ELEMENT_TYPE_FUNCTION : TestElement.ELEMENT_TYPE_PARAMETER);
    }

    /**
     * Returns the type of the first parameter whose property name matches, or null if none does.
     * StringUtils.equals is null-safe, so a null name matches a property whose name is null.
     */
    String getParamType(String name) {
        return parameters.stream()
                .map(ParameterFormProperty::getProperty)
                .filter(formProperty -> isEquals(name, formProperty))
                .map(FormProperty::getType)
                .findAny()
                .orElse(null);
    }

    private boolean isEquals(String name, FormProperty formProperty) {
        return StringUtils.equals(formProperty.getName(), name);
    }


    SimulationChartType getSelectedChart() {
        return selectedChart;
    }

    /**
     * Stores the choice, relabels the chart from the enum message, then recalculates so the new
     * chart type shows at once.
     */
    void setSelectedChart(SimulationChartType selectedChart) {
        this.selectedChart = selectedChart;
        view.refreshChartType(Messages.enumMessage(selectedChart));
        view.calculateAndDisplaySimulation();
    }

    List<FormProperty> getFormPropertiesFromParameters() {
        return parameters.stream()
                .map(ParameterFormProperty::getProperty)
                .collect(Collectors.toList());
    }

    /**
     * Matches names the same way as getParamType, and returns null when no parameter has the name.
     */
    FormProperty getParameter(String name) {
        return parameters.stream()
                .map(ParameterFormProperty::getProperty)
                .filter(formProperty -> isEquals(name, formProperty))
                .findAny()
                .orElse(null);
    }


    /**
     * True when any data set still has no element chosen, which is the case where simulateBasedOn
     * would fail.
     */
    boolean isElementNameTypeNull() {
        return dataSetDefinitions.stream()
                .map(DataSetDefinitionDto::getElementNameType)
                .anyMatch(Objects::isNull);
    }

    boolean isAllRequiredParametersFilled() {
        // Unlike checkRequiredParameters, this only reports the result. It never adds parameters
        // and never updates the view's status.
        return workSessionBinder.computeWithBoundSession(false, this::areParametersFilled);
    }

    /**
     * Stops at the first INVALID data set. With no data sets the answer is true.
     */
    private Boolean areParametersFilled() {
        boolean allFilled = true;
        for (DataSetDefinitionDto conf : dataSetDefinitions) {
            Context context = prepareContext();
            EvaluationResult result = simulateBasedOn(conf, context);
            if (result.getStatus() == EvaluationStatus.INVALID) {
                allFilled = false;
                break;
            }
        }
        return allFilled;
    }

    /**
     * Each data set with a blank name gets a name generated by the view and is refreshed. The
     * whole view is then reset.
     */
    void fillNameForSeriesIfAreEmpty() {
        dataSetDefinitions.stream()
                .filter(DataSetDefinitionDto::isDataSetNameBlank)
                .forEach(this::fillDefaultSeriesName);
        view.resetView();
    }

    private void fillDefaultSeriesName(DataSetDefinitionDto dataSetDefinitionDto) {
        dataSetDefinitionDto.setDataSetName(view.generateDataSetName());
        view.refreshDataSetConfiguration(dataSetDefinitionDto);
    }

    /**
     * The stored simulation holds the samples, the mapped data sets and each parameter's name,
     * type and value. The title and the success notice change only after the service save returns.
     */
    public void save(SamplesDefinition psc, String name) {
        SimulationDto objectToSave = new SimulationDto();
        objectToSave.setSimulationName(name);
        objectToSave.setSamples(psc);
        objectToSave.setDataSets(mapper.toModels(dataSetDefinitions));
        for (ParameterFormProperty parameter : parameters) {
            objectToSave.addParameter(parameter.getProperty().getName(), parameter.getProperty().getType(), parameter.getValue());
        }
        simulationService.save(objectToSave);
        view.refreshTitle(name);
        Warnings.showInfo(Messages.message("common.success"), Messages.message("simulation.save.success", name));

    }

    boolean existsSimulationWithName(String simulationName) {
        return simulationService.checkIfExistsByName(simulationName);
    }


    ObjectReaderWriter getObjectReaderWriter() {
        return readerWriter;
    }

    /**
     * Picks the series colour by its position through the colour factory.
     */
    String getColor(int index) {
        return colorFactory.getColor(index);
    }


    @Override
    public Collection<SimulationDescriptorDto> getItems() {
        return simulationService.findAvailableSimulation();
    }

    @Override
    public void removeItem(SimulationDescriptorDto item) {
        // Deletes by id, while selectAction loads by name.
        simulationService.removeById(item.getId());
    }

    @Override
    public void selectAction(SimulationDescriptorDto item) {
        // The view is cleared before the lookup. When no simulation has that name, the view stays
        // empty but the data sets and parameters in the presenter are kept.
        view.clearData();
        SimulationDto simulation = simulationService.findByName(item.getName());
        if (simulation == null) {
            return;
        }
        // The mapped data sets replace the current list, and each one is added to the view.
        dataSetDefinitions = mapper.toDtos(simulation.getDataSets());
        for (DataSetDefinitionDto dataSet : dataSetDefinitions) {
            view.dataSetConfigurationAdded(dataSet);
        }
        FormProperty selected = null;
        // The parameter list is replaced before re-adding, so addParameter fills the new list and
        // notifies the view for each entry.
        parameters = new ArrayList<>();
        for (TestArgument sp : simulation.getParameters()) {
            FormProperty fp = contextTypesDefinitionService.getFormPropertyOrDefault(sp.getCode(), sp.getType(), getCurrentProfileCode());
            ParameterFormProperty parameter = new ParameterFormProperty(fp);
            parameter.setValue(sp.getValue());
            addParameter(parameter);
            // The selected property is the one whose code equals the samples' property name. It
            // stays null when none matches, and the last match wins if there are several.
            if (sp.getCode().equals(simulation.getSamples().getPropertyName()))
                selected = fp;
        }
        // The samples and the selected property are restored before recalculating, so the chart is
        // drawn from the loaded setup.
        view.reloadSamples(simulation, selected);
        view.calculateAndDisplaySimulation();
        view.setTitle(item.getName());

    }

    public String getCurrentProfileCode() {
        return guiStorage.getCurrentProfileCode();
    }

}
