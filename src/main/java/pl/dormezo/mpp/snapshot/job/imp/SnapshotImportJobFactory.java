/*
 * Builds the import job for one snapshot element, choosing the job class by element and giving it
 * the matching import service held by this bean. Every job gets the job directory and the caller's
 * security context. The element configuration, the current profile code, the dictionary service
 * and the thread pool go only to the job kinds whose constructors take them.
 */
package pl.dormezo.mpp.snapshot.job.imp;

import java.nio.file.Path;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.DictionaryService;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.FunctionImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import pl.dormezo.mpp.snapshot.job.imp.parfun.parameter.ParameterImportJob;
import pl.dormezo.mpp.snapshot.job.imp.parfun.parameter.SnapshotImportParamService;
import pl.dormezo.mpp.snapshot.job.imp.profile.ProfileImportJob;
import pl.dormezo.mpp.snapshot.job.imp.profile.SnapshotImportProfileService;
import pl.dormezo.mpp.snapshot.job.imp.tag.SnapshotImportTagService;
import pl.dormezo.mpp.snapshot.job.imp.tag.TagImportJob;
import pl.dormezo.mpp.snapshot.job.imp.test.SnapshotImportTestService;
import pl.dormezo.mpp.snapshot.job.imp.test.TestImportJob;
import pl.dormezo.mpp.snapshot.job.imp.testpackage.SnapshotImportTestPackageService;
import pl.dormezo.mpp.snapshot.job.imp.testpackage.TestPackageImportJob;
import pl.dormezo.mpp.threadpool.OblevikThreadPool;

@Service
public class SnapshotImportJobFactory {

    private final SnapshotImportTagService tagService;
    private final SnapshotImportProfileService profileService;
    private final SnapshotImportParamService paramService;
    private final SnapshotImportFunctionService functionService;
    private final SnapshotImportDomainService domainService;
    private final SnapshotImportTestService testService;
    private final SnapshotImportTestPackageService testPackageService;
    private final DictionaryService dictionaryService;
    /**
     * Passed on only to parameter import jobs, together with dictionaryService.
     */
    private final OblevikThreadPool threadPool;

    /**
     * rootDirectory alone selects the job. elementConfiguration is ignored for PROFILE, PARAM and
     * FUNCTION, and currentProfileCode is used only for PARAM and FUNCTION.
     */
    public ImportJob getImportJob(SnapshotElement rootDirectory, ElementConfiguration elementConfiguration, Path rootJobDirectoryPath, SecurityContext securityContext, String currentProfileCode) {
        // A null rootDirectory throws NullPointerException here, before any case is tried.
        switch (rootDirectory) {
            case PROFILE -> {
                return new ProfileImportJob(profileService, rootJobDirectoryPath, securityContext);
            }
            case TAG -> {
                return new TagImportJob(tagService, elementConfiguration, rootJobDirectoryPath, securityContext);
            }
            case DOMAIN -> {
                return new DomainImportJob(domainService, elementConfiguration, rootJobDirectoryPath, securityContext);
            }
            case PARAM -> {
                return new ParameterImportJob(paramService, rootJobDirectoryPath, securityContext, currentProfileCode, dictionaryService, threadPool);
            }
            case FUNCTION -> {
                return new FunctionImportJob(functionService, rootJobDirectoryPath, securityContext, currentProfileCode);
            }
            case TEST -> {
                return new TestImportJob(testService, elementConfiguration, rootJobDirectoryPath, securityContext);
            }
            case TEST_PACKAGE -> {
                return new TestPackageImportJob(testPackageService, elementConfiguration, rootJobDirectoryPath, securityContext);
            }
            // Any other SnapshotElement value fails with an IllegalStateException that names the
            // element, instead of yielding a null job.
            default -> {
                throw new IllegalStateException(rootDirectory + " job not implemented");
            }
        }
    }

    /**
     * Spring supplies every service and the thread pool through this single constructor when it
     * creates the bean.
     */
    public SnapshotImportJobFactory(SnapshotImportTagService tagService, SnapshotImportProfileService profileService, SnapshotImportParamService paramService, SnapshotImportFunctionService functionService, SnapshotImportDomainService domainService, SnapshotImportTestService testService, SnapshotImportTestPackageService testPackageService, DictionaryService dictionaryService, OblevikThreadPool threadPool) {
        this.tagService = tagService;
        this.profileService = profileService;
        this.paramService = paramService;
        this.functionService = functionService;
        this.domainService = domainService;
        this.testService = testService;
        this.testPackageService = testPackageService;
        this.dictionaryService = dictionaryService;
        this.threadPool = threadPool;
    }
}
