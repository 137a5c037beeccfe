package pl.dormezo.hyperon.core.access;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

/**
 * <p>Service that verifies current user access to a given {@link DomainTypeAttributeDto} given by a certain tags.
 * </p>
 * <p>The tags set as access control rules could touch a current user or be useless.</p>
 */
@FunctionalInterface
public interface UserAccessService {

    /**
     * <p>Checks if given {@code domainTypeAttributeDto} could be visible to a current user
     * considering the access control tags set over it.</p>
     *
     * @return TRUE if current user is excluded from any of the access control tags
     * over same domain type as given {@code domainTypeAttributeDto}'s,
     * FALSE otherwise, also when the domain type referenced by given {@code domainTypeAttributeDto}
     * couldn't have been found
     */
    boolean checkIfCurrentUserContainsLimitedGrants(DomainTypeAttributeDto domainTypeAttributeDto);
}
