/*
 * Builds JPA criteria and paging for work session element queries. filterBy always restricts to
 * one work session id. Given a filter, it also adds an optional type match and a case-insensitive
 * code substring match. A condition whose input is null or blank yields a null predicate, which
 * Spring Data skips when combining. sorting rebuilds a Pageable with the same page and size but a
 * normalised sort: a default order when none is given, regionVersion expanded into two nested
 * properties, and id descending appended unless id is already sorted.
 */
package pl.dormezo.mpp.mp.dao;

import static org.springframework.data.domain.Sort.Order.desc;

import java.util.Objects;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionElementJPA;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

public class FindWorkSessionElementsBySpecification {

    public static final String ID_PROPERTY = "id";
    public static final String WORK_SESSION_PROPERTY = "workSession";
    public static final String OPERATION_DATE_PROPERTY = "operationDate";
    public static final String CREATE_DATE_PROPERTY = "createDate";
    public static final String TYPE_PROPERTY = "type";
    public static final String CODE_PROPERTY = "code";
    public static final String REGION_VERSION_PROPERTY = "regionVersion";
    public static final String REGION_PROPERTY = "region";
    public static final String NUMBER_PROPERTY = "number";

    private static final String UNDERSCORE = "_";
    /**
     * Nested paths joined with underscores, giving regionVersion_region_code and
     * regionVersion_number; they are used only in place of a requested regionVersion sort.
     */
    public static final String NESTED_REGION_CODE_PROPERTY = REGION_VERSION_PROPERTY + UNDERSCORE +
            REGION_PROPERTY + UNDERSCORE + CODE_PROPERTY;
    public static final String NESTED_REGION_VERSION_NUMBER_PROPERTY = REGION_VERSION_PROPERTY + UNDERSCORE + NUMBER_PROPERTY;

    public static Specification<WorkSessionElementJPA> filterBy(final int workSessionId, final FindWorkSessionElementsByFilter filter) {
        Specification<WorkSessionElementJPA> specification = hasWorkSessionId(workSessionId);

        // A null filter keeps only the work session condition; EMPTY reaches the chain below but
        // adds nothing, since both its fields are null.
        if (filter == null) {
            return specification;
        }

        // next conditions needs to be applied only when DTO is not null

        return specification
                .and(hasElementType(filter.type()))
                .and(hasElementCode(filter.code()))
                ;
    }

    public static Pageable sorting(final Pageable pageable) {
        return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), prepareSortIfRequired(pageable.getSort()));
    }

    private static Specification<WorkSessionElementJPA> hasWorkSessionId(final int id) {
        return (root, query, cb) -> cb.equal(root.get(WORK_SESSION_PROPERTY).get(ID_PROPERTY), id);
    }

    private static Specification<WorkSessionElementJPA> hasElementType(final MpElementType type) {
        return (root, query, cb) -> type == null ? null : cb.equal(root.get(TYPE_PROPERTY), type);
    }

    /**
     * Lower-cases both sides so the match ignores case: code "Ab" becomes the pattern %ab% and
     * matches a stored "XAB1".
     */
    private static Specification<WorkSessionElementJPA> hasElementCode(final String code) {
        return (root, query, cb) -> code == null || code.isBlank() ? null : cb.like(cb.lower(root.get(CODE_PROPERTY)), "%" + code.toLowerCase() + "%");
    }

    private static Sort prepareSortIfRequired(Sort sort) {
        if (sort.isUnsorted()) {
            return defaultSort();
        }

        if (sort.getOrderFor(REGION_VERSION_PROPERTY) != null) {
            sort = translateRegionVersionSortOrder(sort);
        }

        // Appending id descending breaks ties between rows with equal sort keys, so page
        // boundaries stay the same between requests.
        return sort.getOrderFor(ID_PROPERTY) == null ? sort.and(sortDescById()) : sort;
    }

    /**
     * Removes the regionVersion order and puts its two nested replacements at the end with its
     * direction; [regionVersion DESC, code ASC] becomes [code ASC, regionVersion_region_code DESC,
     * regionVersion_number DESC].
     */
    private static Sort translateRegionVersionSortOrder(Sort sort) {
        var regionVersionSortOrder = sort.getOrderFor(REGION_VERSION_PROPERTY);
        // The caller has already checked that this order exists, so requireNonNull does not fire
        // on that path.
        var regionVersionSortDirection = Objects.requireNonNull(regionVersionSortOrder).getDirection();

        var ordersExceptRegionVersionProperty = sort.get()
                .filter(it -> !it.getProperty().equals(REGION_VERSION_PROPERTY))
                .toList();

        return Sort.by(ordersExceptRegionVersionProperty)
                .and(Sort.by(regionVersionSortDirection, NESTED_REGION_CODE_PROPERTY))
                .and(Sort.by(regionVersionSortDirection, NESTED_REGION_VERSION_NUMBER_PROPERTY));
    }

    /**
     * Used when the request has no sort: newest operation date first, then newest create date,
     * then highest id.
     */
    private static Sort defaultSort() {
        return Sort.by(desc(OPERATION_DATE_PROPERTY))
                   .and(Sort.by(desc(CREATE_DATE_PROPERTY)))
                   .and(sortDescById());
    }

    private static Sort sortDescById() {
        return Sort.by(desc(ID_PROPERTY));
    }

}
