package pl.dormezo.mpp.mp.service.region;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.dao.region.UserRegionVersionDAO;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionScheduleDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * A region is added, a parameter attached to its version, the version cloned,
 * scheduled and picked in the user's own view, as the region screens call the services.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class RegionLifecycleTest {

    private static final String P = "DEFAULT";
    @Autowired
    private RegionService regions;
    @Autowired
    private RegionVersionService versions;
    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MppFacade facade;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private UserRegionVersionDAO picks;

    @Test
    void regionVersionIsAttachedClonedScheduledAndSelected() {
        closeOpenSessions(sessions);
        regions.save(new RegionDto("reg.t"), P);
        versions.reloadVersionCache();
        RegionDto region = regions.getByCode("reg.t", P);
        assertThat(region.getCreatedDate()).isNotNull();
        assertThat(region.getCreatedBy()).isEqualTo("admin");
        RegionVersionDto first = regions.getRegionVersion(region.getId()).get(0);
        assertThat(first.getNumber()).isEqualTo("1");
        assertThat(first.isActive()).isTrue();

        ParameterDto p = parameters.createParameter(parameter("reg.par"), P);
        versions.attachElementsToVersions(MpElementType.PARAMETER, List.of(p.getId()), List.of(first.getId()), mock(ProcessProgressListener.class), P);
        assertThat(parameters.getCurrentParameter("reg.par", P).getRegionVersionNumber()).isEqualTo("1");
        assertThat(parameters.countInVersion(P, "reg.t", "1")).isEqualTo(1);
        // a clone copies the published parameters of the version
        facade.publishWorkSession(sessions.getWorkSessionId());

        RegionVersionDto template = new RegionVersionDto();
        template.setId(first.getId());
        template.setRegionId(region.getId());
        template.setNumber(regions.getNumberOfNewVersion(region.getId()));
        facade.cloneRegionVersion(template, mock(ProcessProgressListener.class), P);
        RegionVersionDto second = regions.findVersionBy(region.getId(), template.getNumber());
        assertThat(second.isActive()).isFalse();
        assertThat(parameters.countInVersion(P, "reg.t", second.getNumber())).isEqualTo(1);

        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        schedule.setRegionVersionId(second.getId());
        schedule.setValidFrom(new Date(System.currentTimeMillis() - 1000));
        regions.saveSchedule(schedule);
        assertThat(regions.findVersionById(second.getId()).isActive()).isTrue();
        assertThat(regions.findVersionById(first.getId()).isActive()).isFalse();
        assertThat(regions.getRegionSchedule(region.getId())).hasSize(1);

        regions.selectVersion(regions.getRegionVersion(region.getId()).stream().filter(v -> !v.isActive()).findFirst().orElseThrow());
        assertThat(regions.isNotSystemVersionForCurrentUser(P)).isTrue();
        regions.resetToSystemVersionForCurrentUser();
        assertThat(regions.isNotSystemVersionForCurrentUser(P)).isFalse();
    }

    @Test
    void versionIsPickedOverSeveralStoredPicks() {
        regions.save(new RegionDto("reg.pick"), P);
        RegionDto region = regions.getByCode("reg.pick", P);
        RegionVersionDto template = new RegionVersionDto();
        template.setRegionId(region.getId());
        versions.createRegionVersion(template, "2", false);
        // two stored picks of the user for one region
        for (RegionVersionDto v : regions.getRegionVersion(region.getId())) {
            UserRegionVersion pick = new UserRegionVersion();
            pick.setUserName("admin");
            pick.setRegionVersion(regions.findVersionById(v.getId()));
            picks.save(pick);
        }
        regions.selectVersion(regions.findVersionBy(region.getId(), "2"));
        assertThat(picks.findByUser("admin", region.getId())).hasSize(1);
        assertThat(regions.getUserRegionVersionsIdForCurrentUser(P)).contains(regions.findVersionBy(region.getId(), "2").getId());
        regions.resetToSystemVersionForCurrentUser();
    }
}
