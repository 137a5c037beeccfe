/*
 * Mutable record of a level id, temporary level id and level code, created through two static
 * factories, one of which fixes the temporary id at 0. It is compared with a level DTO by its two
 * ids.
 */
package pl.dormezo.mpp.mp.service.parameter.level;

import lombok.Data;

import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

@Data
public class ParameterLevelHolder {
    private int levelId;
    private int levelTmpId;
    private String levelCode;

    public static ParameterLevelHolder createHolder(int levelId, int levelTmpId, String levelCode) {
        return new ParameterLevelHolder(levelId, levelTmpId, levelCode);
    }

    public static ParameterLevelHolder createHolderWithLevelTmpIdAsZeroValue(int levelId, String levelCode) {
        return new ParameterLevelHolder(levelId, 0, levelCode);
    }

    /**
     * The code is ignored; both the id and the DTO's new temporary id must be equal.
     */
    public boolean isEqualTo(ParameterLevelDto levelDto) {
        return levelDto.getId() == getLevelId() &&
                levelDto.getNewTmpId() == getLevelTmpId();
    }

    private ParameterLevelHolder(int levelId, int levelTmpId, String levelCode) {
        this.levelId = levelId;
        this.levelTmpId = levelTmpId;
        this.levelCode = levelCode;
    }
}
