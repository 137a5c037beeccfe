/*
 * Export job for the domain part of a snapshot. It keeps the profile code given at construction
 * and passes the inherited temporary path, element configuration and stopper to the domain export
 * service.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.ExportJob;

public class DomainExportJob extends ExportJob {
    private final SnapshotExportDomainService domainService;
    private final String currentProfileCode;

    public DomainExportJob(SnapshotExportDomainService domainService, ElementConfiguration elementConfiguration,
                           Path tmpPath, SecurityContext securityContext, String currentProfileCode,
                           JobStopper jobStopper) {
        super(elementConfiguration, tmpPath, securityContext, jobStopper);
        this.domainService = domainService;
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    public Path export() {
        // The returned path is the domain root directory produced under tmpPath. The security
        // context reaches only the superclass and is not handed to the service here.
        return domainService.process(tmpPath, elementConfiguration, currentProfileCode, jobStopper);
    }
}
