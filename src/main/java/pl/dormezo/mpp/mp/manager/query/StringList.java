/*
 * Holds a query result list as one cache value; size delegates to the wrapped list.
 */
package pl.dormezo.mpp.mp.manager.query;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A cached query result.
 */
@Getter
@RequiredArgsConstructor
public class StringList {

    private final List<String> value;

    public int size() {
        return value.size();
    }
}
