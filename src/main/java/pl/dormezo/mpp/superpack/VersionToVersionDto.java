/*
 * Pairs a fixed source version with an editable target version that starts equal to the source.
 */
package pl.dormezo.mpp.superpack;

import lombok.EqualsAndHashCode;

/**
 * Equality ignores toVersion, so two mappings from the same source version are equal whatever
 * their targets.
 */
@EqualsAndHashCode(of = {"fromVersion"})
public class VersionToVersionDto {

    public static final String FROM_PROP = "fromVersion";
    public static final String TO_PROP = "toVersion";

    private final String fromVersion;
    private String toVersion;

    public VersionToVersionDto(String fromVersion) {
        this.fromVersion = fromVersion;
        this.toVersion = fromVersion;
    }

    @Override
    public String toString() {
        return "[" + "fromVersion=" + fromVersion + ";" + "toVersion=" + toVersion + "]";
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public String getToVersion() {
        return toVersion;
    }

    public void setToVersion(String toVersion) {
        this.toVersion = toVersion;
    }

}
