/*
 * Declares read and write access checks for domain elements, by element ids, by a tag list or by a
 * single element.
 */
package pl.dormezo.mpp.mp.service.tag.domain;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

public interface DomainElementTagService {

    boolean hasWriteAccessByIds(List<Integer> ids);

    boolean hasReadAccess(List<Integer> ids);

    boolean hasWriteAccess(List<TagDto> tags);

    boolean hasReadAccess(DomainElementDto domainElementDto);

}
