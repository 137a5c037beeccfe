package pl.dormezo.mpp.mp.api.dto.test;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import pl.dormezo.mpp.mp.api.picker.Pickable;

/**
 * A saved test package with the number of its test cases, as listed for picking.
 */
@Getter
@AllArgsConstructor
public class TestCasePackageDescriptor implements Pickable, Serializable {

    private final Integer id;
    private final String name;
    private final String modifiedBy;
    private final Date modifiedDate;
    private final long testCasesCount;
}
