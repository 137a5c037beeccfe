/*
 * Immutable filter for work session elements with optional type and code; EMPTY has both null, so
 * it adds no condition.
 */
package pl.dormezo.mpp.mp.dao;

import lombok.Builder;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

@Builder
public record FindWorkSessionElementsByFilter (MpElementType type, String code) {

    public static final FindWorkSessionElementsByFilter EMPTY = FindWorkSessionElementsByFilter.builder().build();

}
