/*
 * Answers tag-based access questions about functions and reactivates a function's inactive
 * categories. The list checks split function ids into chunks of at most 1000. For each chunk they
 * load its tags through the DAO, convert them to DTOs and ask the access service about them, then
 * AND the answers together. The single-object checks and the default-tag lookup delegate straight
 * to the access service, the access checker or the tag service.
 */
package pl.dormezo.mpp.mp.service.tag.function;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.service.converter.TagConverter;
import pl.dormezo.mpp.mp.service.tag.TagAccessChecker;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Service
public class FunctionTagServiceImpl implements FunctionTagService {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(FunctionTagServiceImpl.class);

    private final TagAccessService tagAccessService;
    private final TagService tagService;
    private final TagAccessChecker tagAccessChecker;
    private final TagManagementDao dao;
    /**
     * Created here, not injected, so each service instance holds its own converter.
     */
    private final TagConverter converter = new TagConverter();

    @Override
    public boolean hasWriteAccess(List<Integer> ids) {
        // Example: 2500 ids give chunks of 1000, 1000 and 500, and the result is true only if all
        // three pass. The reduce consumes every chunk, so each chunk is queried even after one
        // fails. An empty id list produces no chunk, so the result is false.
        return StreamSupport.stream(Iterables.partition(ids, 1000).spliterator(), false)
                .map(this::findTagsByFunctionsIds)
                .map(tagAccessService::checkParWriteRight)
                .reduce(Boolean::logicalAnd)
                .orElse(false);
    }

    @Override
    public boolean hasReadAccess(List<Integer> ids) {
        // Uses the same chunking and AND-combination as the write check, but with the read-right
        // test, so an empty list again gives false.
        return StreamSupport.stream(Iterables.partition(ids, 1000).spliterator(), false)
                .map(this::findTagsByFunctionsIds)
                .map(tagAccessService::checkParReadRight)
                .reduce(Boolean::logicalAnd)
                .orElse(false);
    }

    @Override
    public boolean hasReadAccess(FunctionDto function) {
        return tagAccessService.checkFunReadRight(function);
    }

    @Override
    public boolean hasWriteAccess(Collection<TagDto> tags) {
        return tagAccessService.checkParWriteRight(tags);
    }

    /**
     * The profile's default tag, when the profile adds it to new functions.
     */
    @Override
    public Optional<TagDto> findDefaultTagForNewFunction(String profileCode) {
        // Returns empty without calling the tag service when the checker refuses the profile.
        // Otherwise it returns the tag service's answer, which may itself be empty.
        return tagAccessChecker.canUseTagForNewFunctionInProfile(profileCode)
                ? tagService.findDefaultTagForProfile(profileCode) : Optional.empty();
    }

    @Override
    public void activate(FunctionDto functionDto) {
        // Activates only categories already marked inactive, each by its id, and logs each one.
        // Active categories are left alone.
        for (var c : functionDto.getCategories()) {
            if (!c.isActive()) {
                log.info("reverting inactivation of category: {}", c.getName());
                tagService.activate(c.getId());
            }
        }
    }

    private List<TagDto> findTagsByFunctionsIds(List<Integer> ids) {
        // Called with one chunk of at most 1000 ids.
        return converter.toDto(dao.findByFunctionIds(ids));
    }

    /**
     * The four collaborators come in through the constructor; the converter is not a parameter.
     */
    public FunctionTagServiceImpl(TagAccessService tagAccessService, TagService tagService, TagManagementDao dao,
                                  TagAccessChecker tagAccessChecker) {
        this.tagAccessChecker = tagAccessChecker;
        this.tagAccessService = tagAccessService;
        this.tagService = tagService;
        this.dao = dao;
    }
}
