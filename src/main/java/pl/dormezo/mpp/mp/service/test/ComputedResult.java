package pl.dormezo.mpp.mp.service.test;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/** A test result value as a string, with its column headers (none for a single value). */
@Getter
public class ComputedResult {

    private final List<String> headers;
    private final String value;

    public ComputedResult() {
        this(Collections.emptyList(), null);
    }

    public ComputedResult(String value) {
        this(Collections.emptyList(), value);
    }

    public ComputedResult(List<String> headers, String value) {
        this.headers = headers;
        this.value = value;
    }
}
