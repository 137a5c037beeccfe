/*
 * Keeps one DomainFilter for each Vaadin UI, so filter settings survive navigation within a
 * browser tab but are not shared between tabs.
 */
package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

@UIScope
@SpringComponent
public class DomainFilterProvider {

    private DomainFilter filter = new DomainFilter();

    public void setFilter(String filter) {
        // Changes the same instance in place, so anyone already holding getFilter's result sees
        // the new text.
        this.filter.setFilter(filter);
    }

    public DomainFilter getFilter() {
        return filter;
    }
}
