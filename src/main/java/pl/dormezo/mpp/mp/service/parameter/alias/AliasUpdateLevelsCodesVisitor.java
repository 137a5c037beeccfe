/*
 * Carries level code renames from an edited master parameter onto an alias. The codes from before
 * the edit and the master's codes after it are paired by position. Each pair that differs becomes
 * an old-to-new entry, and alias levels whose code is a key get the new code. isVisitRequired and
 * visit share this pairing, but visit also requires equal list lengths.
 */
package pl.dormezo.mpp.mp.service.parameter.alias;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelHolder;

@Order(10)
@Component
class AliasUpdateLevelsCodesVisitor implements AliasUpdateVisitor {

    @Override
    public void visit(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        rewriteLevelsCode(aliasDto, context.getMasterDto(), context.getLevelCodesBeforeEdit());
    }

    @Override
    public boolean isVisitRequired(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        return wasAnyLevelCodeChanged(aliasDto, context.getMasterDto(), context.getLevelCodesBeforeEdit());
    }

    private void rewriteLevelsCode(ParameterDto currentAliasParameter, ParameterDto editedMasterParameter, List<ParameterLevelHolder> levelsBeforeParameterEdit) {
        List<String> nextParameterLevels = getCodesFromNextParameter(editedMasterParameter);
        List<String> oldLevelsCodes = getCodesFromLevelCodesBeforeEdit(levelsBeforeParameterEdit);

        // Positions only line up when the master kept its level count. If levels were added or
        // removed, the alias is left untouched, even though isVisitRequired may have returned
        // true.
        if (nextParameterLevels.size() == oldLevelsCodes.size()) {
            Map<String, String> oldNewCodeKeyMap = createOldNewCodeKeyMap(nextParameterLevels, oldLevelsCodes);
            updateCurrentParameterLevelsCodeBasedOnKeyMap(currentAliasParameter, oldNewCodeKeyMap);
        }
    }

    private boolean wasAnyLevelCodeChanged(ParameterDto currentAliasParameter, ParameterDto editedMasterParameter, List<ParameterLevelHolder> levelsBeforeParameterEdit) {
        List<String> oldLevelsCodes = getCodesFromLevelCodesBeforeEdit(levelsBeforeParameterEdit);
        List<String> nextParameterLevels = getCodesFromNextParameter(editedMasterParameter);
        return !createOldNewCodeKeyMap(nextParameterLevels, oldLevelsCodes).isEmpty();
    }

    private List<String> getCodesFromNextParameter(ParameterDto nextParameter) {
        return nextParameter.getAllLevels().stream().map(ParameterLevelDto::getCode).collect(Collectors.toList());
    }

    private List<String> getCodesFromLevelCodesBeforeEdit(List<ParameterLevelHolder> levelCodesBeforeEdit) {
        return levelCodesBeforeEdit.stream().map(ParameterLevelHolder::getLevelCode).collect(Collectors.toList());
    }

    private Map<String, String> createOldNewCodeKeyMap(List<String> nextParameterLevels, List<String> oldLevelsCodes) {
        Map<String, String> oldNewCodeKeyMap = new LinkedHashMap<>();
        // Example: old [A, B, C] and new [A, X, C] give {B=X}. The loop stops at the shorter list,
        // and a repeated old code keeps the last new code.
        for (int i = 0; i < oldLevelsCodes.size() && i < nextParameterLevels.size(); i++) {
            if (checkThatCodeIsNotDuplicated(nextParameterLevels.get(i), oldLevelsCodes.get(i))) {
                oldNewCodeKeyMap.put(oldLevelsCodes.get(i), nextParameterLevels.get(i));
            }
        }
        return oldNewCodeKeyMap;
    }

    private boolean checkThatCodeIsNotDuplicated(String nextParameterLevel, String oldLevelsCode) {
        // True when the code at this position changed, so unchanged levels never enter the map.
        return !oldLevelsCode.equals(nextParameterLevel);
    }

    private void updateCurrentParameterLevelsCodeBasedOnKeyMap(ParameterDto currentParameter, Map<String, String> oldNewCodeMap) {
        // Each matching level is rewritten once using its own original code, so a chain such as
        // {A=B, B=C} turns A into B and B into C without turning A into C.
        List<ParameterLevelDto> parameterLevelDtoList = currentParameter.getAllLevels().stream()
                .filter(levelDto -> oldNewCodeMap.containsKey(levelDto.getCode())).collect(Collectors.toList());
        parameterLevelDtoList.forEach(levelDto -> setNewCode(oldNewCodeMap, levelDto));
    }

    private void setNewCode(Map<String, String> oldNewCodeMap, ParameterLevelDto levelDto) {
        levelDto.setCode(oldNewCodeMap.get(levelDto.getCode()));
    }
}
