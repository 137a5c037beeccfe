/*
 * Wraps a JavaScript chart connector. drawChart turns an MppChartData into text with the injected
 * ObjectReaderWriter and passes it to the client function drawChart, and resizeChart calls its
 * client namesake with no arguments. The three setters store identifiers in the shared
 * MppChartState, which the framework sends to the client.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;

import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

/**
 * Client-side chart of the simulation; the data is sent to the connector as JSON.
 */
@JavaScript("mppChart-connector.js")
public class MppChart extends AbstractJavaScriptComponent {

    private static final long serialVersionUID = 1L;

    private final transient ObjectReaderWriter objectReaderWriter;

    public MppChart(ObjectReaderWriter objectReaderWriter) {
        this.objectReaderWriter = objectReaderWriter;
        setSizeFull();
    }

    public void drawChart(MppChartData data) {
        callFunction("drawChart", objectReaderWriter.write(data));
    }

    public void resizeChart() {
        callFunction("resizeChart");
    }

    public void setMppId(String mppId) {
        getState().setMppId(mppId);
    }

    public void setType(String type) {
        getState().setType(type);
    }

    public void setParentId(String parentId) {
        getState().setParentId(parentId);
    }

    @Override
    protected MppChartState getState() {
        // Narrowing the return type is what makes the framework create an MppChartState for this
        // component, so the cast holds.
        return (MppChartState) super.getState();
    }
}
