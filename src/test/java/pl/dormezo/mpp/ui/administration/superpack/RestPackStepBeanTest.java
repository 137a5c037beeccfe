package pl.dormezo.mpp.ui.administration.superpack;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;

/**
 * A multi-load domain step of an uploaded pack is read whatever its filter holds.
 */
class RestPackStepBeanTest {

    @ParameterizedTest
    @NullSource
    @ValueSource(strings = {"", " ", "multiloadRegion=R1,multiloadVersions=[]"})
    void multiLoadDomainWithoutBracketedFilterLeavesFilterUnset(String filter) {
        MppPack.MultiLoadDomain step = new MppPack.MultiLoadDomain();
        step.setFilter(filter);
        RestPackStepBean bean = new RestPackStepBean(new MppPack.MultiLoadDomain());

        bean.initStep(step, mock(FilterSerializator.class));

        assertThat(bean.getExportFilterComponent()).isNull();
    }
}
