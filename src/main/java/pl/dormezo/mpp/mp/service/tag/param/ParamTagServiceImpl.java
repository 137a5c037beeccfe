/*
 * Answers tag-based access questions about parameters and reactivates a parameter's inactive
 * categories. The id-list checks cut the ids into chunks of up to 1000 and fetch each chunk's tags
 * from the DAO. They convert those tags, test them with the access service and combine the chunk
 * results with logical AND. The remaining checks and the default-tag lookup hand off to the access
 * service, the access checker or the tag service.
 */
package pl.dormezo.mpp.mp.service.tag.param;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.service.converter.TagConverter;
import pl.dormezo.mpp.mp.service.tag.TagAccessChecker;
import pl.dormezo.mpp.mp.service.tag.TagAccessService;
import pl.dormezo.mpp.mp.service.tag.TagService;

@Service
public class ParamTagServiceImpl implements ParamTagService {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(ParamTagServiceImpl.class);

    private final TagManagementDao dao;
    private final TagAccessService tagAccessService;
    private final TagService tagService;
    private final TagAccessChecker tagAccessChecker;
    /**
     * Owned by this instance rather than supplied by the container.
     */
    private final TagConverter converter = new TagConverter();

    @Override
    public boolean hasWriteAccess(List<Integer> ids) {
        // Example: 1200 ids become chunks of 1000 and 200, and both must pass for true. Every
        // chunk is fetched and checked because the reduce reads the whole stream. No ids means no
        // chunk, which yields false.
        return StreamSupport.stream(Iterables.partition(ids, 1000).spliterator(), false)
                .map(this::findTagsByParametersIds)
                .map(tagAccessService::checkParWriteRight)
                .reduce(Boolean::logicalAnd)
                .orElse(false);
    }


    @Override
    public boolean hasReadAccess(List<Integer> ids) {
        // Works like the write check but applies the read-right test to each chunk; an empty list
        // also gives false.
        return StreamSupport.stream(Iterables.partition(ids, 1000).spliterator(), false)
                .map(this::findTagsByParametersIds)
                .map(tagAccessService::checkParReadRight)
                .reduce(Boolean::logicalAnd)
                .orElse(false);
    }

    @Override
    public boolean hasWriteAccess(Collection<TagDto> tags) {
        return tagAccessService.checkParWriteRight(tags);
    }

    @Override
    public boolean hasWriteAccess(ParameterDto parameter) {
        return tagAccessService.checkParWriteRight(parameter);
    }

    /**
     * The profile's default tag, when the profile adds it to new parameters.
     */
    @Override
    public Optional<TagDto> findDefaultTagForNewParameter(String profileCode) {
        // Skips the tag service and returns empty when the checker denies the profile. Otherwise
        // it passes on the tag service's result, which can also be empty.
        return tagAccessChecker.canUseTagForNewParameterInProfile(profileCode)
                ? tagService.findDefaultTagForProfile(profileCode) : Optional.empty();
    }

    @Override
    public void activate(ParameterDto parameter) {
        // Each inactive category is logged and activated by id; categories that are already active
        // are skipped.
        for (TagDto tag : parameter.getCategories()) {
            if (!tag.isActive()) {
                log.info("reverting inactivation of category: {}", tag.getName());
                tagService.activate(tag.getId());
            }
        }
    }

    private List<TagDto> findTagsByParametersIds(List<Integer> ids) {
        // Receives a single chunk of no more than 1000 parameter ids from the access checks.
        return converter.toDto(dao.findByParameterIds(ids));
    }

    /**
     * Constructor injection of the DAO and the three services; the converter is built separately.
     */
    public ParamTagServiceImpl(TagManagementDao dao, TagAccessService tagAccessService, TagService tagService,
                               TagAccessChecker tagAccessChecker) {
        this.tagAccessChecker = tagAccessChecker;
        this.dao = dao;
        this.tagAccessService = tagAccessService;
        this.tagService = tagService;
    }
}
