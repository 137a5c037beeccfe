package pl.dormezo.mpp.mp.manager.group;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;

/**
 * An element put again under another region version is kept under both version keys; removing it
 * by id clears the group.
 */
class CodeGroupTest {

    @Test
    void removeByIdDropsTheElementUnderEveryVersionKey() {
        CodeGroup<ParameterDto> group = new CodeGroup<>("par");
        ParameterDto p = new ParameterDto(1, "par", 0);
        group.put(p);
        RegionVersionDto rv = new RegionVersionDto();
        rv.setNumber("1");
        p.setRegion(new RegionDto("R"));
        p.setRegionVersion(rv);
        group.put(p);

        group.remove(1);

        assertThat(group.isEmpty()).isTrue();
    }
}
