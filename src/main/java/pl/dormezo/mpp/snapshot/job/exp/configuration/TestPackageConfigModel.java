/*
 * Holds the export settings for test packages: whether items missing from the snapshot are
 * removed, and a set of name prefixes. SnapshotExportConfigurationCreatorImpl fills it from the
 * TEST_PACKAGE configuration, and Jackson builds it through the annotated constructor when
 * reading. Equality and hashing both use the two values.
 */
package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public final class TestPackageConfigModel {
    private final boolean removeNotInSnapshot;
    private final Set<String> nameStartsWith;

    /**
     * The prefix set is read from the key nameStartWith, spelled without the s of the field name,
     * and is stored as given, null included.
     */
    @JsonCreator
    public TestPackageConfigModel(
        @JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
        @JsonProperty("nameStartWith") Set<String> nameStartsWith
    ) {
        this.removeNotInSnapshot = removeNotInSnapshot;
        this.nameStartsWith = nameStartsWith;
    }

    public boolean isRemoveNotInSnapshot() {
        return this.removeNotInSnapshot;
    }

    public Set<String> getNameStartsWith() {
        return this.nameStartsWith;
    }

    /**
     * Two models are equal only when both the flag and the prefix sets match; two null sets count
     * as equal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TestPackageConfigModel)) return false;
        final TestPackageConfigModel other = (TestPackageConfigModel)o;
        if (this.isRemoveNotInSnapshot() != other.isRemoveNotInSnapshot()) return false;
        final Object thisNameStartsWith = this.getNameStartsWith();
        final Object otherNameStartsWith = other.getNameStartsWith();
        if (thisNameStartsWith == null ? otherNameStartsWith != null : !thisNameStartsWith.equals(otherNameStartsWith))
            return false;
        return true;
    }

    /**
     * For a true flag and a null set the result is (1*59+79)*59+43 = 138*59+43 = 8185.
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
        return "TestPackageConfigModel(removeNotInSnapshot=" + this.isRemoveNotInSnapshot() + ", nameStartsWith=" + this.getNameStartsWith() + ")";
    }
}
