/*
 * Builds system job settings from parameters held in the param service. getJobsConfiguration reads
 * the system.job.schedule table for one server, but only when parameterManager reports that the
 * parameter exists, and turns each row into job windows keyed by job name.
 * getParamTruncateConfiguration reads the system.job.param.truncate table with an empty context
 * and turns each row into a truncate rule. The two methods share no state beyond the injected
 * services.
 */
package pl.dormezo.mpp.system;

import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.job.JobWindow;
import pl.dormezo.mpp.mp.service.job.config.JobsConfiguration;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRules;
import pl.dormezo.mpp.mp.tordetra.proxy.ParamServiceImpl;
import pl.dormezo.mpp.system.conf.Period;

@Service
public class SystemFacade {

    private static final Logger log = LoggerFactory.getLogger(SystemFacade.class);

    private static final String SYSTEM_JOB_SCHEDULE = "system.job.schedule";
    private static final String SYSTEM_JOB_TRUNCATE = "system.job.param.truncate";

    /**
     * One shared value returned in place of the schedule when evaluating it fails.
     */
    private static final ParamValue EMPTY_SCHEDULE = new EmptyParamValue();

    private ParamServiceImpl paramService;
    private ParameterManager parameterManager;

    @Autowired
    public SystemFacade(ParamServiceImpl paramService, ParameterManager parameterManager) {
        this.paramService = paramService;
        this.parameterManager = parameterManager;
    }

    /**
     * Read a configuration of the system jobs from the param service.
     * @param serverId a server identifier.
     * @return a job configuration.
     */
    public JobsConfiguration getJobsConfiguration(String serverId) {
        JobsConfiguration conf = new JobsConfiguration();

        // When the parameter is not defined, the method returns an empty configuration without
        // calling the param service.
        if (paramExists(SYSTEM_JOB_SCHEDULE)) {
            ParamValue matrix = getParamSystemJobSchedule(serverId);
            for (MultiValue row : matrix) {
                String jobName = row.getString("job.name");
                String window  = row.getString("job.window");

                // Rows are not merged or deduplicated here; two rows with the same job name both
                // add their parsed windows to conf.get(jobName).
                conf.get(jobName).addAll(JobWindow.parse(window));
            }
        }

        return conf;
    }

    private ParamValue getParamSystemJobSchedule(String serverId) {

        try {
            // The server id is put into the evaluation context under system.server.id, so the
            // schedule table can give different rows for each server.
            OblevikContext ctx = new OblevikContext().set("system.server.id", serverId);
            return paramService.get(SYSTEM_JOB_SCHEDULE, ctx);
        } catch (OblevikRuntimeException | UnknownParameterException e) {
            log.error("", e);
            return EMPTY_SCHEDULE;
        }
    }

    private boolean paramExists(String code) {
        return parameterManager.getCurrentParameter(code) != null;
    }

    /**
     * Read and build a configuration of the param table truncate.
     * @return an object describing a configuration.
     */
    public ParamTruncateRules getParamTruncateConfiguration() {
        ParamTruncateRules rules = new ParamTruncateRules();

        // Unlike the schedule, this lookup has no existence check or catch, so any failure from
        // the param service reaches the caller.
        ParamValue pv  = paramService.get(SYSTEM_JOB_TRUNCATE, new OblevikContext());
        for (MultiValue row : pv) {
            int priority     = row.getInteger("priority");
            String pattern   = row.getString("param_code");
            int minTail      = row.getInteger("min_tail");
            int maxTail      = row.getInteger("max_tail");
            String interval  = row.getString("max_interval");
            boolean archive  = row.getHolder("archive").booleanValue();

            ParamTruncateRule rule = new ParamTruncateRule.Builder(priority, pattern)
                .withMinTail(minTail)
                .withMaxTail(maxTail)
                .withMaxInterval(new Period(interval))
                .withArchive(archive)
            .build();

            rules.addRule(rule);
        }

        return rules;
    }
}
