/*
 * Immutable. The Lombok constructor takes the fields in declaration order and, unlike
 * TestCasePackageDescriptor, has no test case count.
 */
package pl.dormezo.mpp.mp.api.dto.test;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import pl.dormezo.mpp.mp.api.picker.Pickable;

/**
 * A saved test case, as listed for picking.
 */
@Getter
@AllArgsConstructor
public class TestDescriptor implements Pickable, Serializable {

    private final Integer id;
    private final String name;
    private final String modifiedBy;
    private final Date modifiedDate;
}
