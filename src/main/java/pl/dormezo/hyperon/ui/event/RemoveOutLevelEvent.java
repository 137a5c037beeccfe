package pl.dormezo.hyperon.ui.event;

import lombok.Getter;

/**
 * An output level was removed or stopped being an output level.
 */
@Getter
public final class RemoveOutLevelEvent {

    private final String outLevelUniqueCode;

    public RemoveOutLevelEvent(String outLevelUniqueCode) {
        this.outLevelUniqueCode = outLevelUniqueCode;
    }
}
