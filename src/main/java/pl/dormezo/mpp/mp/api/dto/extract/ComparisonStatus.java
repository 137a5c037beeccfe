/*
 * Lists the outcomes of comparing an item with an extract, each with display text.
 */
package pl.dormezo.mpp.mp.api.dto.extract;

import pl.dormezo.mpp.utils.Messages;

public enum ComparisonStatus {
    /**
     * Each text is looked up once, when the enum class is initialized, and kept from then on.
     */
    EQUAL(Messages.message("compare.with.extract.status.equal")),
    EQUAL_DIFF_REGION(Messages.message("compare.with.extract.status.equal.diff.region")),
    DIFF(Messages.message("compare.with.extract.status.diff")),
    NOT_IN_LIST(Messages.message("compare.with.extract.status.not.in.list")),
    ONLY_IN_LIST(Messages.message("compare.with.extract.status.only.in.list"));

    private String representation;

    ComparisonStatus(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }
}
