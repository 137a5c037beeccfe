/*
 * Declares profile operations over DomainProfileDto: listing, lookup by code or id, saving,
 * updating, deleting when unused, and existence checks.
 */
package pl.dormezo.mpp.mp.service.domain;

import javax.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

public interface DomainProfileService {

    List<DomainProfileDto> getAll();

    List<DomainProfileDto> getAllWithDetails();

    List<String> getAllProfilesCodes();

    Optional<DomainProfileDto> findConfigurationDetailsFor(String id);

    void deleteProfileIfNotUsedOrThrow(String id);

    void updateExistingProfile(DomainProfileDto profileDto, String currentId);

    void updateProfileConfiguration(DomainProfileDto domainProfileDto, String currentId);

    DomainProfileDto findByCode(@NotNull String code);

    void save(DomainProfileDto domainProfileDto);

    boolean exists(@NotNull String id);

    List<DomainProfileDto> getAllUserAllowedProfiles();
}
