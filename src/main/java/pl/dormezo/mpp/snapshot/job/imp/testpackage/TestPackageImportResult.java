/*
 * Holds the outcome of one test-package import. The status goes to the ImportResult constructor
 * and the message goes through the inherited setter.
 */
package pl.dormezo.mpp.snapshot.job.imp.testpackage;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

/**
 * Result of importing one test package from a snapshot.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TestPackageImportResult extends ImportResult {
    /**
     * Records what the import did to the package. It is kept apart from the inherited import
     * status.
     */
    private final Action action;
    private final String name;

    /**
     * Only the generated builder can create instances. Any field it leaves unset is null.
     */
    @Builder
    private TestPackageImportResult(GeneralImportStatus importStatus, Action action, String message, String name) {
        super(importStatus);
        this.action = action;
        this.name = name;
        setMessage(message);
    }

    public enum Action {
        CREATED, UPDATED, SKIPPED, DELETED
    }
}
