/*
 * Alias update step that drops from an alias every input and output level whose code the master no
 * longer has. @Order(30) places it after the level-code rewrite at order 10 wherever Spring orders
 * these beans, so renamed levels keep their new codes instead of being removed.
 */
package pl.dormezo.mpp.mp.service.parameter.alias;

import java.util.Set;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

@Order(30)
@Component
class AliasRemoveLevelsVisitor implements AliasUpdateVisitor{

    @Override
    public void visit(ParameterDto aliasDto, AliasUpdateVisitorContext context) {
        removeInputLevels(aliasDto, context.getMasterLevelsCodes());
        removeOutputLevels(aliasDto, context.getMasterLevelsCodes());
    }

   @Override
    public boolean isVisitRequired(ParameterDto aliasDto, AliasUpdateVisitorContext context){
        // True when at least one input or output level code is absent from the master's codes,
        // which is exactly what visit removes.
        return aliasDto.getInputLevels().stream().anyMatch(levelDto ->
                !context.getMasterLevelsCodes().contains(levelDto.getCode())) ||
                aliasDto.getOutputLevels().stream().anyMatch(levelDto ->
                        !context.getMasterLevelsCodes().contains(levelDto.getCode()));
    }

    private void removeInputLevels(ParameterDto aliasDto, Set<String> masterLevelsCodes) {
        aliasDto.getInputLevels().removeIf(levelDto -> !masterLevelsCodes.contains(levelDto.getCode()));
    }

    private void removeOutputLevels(ParameterDto aliasDto, Set<String> masterLevelsCodes) {
        aliasDto.getOutputLevels().removeIf(levelDto -> !masterLevelsCodes.contains(levelDto.getCode()));
    }
}
