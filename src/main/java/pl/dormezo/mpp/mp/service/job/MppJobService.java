/*
 * Polls every ten seconds and starts or stops background jobs so that each runs only inside its
 * configured time window. Each poll first installs a scheduler security context, then loads this
 * server's job configuration and checks the four known job keys against the current time. The
 * configuration is logged only when its hash changes. A runtime error is logged and the polling
 * thread then sleeps for thirty seconds before the next fixed-delay cycle.
 */
package pl.dormezo.mpp.mp.service.job;

import java.util.Date;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.service.job.config.JobSchedule;
import pl.dormezo.mpp.mp.service.job.config.JobsConfiguration;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1CheckJob;
import pl.dormezo.mpp.mp.service.job.digest.ParamSha1RepairJob;
import pl.dormezo.mpp.mp.service.job.reject.ExpiredRemoteSessionRejectJob;
import pl.dormezo.mpp.mp.service.job.security.ScheduleJobAuthentication;
import pl.dormezo.mpp.mp.service.job.truncate.ParamTruncateJob;
import pl.dormezo.mpp.system.SystemFacade;

@Service
public class MppJobService {

    private static final Logger log = LoggerFactory.getLogger(MppJobService.class);

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 10;

    private static final int ERROR_DELAY_SEC = 30;

    /**
     * If the property is missing, the default is the literal string "null", not a null reference,
     * and that string is what gets passed to the facade.
     */
    @Value("${mpp.server.id:null}")
    private String serverId;

    @Autowired
    private SystemFacade facade;

    @Autowired
    private ParamTruncateJob paramTruncateJob;

    @Autowired
    private ParamSha1RepairJob paramSha1RepairJob;

    @Autowired
    ExpiredRemoteSessionRejectJob expiredRemoteSessionRejectJob;

    @Autowired
    private ParamSha1CheckJob paramSha1CheckJob;

    /**
     * Holds the hash of the last logged configuration; it stays null until the first poll.
     */
    private Integer configHash;

    @PostConstruct
    public void init() {
        log.info("job service started for server: {}", serverId);
    }

    /**
     * The fixed delay counts from the end of the previous run, so a slow or sleeping run pushes
     * back the next one.
     */
    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void checkSchedule() {
        // This is done before any facade or job call so that those calls run under the scheduler's
        // authentication.
        setJobScheduleUserSecurityContext();

        try {
            JobsConfiguration config = getConfiguration();

            // A job key that is missing from the configuration is neither started nor stopped, so
            // such a job stays in its current state.
            if (config.hasJob("param.truncate")) {
                checkJobSchedule(paramTruncateJob, config.get("param.truncate"));
            }

            if (config.hasJob("param.sha1.repair")) {
                checkJobSchedule(paramSha1RepairJob, config.get("param.sha1.repair"));
            }

            if (config.hasJob("param.sha1.check")) {
                checkJobSchedule(paramSha1CheckJob, config.get("param.sha1.check"));
            }

            if (config.hasJob("expired.remote.session.reject")) {
                checkJobSchedule(expiredRemoteSessionRejectJob, config.get("expired.remote.session.reject"));
            }

        } catch (RuntimeException e) {
            log.error("", e);
            // Sleeping here blocks the scheduled call, so after an error the next poll starts
            // about forty seconds later (thirty seconds of sleep plus the ten-second fixed delay).
            sleepSeconds(ERROR_DELAY_SEC);
        }
    }

    private void setJobScheduleUserSecurityContext() {
        SecurityHelper.setSecurityContext(prepareSecurityContext());
    }

    private SecurityContext prepareSecurityContext() {
        // getAuthentication returns a fresh ScheduleJobAuthentication on every call, and
        // setAuthentication ignores its argument, so the context cannot be replaced through this
        // object.
        return new SecurityContext() {
            @Override
            public Authentication getAuthentication() {
                return new ScheduleJobAuthentication();
            }

            @Override
            public void setAuthentication(Authentication authentication) {
            }
        };
    }

    /**
     * A job is started only when its window is open and it is idle, and stopped only when the
     * window is closed and it is running. Repeated polls therefore leave an already correct job
     * untouched.
     */
    private void checkJobSchedule(Job job, JobSchedule schedule) {
        Date sysdate = new Date();
        boolean open = schedule.contains(sysdate);
        if (open && !job.isRunning()) {
            job.start();
        }
        if (!open && job.isRunning()) {
            job.stop();
        }
    }

    private JobsConfiguration getConfiguration() {
        JobsConfiguration config = facade.getJobsConfiguration(serverId);

        // Change detection relies on JobsConfiguration.hashCode, so two different configurations
        // with equal hashes would not be logged again.
        int hash = config.hashCode();
        if (configHash == null || configHash != hash) {
            log.info("current job configuration for this server: \n{}", config);
            configHash = hash;
        }

        return config;
    }

    private void sleepSeconds(int seconds) {
        try {
            // The long literal makes the multiplication run in long arithmetic, so a large seconds
            // value cannot overflow int.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            log.warn("thread sleep was interrupted", e);
            // The interrupt flag is restored so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}
