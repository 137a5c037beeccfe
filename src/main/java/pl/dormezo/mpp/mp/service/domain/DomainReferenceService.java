/*
 * Declares two lookups for domain references: finding the references of a domain element within a
 * profile, and building the full path of one reference as a string. Both mark their DTO argument
 * as non-null.
 */
package pl.dormezo.mpp.mp.service.domain;

import javax.validation.constraints.NotNull;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

public interface DomainReferenceService {

    /* **********************************
     *        Domain Reference
     ***********************************/

    List<DomainReferenceDto> findReferencesOf(@NotNull DomainElementBasicDto domainElementBasicDto, String profileCode);

    String getFullReferencePath(@NotNull DomainReferenceDto domainReferenceDto);

}
