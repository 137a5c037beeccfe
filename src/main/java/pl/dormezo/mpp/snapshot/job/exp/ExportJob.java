/*
 * Base for export tasks run as Callable<Path>: each subclass implements export(), and call() runs
 * it under the security context captured at construction. The JobStopper is kept for subclasses,
 * and the three-argument constructor passes JobStopper.working() in its place.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;

@SuppressWarnings("squid:S1610")
public abstract class ExportJob implements Callable<Path> {

    protected final ElementConfiguration elementConfiguration;
    protected final Path tmpPath;
    protected final SecurityContext securityContext;
    protected final JobStopper jobStopper;

    public ExportJob(ElementConfiguration elementConfiguration, Path tmpPath, SecurityContext securityContext, JobStopper jobStopper) {
        this.elementConfiguration = elementConfiguration;
        this.tmpPath = tmpPath;
        this.securityContext = securityContext;
        this.jobStopper = jobStopper;
    }

//@formatter:off
    public ExportJob(ElementConfiguration elementConfiguration,
                     Path tmpPath,
                     SecurityContext securityContext) {
        this(elementConfiguration, tmpPath, securityContext, JobStopper.working());
    }
//@formatter:on

    public abstract Path export();

    @Override
    public Path call() {
        try {
            // Set on the executing thread before export(), so the subclass runs with the context
            // handed to the constructor.
            SecurityHelper.setSecurityContext(securityContext);
            return export();
        } finally {
            // Runs even when export() throws, so the thread is not left holding this job's context
            // for later work.
            SecurityHelper.resetSecurityContext();
        }
    }

}
