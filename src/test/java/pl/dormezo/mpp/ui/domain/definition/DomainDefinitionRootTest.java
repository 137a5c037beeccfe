/*
 * Creates a domain profile, makes it the current one in GuiStorage and stores one type header in
 * it. It then makes that type root and removes the root through DomainDefinitionPresenter, and
 * checks what DomainTypeService holds for the profile afterwards.
 */
package pl.dormezo.mpp.ui.domain.definition;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.ui.GuiStorage;
import pl.dormezo.mpp.ui.UiTestSupport;

/**
 * A root type taken off as root on the domain definition screen is no longer the stored root.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class DomainDefinitionRootTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private DomainTypeService types;

    @AfterEach
    void leaveUi() {
        UiTestSupport.close();
    }

    @Test
    void removedRootIsNotStored(@Autowired DomainProfileService profiles) {
        UiTestSupport.openAndLogIn(ctx);
        profiles.save(DomainProfileDto.builder().code("TROOT").description("root removal").build());
        // The presenter's calls below take no profile code, so the profile is made current before
        // they run.
        ctx.getBean(GuiStorage.class).setCurrentProfileCode("TROOT");
        DomainTypeDto type = types.saveHeader(new DomainTypeDto("T_ROOT"), "TROOT");
        DomainDefinitionPresenter presenter = ctx.getBean(DomainDefinitionPresenter.class);
        presenter.setAsRoot(type);
        presenter.removeRoot(type);

        // singleElement also requires the profile to hold exactly the one type saved above, so any
        // other type stored under TROOT fails the test.
        assertThat(types.getTypes("TROOT")).singleElement().matches(t -> !t.isRootType());
    }
}
