/*
 * Keeps a working list of level holders that records a parameter's input and output levels as they
 * stood before editing, then reconciles that list with the edited parameter.
 * createListWithParameterLevels seeds the list with inputs first, then outputs, each with a zero
 * temporary id. removeLevelFromLevelsBeforeParameterEdit drops entries as levels are deleted.
 * updateOldLevelsBasedOnParameter then inserts holders for newly added levels and removes or moves
 * existing holders, so the list follows the order of the edited parameter's levels. As a prototype
 * bean, each injection point gets its own list.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelHolder;

/**
 * Manager. Parameter Levels before update (during params edition).
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ParameterLevelsManager {

    /**
     * Live list shared by every method and returned as-is by the getter, so callers see each later
     * change.
     */
    private List<ParameterLevelHolder> levelsBeforeParameterEdit = new ArrayList<>();

    /**
     * The list is cleared first, so calling this again replaces the contents rather than appending
     * to them.
     */
    void createListWithParameterLevels(final List<InputLevelDto> inputLevelDtoList, final List<OutputLevelDto> outputLevelDtoList) {
        clearLevelsBeforeParameterEditList();
        inputLevelDtoList.forEach(inputLevelDto -> addNewParameterLevelHolder(inputLevelDto.getId(), inputLevelDto.getCode()));
        outputLevelDtoList.forEach(outputLevelDto -> addNewParameterLevelHolder(outputLevelDto.getId(), outputLevelDto.getCode()));
    }

    void clearLevelsBeforeParameterEditList() {
        levelsBeforeParameterEdit.clear();
    }

    private void addNewParameterLevelHolder(int id, String code) {
        levelsBeforeParameterEdit.add(ParameterLevelHolder.createHolderWithLevelTmpIdAsZeroValue(id, code));
    }

    void removeLevelFromLevelsBeforeParameterEdit(ParameterLevelDto parameterLevelDto) {
        // Matching is by level id only, so every holder with that id is removed.
        levelsBeforeParameterEdit.removeIf(level -> level.getLevelId() == parameterLevelDto.getId());
    }

    void updateOldLevelsBasedOnParameter(final ParameterDto editedParameterDto) {
        // An empty list, never seeded or cleared, leaves the edited parameter unreconciled.
        if (CollectionUtils.isNotEmpty(levelsBeforeParameterEdit)) {
            updateOldLevels(editedParameterDto);
        }
    }

    private void updateOldLevels(final ParameterDto editedParameterDto) {
        final List<ParameterLevelDto> parameterDtoAllLevels = editedParameterDto.getAllLevels();
        // New levels are inserted before the loop, so each later position check compares against a
        // list that already holds them.
        checkAreNewLevelsAndUpdateOldLevelsList(parameterDtoAllLevels);
        for (int i = 0; i < levelsBeforeParameterEdit.size(); i++) {
            final ParameterLevelHolder levelHolder = levelsBeforeParameterEdit.get(i);
            findLevelHolderInsideAllLevelsListAndProcess(parameterDtoAllLevels, i, levelHolder);
            final int holderPosition = levelsBeforeParameterEdit.indexOf(levelHolder);
            // When the holder at i was removed (position -1) or moved further down, a different
            // holder now sits at i, so i steps back to visit it. Example: holders [A, B] and
            // edited levels [B, A]. At i=0, A moves to 1, giving [B, A]. i drops back to 0, and B
            // and then A are found in place.
            if (holderPosition < 0 || holderPosition > i) {
                i--;
            }
        }
    }

    private void checkAreNewLevelsAndUpdateOldLevelsList(List<ParameterLevelDto> parameterDtoAllLevels) {
        // A non-zero new temporary id marks a level added during this edit.
        List<ParameterLevelDto> parameterLevelDtoList = parameterDtoAllLevels.stream()
                .filter(ParameterLevelDto::checkNewTmpIdIsNotZero).collect(Collectors.toList());
        parameterLevelDtoList.forEach(levelDto -> addNewLevelToOldLevelsList(parameterDtoAllLevels, levelDto));
    }

    private void addNewLevelToOldLevelsList(List<ParameterLevelDto> parameterDtoAllLevels, ParameterLevelDto levelDto) {
        // The holder goes to the same position the level has in the edited list, so that index
        // must not exceed the current holder count.
        int index = parameterDtoAllLevels.indexOf(levelDto);
        // A blank code is stored as an empty string.
        String levelCode = StringUtils.isNotBlank(levelDto.getCode()) ? levelDto.getCode() : StringUtils.EMPTY;
        levelsBeforeParameterEdit.add(index,
                ParameterLevelHolder.createHolder(levelDto.getId(), levelDto.getNewTmpId(), levelCode)
        );
    }

    private void findLevelHolderInsideAllLevelsListAndProcess(List<ParameterLevelDto> parameterDtoAllLevels, int levelHolderIndex, ParameterLevelHolder levelHolder) {
        Optional<ParameterLevelDto> parameterLevelDto = parameterDtoAllLevels.stream().filter(levelHolder::isEqualTo).findAny();
        if (parameterLevelDto.isPresent()) {
            processFoundLevelHolder(parameterDtoAllLevels, levelHolderIndex, levelHolder, parameterLevelDto.get());
        } else {
            // No matching level means the level is gone from the edited parameter, so its holder
            // is dropped; later holders shift up by one.
            levelsBeforeParameterEdit.remove(levelHolder);
        }
    }

    private void processFoundLevelHolder(List<ParameterLevelDto> parameterDtoAllLevels, int levelHolderIndex, ParameterLevelHolder levelHolder, ParameterLevelDto parameterLevelDto) {
        int index = parameterDtoAllLevels.indexOf(parameterLevelDto);
        // A holder found at another position is moved there, and the holders between the two
        // positions shift by one.
        if (index != levelHolderIndex) {
            levelsBeforeParameterEdit.remove(levelHolder);
            levelsBeforeParameterEdit.add(index, levelHolder);
        }
    }

    public List<ParameterLevelHolder> getLevelsBeforeParameterEdit() {
        return levelsBeforeParameterEdit;
    }
}
