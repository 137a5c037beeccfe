/*
 * Holds the outcome of importing one tag: the status and message kept by the parent result, plus
 * an action telling whether the tag was created, updated or skipped, and a category code.
 */
package pl.dormezo.mpp.imports.tag;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TagImportResult extends ImportResult {

    private final Action action;
    private final String categoryCode;

    /**
     * The message goes through the inherited setter because the parent constructor used here
     * receives only the status.
     */
    @Builder
    TagImportResult(GeneralImportStatus importStatus, String message, Action action, String categoryCode) {
        super(importStatus);
        this.action = action;
        this.categoryCode = categoryCode;
        setMessage(message);
    }

    public enum Action {
        CREATED,
        UPDATED,
        SKIPPED
    }
}
