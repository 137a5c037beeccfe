/*
 * Holds the test section of the export configuration: a remove flag and a set of test name
 * prefixes. The export creator builds it from the TEST configuration, and JSON is read back
 * through the annotated constructor. Equality, hash and text output all cover the same two fields.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Immutable description of the test section of the export configuration.
 */
public final class TestConfigModel {
    private final boolean removeNotInSnapshot;
    private final Set<String> nameStartsWith;

    /**
     * A missing removeNotInSnapshot key maps to false, the primitive default.
     */
    @JsonCreator
    public TestConfigModel(
        @JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
        @JsonProperty("nameStartWith") Set<String> nameStartsWith
    ) {
        this.removeNotInSnapshot = removeNotInSnapshot;
        // The set is stored as given, so later changes to the caller's set show through this
        // object and alter its hash.
        this.nameStartsWith = nameStartsWith;
    }

    public boolean isRemoveNotInSnapshot() {
        return this.removeNotInSnapshot;
    }

    public Set<String> getNameStartsWith() {
        return this.nameStartsWith;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        // The class is final, so the instanceof check admits only other TestConfigModel instances.
        if (!(o instanceof TestConfigModel)) return false;
        final TestConfigModel other = (TestConfigModel)o;
        // The primitive flag is checked first. A null prefix set equals only another null set, not
        // an empty set.
        if (this.isRemoveNotInSnapshot() != other.isRemoveNotInSnapshot()) return false;
        final Object thisNameStartsWith = this.getNameStartsWith();
        final Object otherNameStartsWith = other.getNameStartsWith();
        if (thisNameStartsWith == null ? otherNameStartsWith != null : !thisNameStartsWith.equals(otherNameStartsWith))
            return false;
        return true;
    }

    /**
     * With the flag true and null prefixes: (1*59+79)*59+43 = 8185.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isRemoveNotInSnapshot() ? 79 : 97);
        final Object thisNameStartsWith = this.getNameStartsWith();
        result = result * PRIME + (thisNameStartsWith == null ? 43 : thisNameStartsWith.hashCode());
        return result;
    }

    public String toString() {
        // A null prefix set prints as "null".
        return "TestConfigModel(removeNotInSnapshot=" + this.isRemoveNotInSnapshot() + ", nameStartsWith=" + this.getNameStartsWith() + ")";
    }
}
