/*
 * Decides whether write rights hold for the tag categories linked to a session's parameters or to
 * its functions. Both checks load the categories through the DAO, convert them to TagDto and pass
 * them to the same parameter write-right check.
 */
package pl.dormezo.mpp.ui.worksession.elements;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.converter.CategoryConverter;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;

@Component
class SessionTagRightsChecker {

    private final TagManagementDao dao;

    private final TagAccessService tagAccessService;

    private CategoryConverter converter = new CategoryConverter();

    @Autowired
    SessionTagRightsChecker(TagManagementDao dao, TagAccessService tagAccessService) {
        this.dao = dao;
        this.tagAccessService = tagAccessService;
    }

    boolean hasParametersWriteAccess(int sid) {
        Collection<TagDto> tags = findParametersTagsBySession(sid, MpElementType.PARAMETER) ;
        return checkWriteAccess(tags);
    }

    boolean hasFunctionsWriteAccess(int sid) {
        Collection<TagDto> tags = findParametersTagsBySession(sid, MpElementType.FUNCTION) ;
        return checkWriteAccess(tags);
    }

    private boolean checkWriteAccess(Collection<TagDto> tags) {
        // A session without any tag categories counts as writable without asking the access
        // service.
        return tags.isEmpty() || tagAccessService.checkParWriteRight(tags);

    }

    private Collection<TagDto> findParametersTagsBySession(int sid, MpElementType elementType) {
       // Any element type other than PARAMETER reads the function categories.
       return converter.toDto(elementType == MpElementType.PARAMETER ? dao.findParameterCategoriesBySid(sid) : dao.findFunctionCategoriesBySid(sid));
    }

}
