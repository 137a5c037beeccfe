/*
 * Holds the criteria for selecting work sessions: an element type fixed at construction, an
 * optional date range, and optional sets of user names to include or exclude. Each with method
 * sets one field and returns the same instance, so calls can be chained. Fields that are never set
 * stay null.
 */
package pl.dormezo.mpp.mp.dao.dto;

import java.util.Date;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.utils.DateUtil;

public class SimpleSessionFilter {
    private final MpElementType type;
    private Date dateFrom;
    private Date dateTo;
    private Set<String> plusUsers;
    private Set<String> minusUsers;

    public SimpleSessionFilter(MpElementType type) {
        this.type = type;
    }

    public SimpleSessionFilter withDateFrom(Date date) {
        this.dateFrom=date;
        return this;
    }
    public SimpleSessionFilter withDateTo(Date date) {
        this.dateTo=date;
        return this;
    }
    public SimpleSessionFilter withPlusUsers(Set<String> users) {
        this.plusUsers=users;
        return this;
    }
    public SimpleSessionFilter withMinusUsers(Set<String> users) {
        this.minusUsers=users;
        return this;
    }
    /**
     * True only for a set that is neither null nor empty, so callers can treat both cases as no
     * user restriction.
     */
    public boolean hasPlusUsers(){
        return this.plusUsers!=null && !this.plusUsers.isEmpty();
    }
    public boolean hasMinusUsers(){
        return this.minusUsers!=null && !this.minusUsers.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SessionFilter[");
        sb.append("type=").append(type);
        sb.append(", d1=").append(DateUtil.printTimestamp(dateFrom));
        sb.append(", d2=").append(DateUtil.printTimestamp(dateTo));
        // Unlike hasPlusUsers, this prints an empty set as well; only null is left out.
        if (plusUsers != null) {
            sb.append(", with users: ").append(plusUsers);
        }
        if (minusUsers != null) {
            sb.append(", without users: ").append(minusUsers);
        }
        sb.append(']');
        return sb.toString();
    }

    public MpElementType getType() {return type;}

    public Date getDateFrom() {return dateFrom;}

    public Date getDateTo() {return dateTo;}

    public Set<String> getPlusUsers() {return plusUsers;}

    public Set<String> getMinusUsers() {return minusUsers;}
}
