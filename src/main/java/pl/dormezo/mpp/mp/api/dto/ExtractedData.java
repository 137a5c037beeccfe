package pl.dormezo.mpp.mp.api.dto;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One row of an extract: element code, digest (SHA-1) and region code. */
@Getter
@AllArgsConstructor
public class ExtractedData {

    private final String code;
    private final String sha;
    private final String regionCode;

    /** Same digest and region; a missing region equals an empty one. */
    public boolean equalsSha1AndRegion(ExtractedData other) {
        return Objects.equals(sha, other.sha)
                && StringUtils.defaultString(regionCode).equals(StringUtils.defaultString(other.regionCode));
    }
}
