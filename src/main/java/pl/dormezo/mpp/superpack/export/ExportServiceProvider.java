/*
 * Interface for export code that reaches domain, user, role, right, region, category, profile, tag
 * and context-type services through a single object. It also extends FunctionExporter, so the
 * provider itself can serve as the function exporter.
 */
package pl.dormezo.mpp.superpack.export;

import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.authorization.SystemRightService;
import pl.dormezo.mpp.mp.service.authorization.SystemRoleManagementService;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.sxtd.ContextTypesDefinitionService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.mp.service.tag.TagService;

public interface ExportServiceProvider extends FunctionExporter {
    DomainExpImpService getDomainExpImpService();

    UserUtils getUserUtils();

    RegionService getRegionService();

    ContextTypesDefinitionService getContextTypesDefinitionService();

    /**
     * Returns a FunctionExporter; because this interface already extends FunctionExporter, an
     * implementation may simply return itself.
     */
    FunctionExporter getFunctionExporter();

    MpService getMpService();

    SystemRoleManagementService getSystemRoleService();

    SystemRightService getRightService();

    UserManagementService getUserManagementService();

    CategoryManagementService getCategoryManagementService();

    DomainProfileService getDomainProfileService();

    TagService getTagService();

}
