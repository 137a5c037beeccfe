/*
 * Builds JPA criteria and paging for work session queries. filterBy ANDs one condition per filter
 * field. Each condition returns a null predicate when its value is null, or blank for the user
 * name, so an all-null filter such as EMPTY matches every row. A null filter returns a null
 * specification. sorting keeps the page number and size and normalises the sort: a default order
 * when unsorted, otherwise id descending appended unless id is already ordered.
 */
package pl.dormezo.mpp.mp.dao;

import static org.springframework.data.domain.Sort.Order.desc;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;

public class FindWorkSessionsBySpecification {

    public static final String ID_PROPERTY = "id";
    public static final String STATUS_PROPERTY = "status";
    public static final String USER_NAME_PROPERTY = "userName";
    public static final String START_DATE_PROPERTY = "startDate";
    public static final String END_DATE_PROPERTY = "endDate";
    public static final String DESCRIPTION_PROPERTY = "description";

    public static Specification<WorkSessionJPA> filterBy(final FindWorkSessionsByFilter filter) {
        if (filter == null) {
            return null;
        }

        return Specification.where(hasIdLike(filter.id()))
                .and(hasStatus(filter.status()))
                .and(hasUserName(filter.userName()))
                .and(hasStartDateFrom(filter.startDateFrom()))
                .and(hasStartDateTo(filter.startDateTo()))
                .and(hasEndDateFrom(filter.endDateFrom()))
                .and(hasEndDateTo(filter.endDateTo()));
    }

    public static Pageable sorting(final Pageable pageable) {
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), prepareSortIfRequired(pageable.getSort()));
    }

    /**
     * Matches the id as text by substring: id 12 becomes the pattern %12% and matches ids 12, 112
     * and 120.
     */
    private static Specification<WorkSessionJPA> hasIdLike(final Integer id) {
        return (root, query, cb) -> id == null ? null : cb.like(root.get(ID_PROPERTY).as(String.class), "%" + id + "%");
    }

    private static Specification<WorkSessionJPA> hasStatus(final WorkSessionStatus status) {
        return (root, query, cb) -> status == null ? null : cb.equal(root.get(STATUS_PROPERTY), status);
    }

    /**
     * Equality match, unlike the substring match on id; a blank name adds no condition.
     */
    private static Specification<WorkSessionJPA> hasUserName(final String userName) {
        return (root, query, cb) -> userName == null || userName.isBlank() ? null : cb.equal(root.get(USER_NAME_PROPERTY), userName);
    }

    /**
     * Both bounds on each date are inclusive and converted to Timestamp; a from value later than
     * its to value yields no rows.
     */
    private static Specification<WorkSessionJPA> hasStartDateFrom(final LocalDateTime startDateFrom) {
        return (root, query, cb) -> startDateFrom == null ? null : cb.greaterThanOrEqualTo(root.get(START_DATE_PROPERTY), Timestamp.valueOf(startDateFrom));
    }

    private static Specification<WorkSessionJPA> hasStartDateTo(final LocalDateTime startDateTo) {
        return (root, query, cb) -> startDateTo == null ? null : cb.lessThanOrEqualTo(root.get(START_DATE_PROPERTY), Timestamp.valueOf(startDateTo));
    }

    private static Specification<WorkSessionJPA> hasEndDateFrom(final LocalDateTime endDateFrom) {
        return (root, query, cb) -> endDateFrom == null ? null : cb.greaterThanOrEqualTo(root.get(END_DATE_PROPERTY), Timestamp.valueOf(endDateFrom));
    }

    private static Specification<WorkSessionJPA> hasEndDateTo(final LocalDateTime endDateTo) {
        return (root, query, cb) -> endDateTo == null ? null : cb.lessThanOrEqualTo(root.get(END_DATE_PROPERTY), Timestamp.valueOf(endDateTo));
    }

    /**
     * Nested ternary: unsorted gives the default order; a sort without id gets id descending
     * appended as a tie-break; a sort that already names id is returned unchanged.
     */
    private static Sort prepareSortIfRequired(Sort sort) {
        return sort.isUnsorted() ? defaultSort() : sort.getOrderFor(ID_PROPERTY) == null ? sort.and(sortDescById()) : sort;
    }

    /**
     * Default order: latest end date first, then latest start date, then highest id.
     */
    private static Sort defaultSort() {
        return Sort.by(desc(END_DATE_PROPERTY))
                .and(Sort.by(desc(START_DATE_PROPERTY)))
                .and(sortDescById());
    }

    private static Sort sortDescById() {
        return Sort.by(desc(ID_PROPERTY));
    }

}
