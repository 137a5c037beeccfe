/*
 * Contract used by the tag manager window, which identifies the selection by element type plus
 * ids. extractRegions is called first, and its region-to-versions map is then passed to
 * collectTagStats and changeTags.
 */
package pl.dormezo.mpp.ui.tag.manager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.category.TagManagerDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

public interface SetTagFacade {
    Map<String, List<String>> extractRegions(MpElementType objectInstance, List<Integer> selectedIds);

    void changeTags(MpElementType objectInstance, List<Integer> selectedIds,
                    Set<TagDto> tagsToAdd, Set<TagDto> tagsToRemove,
                    Map<String, List<String>> regionVersions, ProcessProgressListener listener);

    /**
     * Returns the tag statistics from which the window builds its add and remove lists.
     */
    TagManagerDto collectTagStats(MpElementType objectInstance, List<Integer> selectedIds,
                                  Map<String, List<String>> regionVersions);
}
