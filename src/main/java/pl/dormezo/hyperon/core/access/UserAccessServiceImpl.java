/*
 * Decides whether the current user is restricted by an access control tag on a domain type. The
 * attribute's type is looked up, and all of that type's domain elements in the current work
 * session are collected. Their access control tags are then fetched in batches, and the answer is
 * true as soon as one tag is found for which the user lacks the tag write right. An unknown type,
 * a type with no elements in the session, or elements without tags all give false.
 */
package pl.dormezo.hyperon.core.access;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.dao.domain.DomainElementDao;
import pl.dormezo.mpp.dao.domain.DomainTypeDao;
import pl.dormezo.mpp.dao.tag.TagManagementDao;
import pl.dormezo.mpp.domain.mp.Tag;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

@Service
public class UserAccessServiceImpl implements UserAccessService {

    /**
     * Upper bound on the number of element ids passed to one tag query.
     */
    private static final int DOMAIN_ELEMENT_IDS_BATCH_SIZE = 1000;
    private final DomainTypeDao domainTypeDao;
    private final DomainElementDao domainElementDao;
    private final TagManagementDao tagManagementDao;
    private final WorkSessionService workSessionService;

    @Override
    public boolean checkIfCurrentUserContainsLimitedGrants(final DomainTypeAttributeDto domainTypeAttributeDto) {
        // The work session id is read only when the type exists; a type id with no match gives an
        // empty Optional and so false.
        return domainTypeDao.findById(domainTypeAttributeDto.getTypeId())
                .map(domainType ->
                        isActiveControlTagNotAttachedToCurrentUser(domainType,
                                workSessionService.getWorkSessionId()))
                .orElse(false);
    }

    private Boolean isActiveControlTagNotAttachedToCurrentUser(
            final DomainType domainType,
            final int workSessionId) {

        // Lists.partition returns a lazy view and the stream is lazy, so anyMatch stops fetching
        // tag batches at the first tag the user has no right to. For example, 2500 ids are queried
        // as 1000, 1000 and 500, and a match in the first batch skips the other two queries. An
        // empty id list makes no batches and yields false.
        return Lists.partition(findAllDomainElementIds(domainType, workSessionId), DOMAIN_ELEMENT_IDS_BATCH_SIZE)
                .stream()
                .map(tagManagementDao::findAccessControlTagsByDomainElementIds)
                .flatMap(Collection::stream)
                .anyMatch(this::checkIfCurrentUserDoesNotContainAccessControlTagRight);
    }

    private List<Integer> findAllDomainElementIds(final DomainType domainType,
                                                  final int workSessionId) {
        return domainElementDao.findAllByDomainElementsForGivenTypesAndSessionId(
                        Collections.singletonList(domainType),
                        workSessionId)
                .stream()
                .map(DomainElement::getId)
                .collect(Collectors.toList());
    }

    /**
     * Only the tag's name is checked, so two tags with the same name are judged the same way.
     */
    private boolean checkIfCurrentUserDoesNotContainAccessControlTagRight(Tag tag) {
        return !UserRoleChecker.hasTagWriteRight(tag.getName());
    }

    public UserAccessServiceImpl(DomainTypeDao domainTypeDao,
                                 DomainElementDao domainElementDao,
                                 TagManagementDao tagManagementDao,
                                 WorkSessionService workSessionService) {
        this.domainTypeDao = domainTypeDao;
        this.domainElementDao = domainElementDao;
        this.tagManagementDao = tagManagementDao;
        this.workSessionService = workSessionService;
    }
}
