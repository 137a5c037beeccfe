/*
 * Immutable filter for work sessions by id, status, user name and inclusive start and end date
 * ranges; every field is optional, and EMPTY leaves all of them null so that it matches
 * everything.
 */
package pl.dormezo.mpp.mp.dao;

import java.time.LocalDateTime;

import lombok.Builder;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

@Builder
public record FindWorkSessionsByFilter (Integer id, WorkSessionStatus status, String userName,
                                        LocalDateTime startDateFrom,
                                        LocalDateTime startDateTo,
                                        LocalDateTime endDateFrom,
                                        LocalDateTime endDateTo) {

    public static final FindWorkSessionsByFilter EMPTY = FindWorkSessionsByFilter.builder().build();


}
