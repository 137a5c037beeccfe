/*
 * One result row of an execution, as an ordered list of fields.
 */
package pl.dormezo.mpp.integration.model.execution;

import java.util.List;

import lombok.Data;

@Data
public class MppResultRow {
    /**
     * Null until set.
     */
    private List<MppResultField> fields;
}
