/*
 * Turns missing write permissions on parameters and functions into the set of right codes the
 * current user would need. It asks TagAccessService which of the item's tags the user cannot
 * write. Each access-control tag maps to PAR_W_CAT_ plus the tag name, and each plain tag maps to
 * PAR_W. When no tag is missing, an untagged item still yields PAR_W if the general write check
 * fails.
 */
package pl.dormezo.mpp.mp.service.tag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

@Service
public class TagAuthFacadeImpl implements TagAuthFacade {

    private final TagAccessService tagAccessService;

    @Autowired
    public TagAuthFacadeImpl(TagAccessService tagAccessService) {
        this.tagAccessService = tagAccessService;
    }

    @Override
    public Set<String> getUserMissingRightsToModifyParameter(ParameterDto parameter) {
        // The current login is passed explicitly, so the result matches what the login-taking
        // variant reports for that user.
        Collection<TagDto> missingParamTags = tagAccessService.getUserMissingParWriteRights(LoginHelper.getCurrentUserName(), parameter);
        if (missingParamTags.isEmpty()) {
            // An untagged item never yields missing tags, so PAR_W is reported here when the
            // user lacks the general write right.
            return resolveNoMissingParamTags(parameter.getCategories());
        } else {
            return resolveMissingRightsFromMissingTags(missingParamTags);
        }
    }

    @Override
    public Set<String> getUserMissingRightsToModifyFunction(FunctionDto function) {
        Collection<TagDto> missingParamTags = tagAccessService.getUserMissingFunWriteRights(LoginHelper.getCurrentUserName(), function);
        if (missingParamTags.isEmpty()) {
            return resolveNoMissingParamTags(function.getCategories());
        } else {
            return resolveMissingRightsFromMissingTags(missingParamTags);
        }
    }

    private Set<String> resolveNoMissingParamTags(List<TagDto> paramTags) {
        // Only an empty tag list can yield PAR_W here. Example: no tags and neither PAR_W nor
        // PAR_W_ALL gives {PAR_W}, while a tagged item with nothing missing gives an empty set.
        if (paramTags.isEmpty() && !tagAccessService.checkParWriteRight(paramTags)) {
            Set<String> missingRights = new HashSet<>();
            missingRights.add(SystemRights.PAR_W.name());
            return missingRights;
        } else {
            return Collections.emptySet();
        }
    }

    private Set<String> resolveMissingRightsFromMissingTags(Collection<TagDto> missingParamTags) {
        Set<String> missingRights = new HashSet<>();
        for (TagDto missingTag : missingParamTags) {
            if (missingTag.isAccessControl()) {
                // The tag name is appended as given, and the HashSet keeps a single PAR_W however
                // many plain tags are missing.
                missingRights.add(SystemRights.PAR_W_CAT_ + missingTag.getName());
            } else {
                missingRights.add(SystemRights.PAR_W.name());
            }
        }
        return missingRights;
    }
}
