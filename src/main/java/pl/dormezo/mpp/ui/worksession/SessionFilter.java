/*
 * Holds the criteria for filtering the work session list: code, element types and operations, plus
 * user name, start and end date ranges, id, status and description. Lombok supplies getters,
 * setters and a no-argument constructor. The package-private with methods set one field each and
 * return this, so calls can be chained after the three-argument constructor, which leaves every
 * other field null. The presenter turns a filter into text through its serialize method.
 */
package pl.dormezo.mpp.ui.worksession;

import java.time.LocalDate;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

@Getter
@Setter
@NoArgsConstructor
public final class SessionFilter {

    private String code;
    private Set<MpElementType> types;
    private Set<MpOperation> operations;

    private String userName;
    private LocalDate startDateFrom;
    private LocalDate startDateTo;
    private LocalDate endDateFrom;
    private LocalDate endDateTo;
    private String id;
    private WorkSessionStatus status;
    private String description;

    public SessionFilter(String code, Set<MpElementType> types, Set<MpOperation> operations) {
        this.code = code;
        this.types = types;
        this.operations = operations;
    }

    /**
     * Each with method mutates this instance rather than building a copy, so a shared filter
     * changes for every holder.
     */
    SessionFilter withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    SessionFilter withStartDateFrom(LocalDate dateFrom) {
        this.startDateFrom = dateFrom;
        return this;
    }

    SessionFilter withStartDateTo(LocalDate dateTo) {
        this.startDateTo = dateTo;
        return this;
    }

    SessionFilter withEndDateFrom(LocalDate dateFrom) {
        this.endDateFrom = dateFrom;
        return this;
    }

    SessionFilter withEndDateTo(LocalDate dateTo) {
        this.endDateTo = dateTo;
        return this;
    }

    SessionFilter withId(String id) {
        this.id = id;
        return this;
    }

    SessionFilter withStatus(WorkSessionStatus status) {
        this.status = status;
        return this;
    }

    SessionFilter withDescription(String description) {
        this.description = description;
        return this;
    }

}
