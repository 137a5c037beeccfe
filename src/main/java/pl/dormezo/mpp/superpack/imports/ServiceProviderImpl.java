/*
 * Spring registers this class as a bean through @Service and fills each private field by
 * @Autowired field injection from the application context. Every getter then hands back its
 * matching field, so all users of the ServiceProvider interface reach the same beans from the
 * context. There is no constructor logic, setter or other state, and nothing here calls the
 * services it holds.
 */
package pl.dormezo.mpp.superpack.imports;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.imports.category.CategoryImportFacade;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.imports.function.FunctionImportFacade;
import pl.dormezo.mpp.imports.parameter.ParameterImportFacade;
import pl.dormezo.mpp.imports.parameter.excel.ExcelZipFileParameterService;
import pl.dormezo.mpp.imports.parameter.excel.ParameterExcelDataExtractor;
import pl.dormezo.mpp.imports.profile.ProfileImportFacade;
import pl.dormezo.mpp.imports.profile.region.RegionImportFacade;
import pl.dormezo.mpp.imports.region.MassRegionImportService;
import pl.dormezo.mpp.imports.tag.TagImportFacade;
import pl.dormezo.mpp.mp.facade.MppFacade;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.FunctionManager;
import pl.dormezo.mpp.mp.service.ParameterExcelImportService;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.region.RegionVersionService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.tag.TagService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Spring bean that gathers the services and import facades used by the super pack import behind
 * one ServiceProvider. Callers then depend on this single object instead of on each service
 * separately.
 */
@Service
public class ServiceProviderImpl implements ServiceProvider {
    /**
     * Field injection fills these fields only when Spring creates the bean. An instance made with
     * new has every field null.
     */
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private UserManagementService usersService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private ParameterExcelImportService parameterExcelImportService;
    @Autowired
    private FunctionManager functionManager;
    @Autowired
    private CategoryManagementService categoryManagementService;
    /**
     * Named facade although its type is MppFacade, and getFacade exposes it under that name.
     */
    @Autowired
    private MppFacade facade;
    @Autowired
    private DomainProfileService profileService;
    @Autowired
    private AccessByProfileService accessService;
    @Autowired
    private ContextTypesDefinitionService contextTypesDefinitionService;
    @Autowired
    private SystemRoleManagementService systemRoleManagementService;
    @Autowired
    private SystemRightService rightService;
    @Autowired
    private UserUtils userUtils;
    @Autowired
    private CategoryImportFacade categoryImportFacade;
    @Autowired
    private FunctionImportFacade functionImportFacade;
    @Autowired
    private ParameterImportFacade parameterImportFacade;
    @Autowired
    private ProfileImportFacade profileImportFacade;
    /**
     * Typed as RegionImportFacade from the imports.profile.region package, not the imports.region
     * package of massRegionImportService below.
     */
    @Autowired
    private RegionImportFacade regionImportFacade;
    @Autowired
    private DomainImportFacade domainImportFacade;
    @Autowired
    private MassRegionImportService massRegionImportService;
    @Autowired
    private WorkSessionBinder workSessionBinder;
    @Autowired
    private RegionVersionService regionVersionService;
    @Autowired
    private TagService tagService;
    /**
     * SuperpackDomainImporter and ImportTagUtils below come from this package, so they must
     * themselves be registered beans for injection to succeed.
     */
    @Autowired
    private SuperpackDomainImporter domainImporter;
    @Autowired
    private ImportTagUtils importTagUtils;
    /**
     * These two Excel parameter types are separate beans from parameterExcelImportService above.
     */
    @Autowired
    private ExcelZipFileParameterService excelZipFileParameterService;
    @Autowired
    private ParameterExcelDataExtractor parameterExcelDataExtractor;
    @Autowired
    private TagImportFacade tagImportFacade;

    /**
     * Each getter returns the injected instance as it is. Nothing is created, wrapped or cached
     * here.
     */
    @Override
    public WorkSessionService getWorkSessionService() {
        return workSessionService;
    }

    @Override
    public UserManagementService getUsersService() {
        return usersService;
    }

    @Override
    public RegionService getRegionService() {
        return regionService;
    }

    @Override
    public ParameterExcelImportService getParameterExcelImportService() {
        return parameterExcelImportService;
    }

    @Override
    public FunctionManager getFunctionManager() {
        return functionManager;
    }

    @Override
    public CategoryManagementService getCategoryManagementService() {
        return categoryManagementService;
    }

    @Override
    public MppFacade getFacade() {
        return facade;
    }

    @Override
    public DomainProfileService getProfileService() {
        return profileService;
    }

    @Override
    public AccessByProfileService getAccessService() {
        return accessService;
    }

    @Override
    public ContextTypesDefinitionService getContextTypesDefinitionService() {
        return contextTypesDefinitionService;
    }

    /**
     * Field and getter order here differs from the interface, but Java matches overrides by
     * signature, so the order has no effect.
     */
    @Override
    public SystemRoleManagementService getSystemRoleManagementService() {
        return systemRoleManagementService;
    }

    @Override
    public SystemRightService getRightService() {
        return rightService;
    }

    @Override
    public UserUtils getUserUtils() {
        // UserUtils comes from a helper package yet is injected the same way, so it too must be a
        // bean.
        return userUtils;
    }

    @Override
    public CategoryImportFacade getCategoryImportFacade() {
        return categoryImportFacade;
    }

    @Override
    public FunctionImportFacade getFunctionImportFacade() {
        return functionImportFacade;
    }

    @Override
    public ParameterImportFacade getParameterImportFacade() {
        return parameterImportFacade;
    }

    @Override
    public ProfileImportFacade getProfileImportFacade() {
        return profileImportFacade;
    }

    @Override
    public RegionImportFacade getRegionImportFacade() {
        return regionImportFacade;
    }

    @Override
    public DomainImportFacade getDomainImportFacade() {
        // Separate from getDomainImporter below: this returns the DomainImportFacade field, and
        // that one returns the SuperpackDomainImporter field.
        return domainImportFacade;
    }

    @Override
    public MassRegionImportService getMassRegionImportService() {
        return massRegionImportService;
    }

    @Override
    public WorkSessionBinder getWorkSessionBinder() {
        return workSessionBinder;
    }

    @Override
    public RegionVersionService getRegionVersionService() {
        return regionVersionService;
    }

    @Override
    public TagService getTagService() {
        return tagService;
    }

    @Override
    public SuperpackDomainImporter getDomainImporter() {
        return domainImporter;
    }

    @Override
    public ImportTagUtils getImportTagUtils() {
        return importTagUtils;
    }

    @Override
    public ExcelZipFileParameterService getExcelZipFileParameterService() {
        return excelZipFileParameterService;
    }

    @Override
    public ParameterExcelDataExtractor getParameterExcelDataExtractor() {
        return parameterExcelDataExtractor;
    }

    @Override
    public TagImportFacade getTagImportFacade() {
        // Last of the getters. A method added to ServiceProvider needs a matching field and getter
        // here, because this class is concrete and must implement every interface method.
        return tagImportFacade;
    }
}
