package pl.dormezo.hyperon.ui.event;

import lombok.Getter;

/**
 * An output level's unique code was changed from the old code to the new one.
 */
@Getter
public final class RenameOutLevelEvent {

    private final String newOutLevelUniqueCode;
    private final String oldOutLevelUniqueCode;

    public RenameOutLevelEvent(String newOutLevelUniqueCode, String oldOutLevelUniqueCode) {
        this.newOutLevelUniqueCode = newOutLevelUniqueCode;
        this.oldOutLevelUniqueCode = oldOutLevelUniqueCode;
    }
}
