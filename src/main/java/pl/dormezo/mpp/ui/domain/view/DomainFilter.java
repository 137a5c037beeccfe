/*
 * Mutable holder for the domain tree filter text and four display switches: codes, names, empty
 * children and icons. Every switch starts as true, and the text starts as null until it is set.
 */
package pl.dormezo.mpp.ui.domain.view;

/**
 * Bean to store domain filters and all possible options associated to filter.
 */
public class DomainFilter {

    /**
     * Null until setFilter is called, so readers must allow for a missing filter text.
     */
    private String  filter;
    private boolean withCode       = true;
    private boolean withName       = true;
    private boolean withEmptyChildren = true;
    private boolean withIcons = true;

    public String getFilter() {
        return filter;
    }

    public boolean isWithCode() {
        return withCode;
    }

    public boolean isWithName() {
        return withName;
    }

    public boolean isWithEmptyChildren() {
        return withEmptyChildren;
    }

    public boolean isWithIcons() {
        return withIcons;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setWithCode(boolean withCode) {
        this.withCode = withCode;
    }

    public void setWithName(boolean withName) {
        this.withName = withName;
    }

    public void setWithEmptyChildren(boolean withEmptyChildren) {
        this.withEmptyChildren = withEmptyChildren;
    }

    public void setWithIcons(boolean withIcons) {
        this.withIcons = withIcons;
    }

}
