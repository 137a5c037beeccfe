/*
 * Declares a one-way conversion from a domain type attribute dto to its entity.
 */
package pl.dormezo.mpp.mapper;

import pl.dormezo.mpp.domain.objects.DomainTypeAttribute;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;

public interface DomainTypeAttributeMapper {

    DomainTypeAttribute toEntity(DomainTypeAttributeDto dto);
}
