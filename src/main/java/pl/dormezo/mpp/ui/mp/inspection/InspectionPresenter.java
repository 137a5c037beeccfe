/*
 * Presenter for the /inspection navigation target. Each show creates a new InspectionView and puts
 * it in the main content area. Calls from that view are passed on to the per-UI
 * InspectionDataProvider. The view calls fetch and getIssuesTotal with the same filters to page
 * the grid and show the total, and it calls refreshQuery to rebuild the cached report.
 */
package pl.dormezo.mpp.ui.mp.inspection;

import com.vaadin.data.provider.QuerySortOrder;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.Collection;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.sonar.SonarReportResult;
import pl.dormezo.mpp.mp.service.sonar.SonarService;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

@SpringComponent
@UIScope
@Navigateable("/inspection")
public class InspectionPresenter extends AbstractInspectionPresenter {
    private InspectionDataProvider dataProvider;

    @Autowired
    public InspectionPresenter(SonarService sonarService, EventBus eventBus, InspectionDataProvider dataProvider) {
        super(sonarService, eventBus);
        this.dataProvider = dataProvider;
    }


    @Override
    public void showView(ShowEventParameters parameters) {
        InspectionView view = new InspectionView(this);
        UIUtils.setMainContent(view);
    }

    /**
     * Rebuilds the report. Rows already shown change only when the grid next asks for data.
     */
    void refreshQuery() {
        dataProvider.refreshReport();
    }

    int getIssuesTotal(Collection<PropertyFilterable<?>> filters) {
        return dataProvider.count(filters);
    }

    /**
     * Wraps the provider's list in a stream, the form that the grid's callback data provider
     * returns.
     */
    Stream<SonarReportResult> fetch(int offset, int batchSize, Collection<QuerySortOrder> sortOrders, Collection<PropertyFilterable<?>> filters) {
        return dataProvider.fetch(offset, batchSize, sortOrders, filters).stream();
    }
}
