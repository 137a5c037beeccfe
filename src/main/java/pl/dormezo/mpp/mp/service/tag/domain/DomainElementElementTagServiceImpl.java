/*
 * Answers read and write access questions for domain elements by delegating to TagAccessService.
 * The id-based checks split the ids into chunks of at most 1000, load the access-control tags for
 * each chunk and check each chunk separately. Access is granted only if every chunk passes. The
 * tag-list and element-DTO checks pass straight through.
 */
package pl.dormezo.mpp.mp.service.tag.domain;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.service.converter.TagConverter;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;

@Service
public class DomainElementElementTagServiceImpl implements DomainElementTagService {
    private static final Logger log = LoggerFactory.getLogger(DomainElementElementTagServiceImpl.class);

    private final TagAccessService tagAccessService;
    private final TagManagementDao tagManagementDao;

    private final TagConverter converter = new TagConverter();

    @Override
    public boolean hasWriteAccessByIds(List<Integer> ids) {
        // For example, 2500 ids form chunks of 1000, 1000 and 500, which means three DAO queries
        // and three right checks. The reduce consumes every chunk, so all of them are queried even
        // after one fails.
        return StreamSupport.stream(Iterables.partition(ids, 1000).spliterator(), false) // tags are looked up in chunks of 1000 ids
            .map(this::findTagsByElementIds)
            .map(tagAccessService::checkDomainElementWriteRight)
            .reduce(Boolean::logicalAnd)
            .orElse(false); // in case there is no element returned, we don't allow writing operation at all
    }

    @Override
    public boolean hasReadAccess(List<Integer> ids) {
        // Follows hasWriteAccessByIds chunk by chunk but applies the read right to each chunk's
        // tags.
        return StreamSupport.stream(Iterables.partition(ids, 1000).spliterator(), false).map(this::findTagsByElementIds)
            .map(tagAccessService::checkDomainElementReadRight)
            .reduce(Boolean::logicalAnd)
            .orElse(false); // in case there is no element returned, we don't allow reading operation at all
    }

    @Override
    public boolean hasWriteAccess(List<TagDto> tags) {
        return tagAccessService.checkDomainElementWriteRight(tags);
    }

    @Override
    public boolean hasReadAccess(DomainElementDto domainElementDto) {
        return tagAccessService.checkDomainElementReadRight(domainElementDto);
    }

    private List<TagDto> findTagsByElementIds(List<Integer> ids) {
        // Only tags flagged for access control are loaded, so a chunk whose elements have no such
        // tags yields an empty list for the check.
        return converter.toDto(tagManagementDao.findAccessControlTagsByDomainElementIds(ids));
    }

    public DomainElementElementTagServiceImpl(TagAccessService tagAccessService,
        TagManagementDao tagManagementDao) {
        this.tagAccessService = tagAccessService;
        this.tagManagementDao = tagManagementDao;
    }
}
