package pl.dormezo.mpp.mp.service.job;

import static org.assertj.core.api.Assertions.assertThat;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.closeOpenSessions;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.outputs;
import static pl.dormezo.mpp.mp.service.worksession.WorkSessionLifecycleTest.parameter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.test.context.support.WithUserDetails;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.service.MpCrudService2;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1CheckJob;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * MppJobService reads the published schedule as the system user and starts its jobs; the truncate job
 * archives an old version by the published rules while a pass of the check job holds a scheduling thread.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@WithUserDetails("admin")
class MppJobServiceTest {

    private static final String P = "DEFAULT";

    @Autowired
    private ParameterManager parameters;
    @Autowired
    private MpCrudService2 crud;
    @Autowired
    private MppFacade facade;
    @Autowired
    private WorkSessionService sessions;
    @Autowired
    private MppJobService jobs;
    @Autowired
    private ParamSha1CheckJob checkJob;
    @Autowired
    private TaskScheduler scheduler;
    @Autowired
    private JdbcTemplate jdbc;

    private boolean archived(int pid) {
        return jdbc.queryForObject("select archive from Parameter where id = ?", Integer.class, pid) == 1;
    }

    @Test
    void scheduleStartsJobsAndTruncateArchivesOldVersion() throws InterruptedException {
        closeOpenSessions(sessions);
        // open from a minute ago for two minutes, so the jobs stop again by themselves
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        String window = "* " + LocalTime.now().minusMinutes(1).format(hhmm) + "-" + LocalTime.now().plusMinutes(2).format(hhmm);
        int schedule = parameters.createParameter(outputs("system.job.schedule", "job.name:string", "job.window:string"), P).getId();
        crud.addRows(schedule, List.of(new String[] {"param.sha1.check", window}, new String[] {"param.truncate", window}));
        int rules = parameters.createParameter(outputs("system.job.param.truncate", "priority:integer", "param_code:string",
                "min_tail:integer", "max_tail:integer", "max_interval:string", "archive:boolean"), P).getId();
        crud.addRows(rules, List.<String[]>of(new String[] {"1", "jobt.*", "0", "0", "1d", "true"}));
        int old = parameters.createParameter(parameter("jobt.par"), P).getId();
        facade.publishWorkSession(sessions.getWorkSessionId());
        parameters.beginEdit("jobt.par", false, P);
        facade.publishWorkSession(sessions.getWorkSessionId());

        SecurityContext admin = SecurityContextHolder.getContext();
        jobs.checkSchedule();
        SecurityContextHolder.setContext(admin);
        assertThat(checkJob.isRunning()).isTrue();
        scheduler.schedule(checkJob::run, new Date());
        for (int i = 0; i < 300 && !archived(old); i++) {
            Thread.sleep(100);
        }
        assertThat(archived(old)).isTrue();
        assertThat(parameters.getCurrentParameter("jobt.par", P).getId()).isNotEqualTo(old);
    }
}
