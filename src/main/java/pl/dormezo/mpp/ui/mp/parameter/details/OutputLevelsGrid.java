/*
 * Shows and edits a parameter's output levels by extending the shared level grid with two checkbox
 * columns for the external and array flags, each in an edit-mode and a read-only form. Edit-mode
 * checkboxes are created on first use and cached in the row's editable components holder, where
 * they are bound through that holder's binder. Rename, removal and switch-to-input actions are
 * posted on the event bus. The grid also subscribes to OutputLevelDto events and appends each
 * posted level as a new row.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Objects;

import pl.dormezo.hyperon.ui.event.RemoveOutLevelEvent;
import pl.dormezo.hyperon.ui.event.RenameOutLevelEvent;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class OutputLevelsGrid extends LevelsGrid<OutputLevelDto> {
    private static final long serialVersionUID = -6593703175159171236L;
    private static final String BLOB_MSG = "parametrization.parameters.levels.properties.property.blob";
    private static final String TAB_MSG = "parametrization.parameters.levels.properties.property.tab";

    OutputLevelsGrid(ParameterDetailsView parameterDetailsView, EventBus eventBus) {
        super(parameterDetailsView, eventBus);
    }

    @Override
    protected List<OutputLevelDto> getProperParameterLevels() {
        return getParameter().getOutputLevels();
    }

    @Override
    protected LevelDto map(OutputLevelDto outputLevelDto) {
        // The base mapping fills the common fields, then the output-only flags are copied; the
        // read-only columns read these flags from the mapped LevelDto.
        final LevelDto levelDto = super.map(outputLevelDto);
        levelDto.setLevelType(LevelType.OUT);
        levelDto.setExternal(outputLevelDto.isExternal());
        levelDto.setArray(outputLevelDto.isArray());
        return levelDto;
    }

    @Override
    protected void addEditableColumnsAtTheEnd() {
        // If a row has no components holder, the lookup yields null, so that cell gets no
        // component.
        addComponentColumn(this::createEditModeExternalComponent)
                .setCaption(getCaption(BLOB_MSG)).setStyleGenerator(column -> "v-align-center")
                .setWidth(80);

        addComponentColumn(this::createEditModeArrayComponent)
                .setCaption(getCaption(TAB_MSG)).setStyleGenerator(column -> "v-align-center")
                .setWidth(80);
    }

    @Override
    protected String getEmptyUniqueCodeMessage() {
        return "parametrization.parameters.validation.levels.out.emptyUniqueCodeFor";
    }

    @Override
    protected String getEmptyLabelCodeMessage() {
        return "parametrization.parameters.validation.levels.out.columnName";
    }

    @Override
    protected String getEmptyValueTypeMessage() {
        return "parametrization.parameters.validation.levels.out.emptyTypeFor";
    }

    @Override
    void extraHandleAfterUniqueCodeChanged(String newValue, String oldValue) {
        // The event carries the new code first and the old code second.
        getEventBus().post(new RenameOutLevelEvent(newValue, oldValue));
    }

    private CheckBox createEditModeExternalComponent(LevelDto levelDto) {
        return getComponentsHolder(levelDto).map(this::getExternalComponent).orElse(null);
    }

    private CheckBox getExternalComponent(EditableComponentsHolder editableComponentsHolder) {
        // The checkbox is created once per holder and reused on later renders, so the binder gets
        // only one binding for this field.
        if (Objects.isNull(editableComponentsHolder.external)) {
            editableComponentsHolder.external = createEditModeExternalComponent(editableComponentsHolder.binder);
        }
        return editableComponentsHolder.external;
    }

    private <T extends ParameterLevelDto> CheckBox createEditModeExternalComponent(Binder<T> levelDtoBinder) {
        CheckBox cb = new CheckBox();
        // Cacheability is read only when the checkbox is first created; the cached checkbox keeps
        // that enabled state.
        cb.setEnabled(getParameter().isCacheable());

        // Both the getter and the setter cast the bound bean to OutputLevelDto, so the binder must
        // hold output levels.
        levelDtoBinder.forField(cb).bind(outputLevelDto -> ((OutputLevelDto) outputLevelDto).isExternal(),
                (outputLevelDto, external) -> ((OutputLevelDto) outputLevelDto).setExternal(external));
        return cb;
    }

    private CheckBox createEditModeArrayComponent(LevelDto levelDto) {
        return getComponentsHolder(levelDto).map(this::getArrayComponent).orElse(null);
    }

    private CheckBox getArrayComponent(EditableComponentsHolder editableComponentsHolder) {
        if (Objects.isNull(editableComponentsHolder.array)) {
            editableComponentsHolder.array = createEditModeArrayComponent(editableComponentsHolder.binder);
        }
        return editableComponentsHolder.array;
    }

    private <T extends ParameterLevelDto> CheckBox createEditModeArrayComponent(Binder<T> levelDtoBinder) {
        CheckBox cb = new CheckBox();
        // Unlike the external checkbox, this one is always enabled.
        levelDtoBinder.forField(cb).bind(outputLevelDto -> ((OutputLevelDto) outputLevelDto).isArray(),
                (outputLevelDto, array) -> ((OutputLevelDto) outputLevelDto).setArray(array));
        return cb;
    }

    @Override
    protected void addReadOnlyColumnsAtTheEnd() {
        // Read-only cells build a new checkbox on every render rather than using the cached
        // holder.
        addComponentColumn(leveldto -> createReadOnlyCheckBox(leveldto.isExternal()))
                .setCaption(getCaption(BLOB_MSG)).setStyleGenerator(column -> "v-align-center")
                .setWidth(80);

        addComponentColumn(leveldto -> createReadOnlyCheckBox(leveldto.isArray()))
                .setCaption(getCaption(TAB_MSG)).setStyleGenerator(column -> "v-align-center")
                .setWidth(80);
    }

    private Component createReadOnlyCheckBox(boolean value) {
        CheckBox levelCheckBox = new CheckBox();
        levelCheckBox.setValue(value);
        // Disabling the checkbox makes it display-only, so clicks cannot change the value.
        levelCheckBox.setEnabled(false);
        return levelCheckBox;
    }

    @Override
    protected void switchLevel(ParameterLevelDto currentLevel) {
        switchToInputLevel(currentLevel);
    }

    @Override
    protected void extraHandleAfterRemovedLevel(String outLevelCode) {
        getEventBus().post(new RemoveOutLevelEvent(outLevelCode));
    }

    private void switchToInputLevel(ParameterLevelDto currentLevel) {
        // The row's cached editors are dropped first, keyed by the same id and temporary id pair
        // used when they were registered.
        this.getIdentifierToComponentsMapping().remove(new LevelIdentifier(currentLevel.getId(), currentLevel.getNewTmpId()));

        // The parameter performs the conversion, and the current number of input levels is passed
        // along with the level.
        InputLevelDto inputLevelDto = getParameter()
                .switchToInputLevel((OutputLevelDto) currentLevel, getParameter().getInputLevelCount());

        // The resulting InputLevelDto object itself is posted as the event.
        getEventBus().post(inputLevelDto);
    }

    @Subscribe
    public void onEvent(OutputLevelDto upcomingParameterLevel) {
        // A fresh holder is registered under the level's id and temporary id, so the edit-mode
        // columns can find its binder when the row renders.
        getIdentifierToComponentsMapping().put(new LevelIdentifier(upcomingParameterLevel.getId(), upcomingParameterLevel.getNewTmpId()),
                new EditableComponentsHolder(upcomingParameterLevel));
        LevelDto mapped = map(upcomingParameterLevel);
        getLevelDataProvider().getItems().add(mapped);
        // The grid height is recomputed after the row is added, so the new row is shown without
        // scrolling.
        setHeightByRows(getVisibleRowsCount());
        refresh();
    }

}
