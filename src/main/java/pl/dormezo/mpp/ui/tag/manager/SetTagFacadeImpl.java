/*
 * Implements SetTagFacade by running each call inside a work session bound through
 * WorkSessionBinder. Region extraction goes to ParametrizationRegionExtractor, and tag statistics
 * and tag changes go to TagChanger. All three calls pass false as the binder's first argument. The
 * bean is UI-scoped, so each UI gets its own instance with its own collaborators.
 */
package pl.dormezo.mpp.ui.tag.manager;

import com.vaadin.spring.annotation.UIScope;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.category.TagManagerDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionBinder;

@UIScope
@Service
public class SetTagFacadeImpl implements SetTagFacade {

    private final WorkSessionBinder workSessionBinderHelper;
    private final ParametrizationRegionExtractor regionExtractor;
    private final TagChanger tagChanger;

    @Override
    public Map<String, List<String>> extractRegions(MpElementType objectInstance, List<Integer> selectedIds) {
        // computeWithBoundSession is used because a result must be returned from inside the bound
        // session.
        return workSessionBinderHelper.computeWithBoundSession(false, () -> regionExtractor.extractRegions(objectInstance, selectedIds));
    }

    @Override
    public void changeTags(MpElementType objectInstance, List<Integer> selectedIds,
                           Set<TagDto> tagsToAdd, Set<TagDto> tagsToRemove,
                           Map<String, List<String>> regionVersions, ProcessProgressListener listener) {
        // changeTags returns nothing, so the executing variant is used; the progress listener is
        // passed through unchanged so TagChanger can report progress to the process window.
        workSessionBinderHelper.executeWithBoundSession(false,
                () -> tagChanger.changeTags(objectInstance, selectedIds, tagsToAdd, tagsToRemove, regionVersions, listener));
    }

    @Override
    public TagManagerDto collectTagStats(MpElementType objectInstance, List<Integer> selectedIds,
                                         Map<String, List<String>> regionVersions) {
        // Called by the window after extractRegions, with the region map that call produced.
        return workSessionBinderHelper.computeWithBoundSession(false,
                () -> tagChanger.collectTagStats(objectInstance, selectedIds, regionVersions));
    }

    public SetTagFacadeImpl(WorkSessionBinder workSessionBinderHelper,
                            ParametrizationRegionExtractor regionExtractor,
                            TagChanger tagChanger) {
        this.workSessionBinderHelper = workSessionBinderHelper;
        this.regionExtractor = regionExtractor;
        this.tagChanger = tagChanger;
    }
}
