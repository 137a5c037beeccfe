/*
 * Returns the active tags the current user may write to in parametrization. It reads the user's
 * write rights from TagAccessService and either asks TagService for every active tag or passes it
 * a predicate built from those rights.
 */
package pl.dormezo.mpp.ui.mp.parametrization.rights;

import static pl.dormezo.mpp.ui.mp.parametrization.rights.ParametrizationRightsPredicateUtils.filterCategoriesByUserRights;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Component
public class ParametrizationActiveTagProvider {

    private static final Logger log = LoggerFactory.getLogger(ParametrizationActiveTagProvider.class);

    private final TagService tagService;
    private final TagAccessService tagAccessService;

    @Autowired
    public ParametrizationActiveTagProvider(TagService tagService, TagAccessService tagAccessService) {
        this.tagService = tagService;
        this.tagAccessService = tagAccessService;
    }

    /**
     * A user holding PAR_W_ALL gets the unfiltered list. Anyone else gets only the tags accepted
     * by the predicate from filterCategoriesByUserRights.
     */
    public List<TagDto> getActiveTags() {
        Set<String> currentUserAllWriteTags = tagAccessService.getCurrentUserAllWriteTags();
        if (currentUserAllWriteTags.contains(SystemRights.PAR_W_ALL.name())) {
            log.debug("returning all active tags");
            return tagService.getAllActiveTags();
        } else {
            log.debug("returning filtered active tags");
            return tagService.getAllActiveTags(filterCategoriesByUserRights(currentUserAllWriteTags));
        }
    }
}
