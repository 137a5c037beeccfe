/*
 * Spring service that maps each SnapshotElement to a new ExportJob subclass wired with its
 * matching export service. The caller runs the returned job and gets the exported Path from
 * call(). Only the domain job receives currentProfileCode. Only the domain, function and parameter
 * jobs receive jobStopper, and the remaining jobs are built without it.
 */
package pl.dormezo.mpp.snapshot.job.exp;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.JobStopper;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.exp.domain.DomainExportJob;
import pl.dormezo.mpp.snapshot.job.exp.domain.SnapshotExportDomainService;
import pl.dormezo.mpp.snapshot.job.exp.function.FunctionExportJob;
import pl.dormezo.mpp.snapshot.job.exp.function.SnapshotExportFunctionService;
import pl.dormezo.mpp.snapshot.job.exp.parameter.ParamExportJob;
import pl.dormezo.mpp.snapshot.job.exp.parameter.SnapshotExportParamService;
import pl.dormezo.mpp.snapshot.job.exp.profile.ProfileExportJob;
import pl.dormezo.mpp.snapshot.job.exp.profile.SnapshotExportProfileService;
import pl.dormezo.mpp.snapshot.job.exp.tag.SnapshotExportTagService;
import pl.dormezo.mpp.snapshot.job.exp.tag.TagExportJob;
import pl.dormezo.mpp.snapshot.job.exp.test.SnapshotExportTestService;
import pl.dormezo.mpp.snapshot.job.exp.test.TestExportJob;
import pl.dormezo.mpp.snapshot.job.exp.testpackage.SnapshotExportTestPackageService;
import pl.dormezo.mpp.snapshot.job.exp.testpackage.TestPackageExportJob;

@Service
public class SnapshotExportJobFactory {
    @Autowired
    private SnapshotExportDomainService domainService;
    @Autowired
    private SnapshotExportFunctionService functionService;
    @Autowired
    private SnapshotExportParamService paramService;
    @Autowired
    private SnapshotExportProfileService profileService;
    @Autowired
    private SnapshotExportTagService tagService;
    @Autowired
    private SnapshotExportTestService testService;
    @Autowired
    private SnapshotExportTestPackageService testPackageService;

    /**
     * Creates a new job on every call, so no job instance is reused between exports. Throws
     * IllegalStateException for CONTEXT and for any element that has no case below.
     */
    public ExportJob getExportJob(SnapshotElement element, ElementConfiguration elementConfiguration, Path tmpPath,
                           SecurityContext securityContext, String currentProfileCode, JobStopper jobStopper) {
        switch (element) {

            // CONTEXT has no job of its own, and the message names PROFILE as its owner. Asking
            // for it here is an error, not an empty export.
            case CONTEXT:
                throw new IllegalStateException(element + " is managed by " + SnapshotElement.PROFILE);
            case DOMAIN:
                // Only the domain job gets the current profile code, which is passed on as is.
                return new DomainExportJob(domainService, elementConfiguration, tmpPath, securityContext, currentProfileCode, jobStopper);
            case FUNCTION:
                return new FunctionExportJob(functionService, elementConfiguration, tmpPath, securityContext, jobStopper);
            case PARAM:
                return new ParamExportJob(paramService, elementConfiguration, tmpPath, securityContext, jobStopper);
            case PROFILE:
                // Profile, tag, test and test-package jobs are built without the jobStopper
                // argument.
                return new ProfileExportJob(profileService, elementConfiguration, tmpPath, securityContext);
            case TAG:
                return new TagExportJob(tagService, elementConfiguration, tmpPath, securityContext);
            case TEST:
                return new TestExportJob(testService, elementConfiguration, tmpPath, securityContext);
            case TEST_PACKAGE:
                return new TestPackageExportJob(testPackageService, elementConfiguration, tmpPath, securityContext);
            // Reached by any SnapshotElement constant that has no case here, so a new element
            // fails when its job is created.
            default:
                throw new IllegalStateException(element + " job not implemented");
        }
    }
}
