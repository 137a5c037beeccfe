package pl.dormezo.mpp.mp.manager.query;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Key of a cached distinct-values query: parameter id and level number.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class QueryKey {

    private final int parameterId;
    private final int levelNo;
}
