package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * A domain element as read from the domain cache, with its full path.
 */
@Getter
@Setter
public class DomainElementCachedDto extends DomainElementDto {

    private String path;

    public DomainElementCachedDto(Integer id, String code, String name, String description, boolean head, Integer versionId, String regionCode) {
        super(id, code, name, description, head, versionId, regionCode);
    }
}
