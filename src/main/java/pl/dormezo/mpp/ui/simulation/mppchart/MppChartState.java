/*
 * Shared state of a Vaadin JavaScript component: extending JavaScriptComponentState makes the
 * type, mppId and parentId bean properties available to the client-side script.
 */
package pl.dormezo.mpp.ui.simulation.mppchart;

import com.vaadin.shared.ui.JavaScriptComponentState;

public class MppChartState extends JavaScriptComponentState {

    private static final long serialVersionUID = -6880939849148384896L;

    /**
     * Each property is null until its setter is called.
     */
    private String type;
    private String mppId;
    private String parentId;

    public String getType() {
        return type;
    }

    public String getMppId() {
        return mppId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMppId(String mppId) {
        this.mppId = mppId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
