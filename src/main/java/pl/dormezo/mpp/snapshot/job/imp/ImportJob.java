/*
 * Base for snapshot import jobs run as Callables. call installs the captured SecurityContext on
 * the executing thread, runs the subclass's importElements, times it, lets the result compute its
 * overall status and records the duration. The context is reset in finally, so a pooled thread
 * never keeps another job's credentials.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

public abstract class ImportJob implements Callable<ImportJobResult<? extends ImportResult>> {
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Protected so subclasses such as DomainImportJob can read the snapshot directory they import
     * from.
     */
    protected Path rootJobDirectoryPath;
    private final SecurityContext securityContext;

    public ImportJob(Path rootJobDirectoryPath, SecurityContext securityContext) {
        this.rootJobDirectoryPath = rootJobDirectoryPath;
        this.securityContext = securityContext;
    }

    @Override
    @LogExecutionTime
    public ImportJobResult<? extends ImportResult> call() {
        try {
            // Needed because the job usually runs on a different thread from the one that created
            // it, and that thread would otherwise lack the caller's security context.
            SecurityHelper.setSecurityContext(securityContext);

            log.info("snapshot job started: {}", getJobName());
            long t = System.currentTimeMillis();
            ImportJobResult<? extends ImportResult> jobResult = importElements();
            long time = System.currentTimeMillis() - t;
            log.debug("snapshot job finished: {}, time: {} ms", getJobName(), time);
            // The status is calculated only after importElements returns, so it reflects whatever
            // results the subclass put into the job result.
            jobResult.calculateOverallJobStatus();
            jobResult.setDurationMillis(time);
            return jobResult;
        } finally {
            // Runs whether importElements returns or throws, clearing the thread's context before
            // it is reused.
            SecurityHelper.resetSecurityContext();
        }
    }

    public abstract SnapshotElement getJobName();

    public abstract ImportJobResult<? extends ImportResult> importElements();
}
