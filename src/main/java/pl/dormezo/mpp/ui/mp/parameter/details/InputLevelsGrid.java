/*
 * Shows and edits a parameter's input levels as grid rows on top of LevelsGrid, adding source,
 * matcher, reverse and union columns. In edit mode each row's widgets are built on first request
 * and cached in that row's EditableComponentsHolder, and each is bound to the holder's Binder so
 * edits reach the InputLevelDto. The reverse column stays hidden until some row's matcher is in
 * the reverse set, and each row's reverse checkbox follows its matcher. Switching a level removes
 * its holder, converts it to an output level through the parameter and posts it on the shared
 * event bus, while input levels posted on the bus come back in as rows through onEvent.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.vaadin.data.Binder;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import io.oblevik.runtime.helper.ConstantsUtil;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.ui.Messages;

public class InputLevelsGrid extends LevelsGrid<InputLevelDto> {

    private static final long serialVersionUID = 2291222360759996384L;
    /**
     * Column id used to find the reverse column again, so it can be shown or hidden after the grid
     * is built.
     */
    private static final String REVERSE_COLUMN_NAME = "matcher_reverse";
    private static final String PARAM_SOURCE_MSG = "parametrization.parameters.levels.properties.source";
    private static final String PARAM_MATCHER_MSG = "parametrization.parameters.levels.properties.matcher";
    private static final String PARAM_REVERSE_MSG = "parametrization.parameters.levels.properties.reverse";
    private static final String PARAM_UNION_MSG = "parametrization.parameters.levels.properties.property.union";
    /**
     * Matcher codes for which the reverse flag applies; membership in this set alone decides
     * whether the reverse column and checkboxes are enabled or shown.
     */
    private static final Set<String> REVERSE_MATCHERS = ImmutableSet.of("text/like", "contains/all");

    InputLevelsGrid(ParameterDetailsView view, EventBus eventBus) {
        super(view, eventBus);
    }

    @Override
    protected List<InputLevelDto> getProperParameterLevels() {
        return getParameter().getInputLevels();
    }

    @Override
    protected LevelDto map(InputLevelDto dto) {
        // The base mapping fills the common fields, and this adds the input-only ones so that
        // read-only columns such as source and matcher have data.
        LevelDto map = super.map(dto);
        map.setLevelType(LevelType.IN);
        map.setSource(dto.getSource());
        map.setMatcher(dto.getMatcher());
        map.setReverseMatcher(dto.isReverseMatcher());
        map.setUnion(dto.isUnion());
        return map;
    }

    @Override
    protected void addEditableColumnsAtTheEnd() {
        addComponentColumn(
                dto -> createEditModeSourceComponent(dto))
                .setCaption(getCaption(PARAM_SOURCE_MSG))
                .setStyleGenerator(dto -> "editable-child").setExpandRatio(2);
        addComponentColumn(
                dto -> createEditModeMatcherComponent(dto))
                .setStyleGenerator(levelDto -> "editable-child")
                .setCaption(getCaption(PARAM_MATCHER_MSG));
        // The reverse column starts hidden and is only revealed when a row's matcher is in
        // REVERSE_MATCHERS.
        addComponentColumn(
                dto -> createEditModeReverseComponent(dto))
                .setCaption(getCaption(PARAM_REVERSE_MSG)).setHidden(true)
                .setStyleGenerator(hResult -> "v-align-center")
                .setId(REVERSE_COLUMN_NAME);
        addComponentColumn(
                dto -> createEditModeUnionComponent(dto))
                .setStyleGenerator(hResult -> "v-align-center")
                .setCaption(getCaption(PARAM_UNION_MSG)).setWidth(80.0);
    }

    @Override
    protected String getEmptyUniqueCodeMessage() {
        return "parametrization.parameters.validation.levels.in.emptyUniqueCodeFor";
    }

    @Override
    protected String getEmptyLabelCodeMessage() {
        return "parametrization.parameters.validation.levels.in.columnName";
    }

    @Override
    protected String getEmptyValueTypeMessage() {
        return "parametrization.parameters.validation.levels.in.emptyTypeFor";
    }

    @Override
    void extraHandleAfterUniqueCodeChanged(String newValue, String oldValue) {
        //do nothing
    }

    @Override
    void extraHandleAfterRemovedLevel(String levelCode) {
        //do nothing
    }

    //editable

    private ComboBox<String> createEditModeSourceComponent(LevelDto dto) {
        // Rows without a components holder get null here, which leaves that cell empty.
        return getComponentsHolder(dto).map(holder -> getSourceComponent(dto, holder)).orElse(null);
    }

    private ComboBox<String> getSourceComponent(LevelDto dto,
            EditableComponentsHolder holder) {
        // Builds the combo box once per holder, so re-rendering a row reuses the same bound field
        // instead of binding a new one each time.
        if (Objects.isNull(holder.source)) {
            holder.source = createEditModeSourceComponent(dto, holder.binder);
        }
        return holder.source;
    }

    private ComboBox<String> createEditModeSourceComponent(LevelDto dto, Binder<InputLevelDto> binder) {
        ComboBox<String> sourceComboBox = createSourceComboBox(dto.getSource());
        // The validator rejects an empty source, so a level can't pass binder validation without
        // one.
        binder.forField(sourceComboBox).withValidator(createSourceValidator(dto)).bind(
                InputLevelDto::getSource,
                InputLevelDto::setSource);
        return sourceComboBox;
    }

    private Validator<String> createSourceValidator(LevelDto dto) {
        return (source, valueContext) -> {
            if (StringUtils.isEmpty(source)) {
                return ValidationResult.error(
                        Messages.message("parametrization.parameters.validation.levels.in.emptyPropertyAndLevelCreator",
                                dto.getLabel()));
            }
            return ValidationResult.ok();
        };
    }

    private ComboBox<String> createSourceComboBox(String dtoSource) {
        // Options are the function-parameter dictionary types plus sandbox paths, gathered into
        // the collection the view returns; the level's current source is added if missing so an
        // existing value still shows as selected.
        Collection<String> values = getView().getFuncParamDictionaryType();
        values.addAll(getView().getSandboxPaths());

        if (dtoSource != null && !values.contains(dtoSource)) {
            values.add(dtoSource);
        }
        ComboBox<String> comboBox = new ComboBox<>();
        comboBox.setEmptySelectionAllowed(true);
        comboBox.setSizeFull();
        // Free text typed by the user becomes a new option and the selected value, so any source
        // string can be entered, not only listed ones.
        comboBox.setNewItemProvider(inputString -> {
            values.add(inputString);
            comboBox.setValue(inputString);
            return Optional.of(inputString);
        });
        ListDataProvider<String> dataProvider = new ListDataProvider<>(values);
        comboBox.setDataProvider(dataProvider);
        comboBox.setCaption(Messages.message(PARAM_SOURCE_MSG));
        return comboBox;
    }

    private CheckBox createEditModeUnionComponent(LevelDto dto) {
        return getComponentsHolder(dto).map(this::getUnionComponent).orElse(null);
    }

    private CheckBox getUnionComponent(
            EditableComponentsHolder holder) {
        if (Objects.isNull(holder.union)) {
            holder.union = createEditModeUnionComponent(holder.binder);
        }
        return holder.union;
    }

    private CheckBox createEditModeUnionComponent(Binder<InputLevelDto> binder) {
        CheckBox cb = new CheckBox();
        // The union flag can only be edited when the parameter is cacheable; otherwise the
        // checkbox shows the bound value but is disabled.
        cb.setEnabled(getParameter().isCacheable());
        binder.forField(cb).bind(
                InputLevelDto::isUnion,
                (bean, value) -> bean.setUnion(value));
        return cb;
    }

    //edit mode
    private ComboBox<String> createEditModeMatcherComponent(LevelDto dto) {
        // Reveals the reverse column as soon as any row is rendered with a reverse-capable
        // matcher; nothing here hides it again.
        if (isReverseMatcher(dto.getMatcher())) {
            getColumn(REVERSE_COLUMN_NAME).setHidden(false);
        }
        return getComponentsHolder(dto).map(this::getMatcherComponent).orElse(null);
    }

    private ComboBox<String> getMatcherComponent(
            EditableComponentsHolder holder) {
        if (Objects.isNull(holder.matcher)) {
            holder.matcher = createEditModeMatcherComponent(holder);
        }
        return holder.matcher;
    }

    private ComboBox<String> createEditModeMatcherComponent(
            EditableComponentsHolder holder) {
        ComboBox<String> matcherComboBox = createMatcherComboBox();
        holder.binder.forField(matcherComboBox).bind(
                InputLevelDto::getMatcher,
                InputLevelDto::setMatcher);

        // Keeps the row's reverse checkbox in step with its matcher; this needs the holder's
        // reverseMatcher to exist already, because it is used without a null check.
        matcherComboBox.addValueChangeListener(event -> {
            String matcherCode = event.getValue();
            if (isReverseMatcher(matcherCode)) {
                getColumn(REVERSE_COLUMN_NAME).setHidden(false);
                holder.reverseMatcher.setEnabled(true);
            } else if (isReverseMatcher(event.getOldValue())) {
                holder.reverseMatcher.setValue(false);
                holder.reverseMatcher.setEnabled(false);
            }
            // The column is hidden only when no row's matcher combo holds a reverse-capable value,
            // so one such row keeps it visible for all rows.
            if (isNoTextLikeMatcherChosen()) {
                getColumn(REVERSE_COLUMN_NAME).setHidden(true);
            }
        });
        return matcherComboBox;
    }

    private CheckBox createEditModeReverseComponent(LevelDto dto) {
        return getComponentsHolder(dto).map(this::getReverseMatcherComponent).orElse(null);
    }

    private CheckBox getReverseMatcherComponent(
            EditableComponentsHolder holder) {
        if (Objects.isNull(holder.reverseMatcher)) {
            // The initial enabled state comes from this holder's matcher combo, so the matcher
            // component must already be created for the row.
            holder.reverseMatcher = createEditModeReverseMatcherComponent(holder.binder, holder.matcher.getValue());
        }
        return holder.reverseMatcher;
    }

    private CheckBox createEditModeReverseMatcherComponent(Binder<InputLevelDto> binder, String currentMatcher) {
        CheckBox cb = new CheckBox();
        cb.setEnabled(isReverseMatcher(currentMatcher));
        binder.forField(cb).bind(
                InputLevelDto::isReverseMatcher,
                (bean, value) -> bean.setReverseMatcher(value));
        return cb;
    }

    /**
     * Checks only holders whose matcher combo has been created; rows never rendered in edit mode
     * don't count.
     */
    private boolean isNoTextLikeMatcherChosen() {
        return getIdentifierToComponentsMapping().values().stream()
                .filter(holder -> Objects.nonNull(holder.matcher))
                .map(holder -> holder.matcher)
                .noneMatch(matcherCombo -> isReverseMatcher(matcherCombo.getValue()));
    }

    private boolean isReverseMatcher(String matcher) {
        return REVERSE_MATCHERS.contains(matcher);
    }

    private ComboBox<String> createMatcherComboBox() {
        ComboBox<String> matcherComboBox = new ComboBox<>(Messages.message(PARAM_MATCHER_MSG));
        matcherComboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        matcherComboBox.setItems(ConstantsUtil.getMatchers());
        // Like union, the matcher can only be changed for cacheable parameters.
        matcherComboBox.setEnabled(getParameter().isCacheable());
        return matcherComboBox;
    }

    //View mode read-only
    @Override
    protected void addReadOnlyColumnsAtTheEnd() {
        addColumn(LevelDto::getSource).setCaption(getCaption(PARAM_SOURCE_MSG)).setWidth(395D);
        addColumn(LevelDto::getMatcher).setCaption(getCaption(PARAM_MATCHER_MSG));
        // The reverse column is added in view mode only if at least one listed level uses a
        // reverse-capable matcher, decided once while the columns are built.
        if (containsReverseMatcher()) {
            addComponentColumn(
                    dto -> createReadOnlyCheckBox(dto.isReverseMatcher()))
                    .setCaption(getCaption(PARAM_REVERSE_MSG))
                    .setStyleGenerator(i -> "v-align-center").setWidth(90);
        }

        addComponentColumn(
                dto -> createReadOnlyCheckBox(dto.isUnion()))
                .setCaption(getCaption(PARAM_UNION_MSG))
                .setStyleGenerator(i -> "v-align-center").setWidth(75);
    }

    private boolean containsReverseMatcher() {
        return getLevelDataProvider().getItems().stream().anyMatch(dto -> isReverseMatcher(dto.getMatcher()));
    }

    /**
     * Disabled so the checkbox only displays the flag and can't be toggled in view mode.
     */
    private Component createReadOnlyCheckBox(boolean value) {
        CheckBox levelCheckBox = new CheckBox();
        levelCheckBox.setValue(value);
        levelCheckBox.setEnabled(false);
        return levelCheckBox;
    }

    @Override
    protected void switchLevel(ParameterLevelDto level) {
        switchToOutputLevel(level);
    }

    private void switchToOutputLevel(ParameterLevelDto currentLevel) {
        // Drops the cached editing widgets of the level being switched, keyed by its id and
        // temporary id, so no stale holder stays behind for that row.
        getIdentifierToComponentsMapping().remove(new LevelIdentifier(currentLevel.getId(), currentLevel.getNewTmpId()));
        // The input level count is passed along with the level; the parameter returns the new
        // output level.
        OutputLevelDto outputLevel = getParameter()
                .switchToOutputLevel((InputLevelDto) currentLevel, getParameter().getInputLevelCount());
        // Any subscriber on the bus that accepts OutputLevelDto receives the converted level.
        getEventBus().post(outputLevel);
    }

    @Subscribe
    public void onEvent(InputLevelDto upcomingParameterLevel) {
        // Guava dispatches by parameter type, so this runs for every InputLevelDto posted on a bus
        // this grid is registered with; a holder is created first so edit-mode cells for the new
        // row find their components.
        getIdentifierToComponentsMapping()
                .put(new LevelIdentifier(upcomingParameterLevel.getId(), upcomingParameterLevel.getNewTmpId()),
                        new EditableComponentsHolder(upcomingParameterLevel));
        LevelDto mapped = map(upcomingParameterLevel);
        getLevelDataProvider().getItems().add(mapped);
        // Grows the grid to the new row count before refreshing, so the added row is visible
        // without scrolling.
        setHeightByRows(getVisibleRowsCount());
        refresh();
    }
}
