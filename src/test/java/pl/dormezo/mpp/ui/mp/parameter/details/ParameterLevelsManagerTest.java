/*
 * A plain unit test without Spring, built on a parameter with three input levels a, b and c. The
 * levels are snapshotted in ParameterLevelsManager, then the last level is moved to the front. The
 * test checks that updateOldLevelsBasedOnParameter reorders the snapshot the same way.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelHolder;

/** The levels before an edit line up with the edited levels, which the alias update pairs by position. */
class ParameterLevelsManagerTest {

    private static InputLevelDto level(int id, String code) {
        InputLevelDto level = new InputLevelDto();
        level.setId(id);
        level.setCode(code);
        return level;
    }

    @Test
    void levelMovedToTheFrontKeepsTheOthersInOrder() {
        ParameterDto parameter = new ParameterDto();
        List.of(level(1, "a"), level(2, "b"), level(3, "c")).forEach(parameter::addInputLevel);
        ParameterLevelsManager manager = new ParameterLevelsManager();
        // The snapshot must be taken before the move; taken after, it would already hold the new
        // order and prove nothing.
        manager.createListWithParameterLevels(parameter.getInputLevels(), parameter.getOutputLevels());

        ParameterLevelDto last = parameter.getAllLevels().get(2);
        // Moving c from index 2 to index 0 shifts a and b one place right, giving c, a, b, not the
        // c, b, a that a swap would give.
        parameter.switchLevelPosition(last, 0);
        manager.updateOldLevelsBasedOnParameter(parameter);

        assertThat(manager.getLevelsBeforeParameterEdit()).extracting(ParameterLevelHolder::getLevelCode)
                .containsExactly("c", "a", "b");
    }
}
