/*
 * Wraps one GlobalSearchDto; Lombok @Data adds accessors, equals, hashCode and toString.
 */
package pl.dormezo.mpp.mp.api.dto.search.global;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OpenGlobalSearchDto {
    private GlobalSearchDto globalSearchDto;
}
