/*
 * Builds the x-axis part of the simulation form. It has a combo box of parameters, a combo box
 * choosing list-based or range-based samples, and a samples editor below them that is swapped
 * whenever either combo box changes. Parameters are added by addProperty and removed by clearData,
 * both working on one shared list data provider. The current editor's raw string settings are read
 * to build a SamplesDefinition, count samples, check completeness or run the calculation through
 * the presenter. reloadSamples pushes a saved definition back into the three controls.
 */
package pl.dormezo.mpp.ui.simulation;

import com.google.common.collect.ImmutableList;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.mp.simulation.samples.Samples;
import pl.dormezo.hyperon.mp.simulation.samples.SamplesType;
import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.factory.TextFields;
import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.simulation.SimulationDto;
import pl.dormezo.mpp.mp.simulation.parameter.DataSetResult;
import pl.dormezo.mpp.mp.simulation.parameter.SamplesDefinition;
import pl.dormezo.mpp.mp.simulation.samples.SamplesFactory;
import pl.dormezo.mpp.ui.Messages;

class HorizontalAxisLayout extends VerticalLayout {

    private static final long serialVersionUID = -2965224483710464481L;

    /**
     * Wrappers are compared by value through the Lombok-generated equals, so a new wrapper with
     * the same label and type matches the one held here.
     */
    private final static SampleTypeWrapper DEFAULT_SAMPLE_TYPE = new SampleTypeWrapper(Messages.message("simulation.xaxis.form.samplesType.list"), SamplesType.LIST_BASED);
    private static final ImmutableList<SampleTypeWrapper> SAMPLE_TYPES = ImmutableList.of(DEFAULT_SAMPLE_TYPE, new SampleTypeWrapper(Messages.message("simulation.xaxis.form.samplesType.range"), SamplesType.RANGE_BASED));

    private final transient SimulationPresenter presenter;
    private ComboBox<FormProperty> xPropertyNameField;
    private ListDataProvider<FormProperty> propertiesDataProvider;
    private ComboBox<SampleTypeWrapper> xSamplesTypeField;
    /**
     * Replaced by a new ListSamplesField or RangeSamplesField on every reload, so code must read
     * it through this field rather than keep its own reference.
     */
    private SamplesField samplesSettings;

    HorizontalAxisLayout(SimulationPresenter presenter) {
        this.presenter = presenter;
        // Backed by a mutable ArrayList so addProperty and clearData can change the items in
        // place; refreshAll then updates the combo box.
        this.propertiesDataProvider = new ListDataProvider<>(new ArrayList<>());
        setSizeFull();
        initBody();
    }

    void addProperty(ParameterFormProperty parameterFormProperty) {
        this.propertiesDataProvider.getItems().add(parameterFormProperty.getProperty());
        this.propertiesDataProvider.refreshAll();
    }

    FormProperty getSelectedParameter() {
        return xPropertyNameField.getValue();
    }

    void clearData() {
        this.propertiesDataProvider.getItems().clear();
        this.propertiesDataProvider.refreshAll();
    }

    SamplesDefinition createSampleDefinition() {
        String selectedParameterName = getSelectedParameterName();
        // The type is looked up by the presenter from the parameter name; with no parameter
        // selected, the name passed is null.
        String xTordeTraType = presenter.getParamType(selectedParameterName);
        SamplesDefinition psc = new SamplesDefinition();
        psc.setPropertyType(xTordeTraType);
        psc.setPropertyName(selectedParameterName);
        psc.setSamplesType(xSamplesTypeField.getValue().getType());
        // Settings are the editor's raw strings: either the comma-split list values, or from, to,
        // step and, for date parameters, the step-type identifier.
        psc.setSettings(Arrays.asList(samplesSettings.getValue()));
        return psc;
    }

    int countHowManySamples(String xPropertyName) {
        // Counts by walking the Iterable that SamplesFactory builds from the chosen samples type,
        // the parameter's type and the current settings; each element adds one.
        Samples<?> samples = SamplesFactory.createSamples(xSamplesTypeField.getValue().getType(),
                presenter.getParamType(xPropertyName), Arrays.asList(samplesSettings.getValue()));
        int howMany = 0;
        for (Object ignored : samples) {
            howMany++;
        }
        return howMany;
    }

    /**
     * Checks in order: a parameter, then a samples type, then the settings. A list needs at least
     * one item, so ",," splits to zero items and fails. A range fails if any of its three or four
     * values is empty, e.g. {"1", "", "1"}.
     */
    boolean isAllRequiredSamplesFilled() {
        boolean allFilled = true;
        if (xPropertyNameField.getValue() == null) {
            allFilled = false;
        } else if (xSamplesTypeField.getValue() == null) {
            allFilled = false;
        } else if (xSamplesTypeField.getValue().getType() == SamplesType.LIST_BASED) {
            allFilled = samplesSettings.getValue().length >= 1;
        } else if (isAnySettingEmpty()) {
            allFilled = false;
        }
        return allFilled;
    }

    private boolean isAnySettingEmpty() {
        return Stream.of(samplesSettings.getValue()).anyMatch(StringUtils::isEmpty);
    }

    /**
     * Order matters. The parameter is set first, so a range editor built afterwards can see
     * whether it is a date. Then the type is set. The editor is rebuilt explicitly because setting
     * unchanged values fires no listener. Only then are the saved settings written into the fresh
     * editor.
     */
    void reloadSamples(SimulationDto simulation, FormProperty selected) {
        SamplesDefinition samples = simulation.getSamples();
        xPropertyNameField.setValue(selected);
        xSamplesTypeField.setValue(findSampleType(samples));
        reloadSamplesSettings(samples.getSamplesType());
        samplesSettings.setValue(samples.getSettings());
    }

    List<DataSetResult> calculateSimulation(String xPropertyName) {
        // The parameter name comes from the caller rather than from the combo box, while type and
        // settings come from the current editors.
        return presenter.calculateSimulation(xPropertyName, xSamplesTypeField.getValue().getType(), samplesSettings.getValue());
    }

    private String getSelectedParameterName() {
        return xPropertyNameField.getValue() != null ? xPropertyNameField.getValue().getName() : null;
    }

    private SampleTypeWrapper findSampleType(SamplesDefinition samples) {
        // Matches on the enum type only; yields null when no wrapper has the saved type.
        return SAMPLE_TYPES.stream()
                .filter(x -> samples.getSamplesType() == x.getType())
                .findFirst()
                .orElse(null);
    }

    private void initBody() {
        addComponent(Labels.boldSectionLabel(Messages.message("simulation.xaxis.titleXAxisTags")));
        xPropertyNameField = new ComboBox<>(Messages.message("simulation.xaxis.form.parameter"));
        xPropertyNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // With empty selection disabled, the user cannot clear a chosen parameter, but the value
        // is still null until one is picked.
        xPropertyNameField.setEmptySelectionAllowed(false);
        xPropertyNameField.setDataProvider(propertiesDataProvider);
        xPropertyNameField.setItemCaptionGenerator(FormProperty::getDescription);
        addComponent(xPropertyNameField);
        // Changing the parameter rebuilds the editor with the current samples type, so a range
        // editor can add or drop the date step-type box. xSamplesTypeField is assigned just below,
        // before any user change can fire this.
        xPropertyNameField.addValueChangeListener(event -> reloadSamplesSettings(xSamplesTypeField.getValue().getType()));
        this.xSamplesTypeField = preparePropertySamplesField();
        xSamplesTypeField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addComponent(xSamplesTypeField);
        // List-based is the initial editor, matching the type preselected in
        // preparePropertySamplesField.
        this.samplesSettings = new ListSamplesField();
        addComponent(this.samplesSettings);
        setExpandRatio(this.samplesSettings, 1);
    }

    private ComboBox<SampleTypeWrapper> preparePropertySamplesField() {
        ComboBox<SampleTypeWrapper> field = new ComboBox<>(Messages.message("simulation.xaxis.form.samplesType"));
        field.setEmptySelectionAllowed(false);

        // This is a separate but equal wrapper; setSelectedItem finds the LIST_BASED entry through
        // value equality.
        SampleTypeWrapper selectedItemList = new SampleTypeWrapper(Messages.message("simulation.xaxis.form.samplesType.list"), SamplesType.LIST_BASED);
        field.setItems(SAMPLE_TYPES);
        field.setItemCaptionGenerator(SampleTypeWrapper::getLabel);
        field.setSelectedItem(selectedItemList);
        field.addValueChangeListener(event -> reloadSamplesSettings(event.getValue().getType()));
        return field;
    }

    private void reloadSamplesSettings(SamplesType type) {
        if (this.samplesSettings != null) {
            // Removes the old editor so the layout holds just one; its entered values are
            // discarded.
            this.removeComponent(this.samplesSettings);
        }
        if (SamplesType.LIST_BASED == type) {
            this.samplesSettings = new ListSamplesField();
        } else {
            // Any type other than LIST_BASED gets a range editor, which reads the selected
            // parameter once, at construction.
            this.samplesSettings = new RangeSamplesField(this.xPropertyNameField, presenter);
        }
        addComponent(this.samplesSettings);
        // The editor takes all spare vertical space, as in initBody.
        setExpandRatio(this.samplesSettings, 1);
    }

    @Data
    private static final class SampleTypeWrapper {

        private final String label;
        private final SamplesType type;
    }

    /**
     * Editor for range samples: from, to and step text fields, plus a step-unit combo box that is
     * added only when the selected parameter's type is "date".
     */
    private static class RangeSamplesField extends HorizontalLayout implements SamplesField {

        private static final long serialVersionUID = -3589478529987356279L;

        private TextField from;
        private TextField to;
        private TextField step;

        private ComboBox<StepType> stepType;

        /**
         * Step units for date ranges; each identifier is the string stored as the fourth setting.
         */
        public enum StepType {
            YEAR("r"),
            MONTH("mc"),
            DAY("d"),
            HOUR("g"),
            MINUTE("m");

            private String identifier;

            StepType(String identifier) {
                this.identifier = identifier;
            }

            public String getIdentifier() {
                return identifier;
            }

            /**
             * Linear search by identifier, e.g. "mc" gives MONTH; null input or an unknown
             * identifier yields null.
             */
            public static StepType findByIdentifier(String identifier) {
                if (identifier == null) {
                    return null;
                }

                for (StepType type : StepType.values()) {
                    if (type.getIdentifier().equals(identifier)) {
                        return type;
                    }
                }
                return null;
            }
        }

        RangeSamplesField(ComboBox<FormProperty> xPropertyNameField, SimulationPresenter presenter) {
            setWidth(100, Sizeable.Unit.PERCENTAGE);
            this.from = TextFields.createFullWidthTextField(Messages.message("common.range.from"));
            addComponent(this.from);
            this.to = TextFields.createFullWidthTextField(Messages.message("common.range.to"));
            addComponent(this.to);
            this.step = TextFields.createFullWidthTextField(Messages.message("common.range.step"));
            addComponent(this.step);
            FormProperty formProperty = xPropertyNameField.getValue();
            // The date check runs once here; a later parameter change needs a new editor, which
            // reloadSamplesSettings provides.
            if (formProperty != null && isPropertyDefinedAsDate(presenter, formProperty)) {
                createStepTypeForDateRange();
            }
        }

        private void createStepTypeForDateRange() {
            stepType = new ComboBox<>(Messages.message("common.range.stepType"));
            addComponent(this.stepType);
            // With the unit box present, step and unit get fixed pixel widths, and from and to
            // share the remaining width equally.
            this.step.setWidth(40, Sizeable.Unit.PIXELS);
            this.stepType.setWidth(80, Sizeable.Unit.PIXELS);
            this.setExpandRatio(this.from, 1);
            this.setExpandRatio(this.to, 1);
            stepType.setItems(StepType.values());
            stepType.setEmptySelectionAllowed(false);
            stepType.setItemCaptionGenerator(Messages::enumMessage);
            // Days are preselected, so a fresh date editor returns "d" as its fourth setting.
            stepType.setValue(StepType.DAY);
        }

        private boolean isPropertyDefinedAsDate(SimulationPresenter presenter, FormProperty formProperty) {
            // Case-insensitive, so "DATE" and "Date" also count as dates.
            return "date".equalsIgnoreCase(presenter.getParamType(formProperty.getName()));
        }

        @Override
        public String[] getValue() {
            // Four values for date parameters, e.g. {"1", "10", "2", "d"}, and three otherwise.
            if (stepType != null) {
                return new String[]{from.getValue(), to.getValue(), step.getValue(), this.stepType.getValue().getIdentifier()};
            }
            return new String[]{from.getValue(), to.getValue(), step.getValue()};
        }

        @Override
        public void setValue(List<String> newValue) {
            // Values are taken by position: from, to, step, then the step-type identifier. A null
            // fourth value leaves the unit unchanged, and any values past the fourth are ignored.
            int i = 0;
            for (String newParameter : newValue) {
                if (i == 0) {
                    this.from.setValue(newParameter);
                } else if (i == 1) {
                    this.to.setValue(newParameter);
                } else if (i == 2) {
                    this.step.setValue(newParameter);
                } else if (i == 3 && newParameter != null) {
                    this.stepType.setValue(StepType.findByIdentifier(newParameter));
                }
                i++;
            }
        }

    }

    /**
     * Editor for list samples: a single text field holding comma-separated values.
     */
    private static class ListSamplesField extends HorizontalLayout implements SamplesField {

        private static final long serialVersionUID = 883471780026006237L;

        private TextField list;

        ListSamplesField() {
            setWidth(100, Sizeable.Unit.PERCENTAGE);
            this.list = new TextField(Messages.message("simulation.xaxis.form.samplesType.listCommaSeparated"));
            addComponent(this.list);
            this.list.setWidth(100, Sizeable.Unit.PERCENTAGE);
            setExpandRatio(this.list, 1);
        }

        @Override
        public String[] getValue() {
            // Commons Lang split drops empty tokens, so "1,,2" gives {"1", "2"} and an empty field
            // gives an empty array.
            return StringUtils.split(list.getValue(), ',');
        }

        @Override
        public void setValue(List<String> newValue) {
            // Joins with commas, the reverse of getValue; e.g. ["1", "2"] becomes "1,2".
            list.setValue(String.join(",", newValue));
        }
    }

    /**
     * Common contract of both editors: settings travel as strings, read as an array and written
     * from a list.
     */
    public interface SamplesField extends Component {
        String[] getValue();

        void setValue(List<String> value);
    }

}
