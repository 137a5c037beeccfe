/*
 * Declares read-only access to the services, helpers and import facades that the super pack import
 * works with. Each method takes no arguments and returns one collaborator, and none of them sets
 * or replaces anything. With no default methods, an implementation must supply every getter. The
 * interface fixes no rule on null results or on whether repeated calls return the same object; the
 * implementation decides both.
 */
package pl.dormezo.mpp.superpack.imports;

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
 * Gives import steps and PackNodes access to the services they need. StepFactoryImpl receives it
 * with the listeners, so each step reaches services only through it, and the implementation
 * decides where each comes from.
 */
public interface ServiceProvider {
    WorkSessionService getWorkSessionService();

    /**
     * Returns a UserManagementService, so the getter name says users rather than the type name.
     */
    UserManagementService getUsersService();

    RegionService getRegionService();

    ParameterExcelImportService getParameterExcelImportService();

    FunctionManager getFunctionManager();

    CategoryManagementService getCategoryManagementService();

    /**
     * Returns MppFacade under the generic name getFacade, apart from the import facades declared
     * below.
     */
    MppFacade getFacade();

    /**
     * Returns DomainProfileService, not ProfileImportFacade, which has its own getter further
     * down.
     */
    DomainProfileService getProfileService();

    AccessByProfileService getAccessService();

    ContextTypesDefinitionService getContextTypesDefinitionService();

    SystemRightService getRightService();

	SystemRoleManagementService getSystemRoleManagementService();

	UserUtils getUserUtils();

    /**
     * Facades used to import categories, profiles, functions, regions, parameters and domains from
     * the files of a pack.
     */
    CategoryImportFacade getCategoryImportFacade();

    ProfileImportFacade getProfileImportFacade();

    FunctionImportFacade getFunctionImportFacade();

    /**
     * RegionImportFacade is imported from the imports.profile.region package, unlike
     * MassRegionImportService, which comes from imports.region.
     */
    RegionImportFacade getRegionImportFacade();

    ParameterImportFacade getParameterImportFacade();

    DomainImportFacade getDomainImportFacade();

    MassRegionImportService getMassRegionImportService();

    WorkSessionBinder getWorkSessionBinder();

    RegionVersionService getRegionVersionService();

    TagService getTagService();

    /**
     * SuperpackDomainImporter belongs to this package and is a separate accessor from
     * getDomainImportFacade, which returns a different type.
     */
    SuperpackDomainImporter getDomainImporter();

    ImportTagUtils getImportTagUtils();

    ExcelZipFileParameterService getExcelZipFileParameterService();

    /**
     * ParameterExcelDataExtractor and ExcelZipFileParameterService come from
     * imports.parameter.excel, while ParameterExcelImportService above comes from mp.service.
     */
    ParameterExcelDataExtractor getParameterExcelDataExtractor();

    /**
     * TagImportFacade sits beside TagService and ImportTagUtils, and each of the three has its own
     * getter.
     */
    TagImportFacade getTagImportFacade();
}
