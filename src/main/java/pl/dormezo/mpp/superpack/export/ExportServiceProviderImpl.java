/*
 * Spring service implementing ExportServiceProvider by holding field-injected service beans and
 * returning them from plain getters. The only logic is in getFunctionById, which delegates to
 * MpService.getFunctionDefinitionFromDB. getFunctionExporter returns this object, so function
 * lookups made through the exporter reach the same MpService bean.
 */
package pl.dormezo.mpp.superpack.export;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.exports.FunctionExporter;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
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

/**
 * Registered as a Spring bean. Every field below is filled by autowiring after construction, so an
 * instance created with new outside the container returns null from each getter.
 */
@Service
public class ExportServiceProviderImpl implements ExportServiceProvider {
    @Autowired
    private DomainExpImpService domainExpImpService;
    @Autowired
    private UserUtils userUtils;
    @Autowired
    private RegionService regionService;
    @Autowired
    private ContextTypesDefinitionService contextTypesDefinitionService;
    @Autowired
    private MpService mpService;
    /**
     * The role and user services are stored under shorter field names than their getters,
     * getSystemRoleService and getUserManagementService, so search by type when tracing them.
     */
    @Autowired
    private SystemRoleManagementService roleService;
    @Autowired
    private SystemRightService rightService;
    @Autowired
    private UserManagementService userService;
    @Autowired
    private CategoryManagementService categoryManagementService;
    @Autowired
    private DomainProfileService domainProfileService;
    @Autowired
    private TagService tagService;


    /**
     * Passes the id straight to the database lookup in MpService with no caching or null check
     * here, so the result and any failure come from that call.
     */
    @Override
    public FunctionDto getFunctionById(Integer paramId) {
        return mpService.getFunctionDefinitionFromDB(paramId);
    }

    /**
     * Returns the provider itself, which fulfils the FunctionExporter contract through
     * getFunctionById above.
     */
    @Override
    public FunctionExporter getFunctionExporter() {
        return this;
    }

    @Override
    public ContextTypesDefinitionService getContextTypesDefinitionService() {
        return contextTypesDefinitionService;
    }

    @Override
    public RegionService getRegionService() {
        return regionService;
    }

    @Override
    public UserUtils getUserUtils() {
        return userUtils;
    }

    @Override
    public DomainExpImpService getDomainExpImpService() {
        return domainExpImpService;
    }

    @Override
    public MpService getMpService() {
        return mpService;
    }

    @Override
    public SystemRoleManagementService getSystemRoleService() {
        return roleService;
    }

    @Override
    public SystemRightService getRightService() {
        return rightService;
    }

    @Override
    public UserManagementService getUserManagementService() {
        return userService;
    }

    @Override
    public CategoryManagementService getCategoryManagementService() {
        return categoryManagementService;
    }

    @Override
    public DomainProfileService getDomainProfileService() {
        return domainProfileService;
    }

    @Override
    public TagService getTagService() {
        return tagService;
    }
}
