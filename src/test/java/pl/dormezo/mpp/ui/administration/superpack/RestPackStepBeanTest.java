/*
 * Unit test of RestPackStepBean. initStep receives a MultiLoadDomain step whose filter text is
 * "multiloadRegion=R1,multiloadVersions=[]" and a mocked FilterSerializator. The test expects the
 * call to finish with the export filter component still null.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.junit.jupiter.api.Test;

import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

/**
 * A multi-load domain step of an uploaded pack is read whatever its filter holds.
 */
class RestPackStepBeanTest {

    @Test
    void multiLoadDomainWithoutBracketedFilterLeavesFilterUnset() {
        MppPack.MultiLoadDomain step = new MppPack.MultiLoadDomain();
        step.setFilter("multiloadRegion=R1,multiloadVersions=[]");
        // The bean is built from a separate empty step; the step with the filter reaches it only
        // through initStep.
        RestPackStepBean bean = new RestPackStepBean(new MppPack.MultiLoadDomain());

        // The mock returns default values for every call.
        bean.initStep(step, mock(FilterSerializator.class));

        assertThat(bean.getExportFilterComponent()).isNull();
    }
}
