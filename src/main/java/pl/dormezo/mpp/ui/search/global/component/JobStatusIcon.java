/*
 * Shows a job status in a 20-pixel-wide slot by swapping its single child component. Loading shows
 * an indeterminate progress bar; correct, warning and error show a styled icon label with an
 * optional tooltip; blank shows an empty label. The last status is stored beside the child, so the
 * status and the child's tooltip can be read back together as a JobStatusDto.
 */
package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.ui.component.factory.Labels;
import pl.dormezo.hyperon.ui.component.icon.Icon;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatus;
import pl.dormezo.mpp.mp.api.dto.search.global.JobStatusDto;

class JobStatusIcon extends CustomComponent {

    private Component jobStatusComponent;
    private JobStatus currentStatus;

    JobStatusIcon(JobStatus initialJobStatus) {
        setWidth(20, Sizeable.Unit.PIXELS);
        setJobStatus(initialJobStatus);
    }

    void setJobStatus(JobStatus jobStatus) {
        // No description is passed, so the icon gets no tooltip.
        setJobStatus(jobStatus, null);
    }

    /**
     * An unsupported status throws before any field changes, so the previous icon and status stay
     * in place. A null status makes the switch throw NullPointerException. On success, the new
     * child replaces the old one as composition root.
     */
    void setJobStatus(JobStatus jobStatus, String description) {
        switch (jobStatus) {
            case LOADING:
                jobStatusComponent = setLoadingIcon();
                break;
            case CORRECT:
                jobStatusComponent = setCorrectIcon(description);
                break;
            case WARNING:
                jobStatusComponent = setWarningIcon(description);
                break;
            case ERROR:
                jobStatusComponent = setErrorIcon(description);
                break;
            case BLANK:
                jobStatusComponent = setBlankIcon();
                break;
            default:
                throw new UnsupportedOperationException("not implemented job status:" + jobStatus);
        }
        currentStatus = jobStatus;
        setCompositionRoot(jobStatusComponent);
    }


    private ProgressBar setLoadingIcon() {
        ProgressBar spinner = new ProgressBar();
        spinner.setIndeterminate(true);
        return spinner;
    }

    private Label setCorrectIcon(String description) {
        return createIconLabel(Icon.YES, "correct", description);
    }

    private Label setErrorIcon(String description) {
        return createIconLabel(Icon.CLOSE, "error", description);
    }

    private Label setWarningIcon(String description) {
        return createIconLabel(Icon.WARNING, "warning", description);
    }

    /**
     * setStyleName replaces any style names the Labels factory may have set with correct, warning
     * or error. An empty or null description is not set as a tooltip.
     */
    private Label createIconLabel(Icon icon, String cssStyleName, String description) {
        Label label = Labels.labelWithIcon(icon);
        label.setStyleName(cssStyleName);
        if (StringUtils.isNotEmpty(description)) {
            label.setDescription(description);
        }
        return label;
    }

    private Label setBlankIcon() {
        return new Label();
    }

    @Override
    public String getDescription() {
        // Reads the tooltip from the current child, so it follows the last setJobStatus call
        // rather than this component's own description.
        return jobStatusComponent.getDescription();
    }

    JobStatusDto getCurrentJobStatusDto() {
        // Pairs the stored status with the current child's description.
        return new JobStatusDto(getCurrentStatus(), getDescription());
    }

    // Visibility is switched with CSS style names; the component itself stays attached.
    @Override
    public void setVisible(boolean visible) {
        // For example, setVisible(false) adds hide and removes show. The superclass method is not
        // called.
        this.addStyleName(visible ? "show" : "hide");
        this.removeStyleName(visible ? "hide" : "show");
    }

    public JobStatus getCurrentStatus() {
        return currentStatus;
    }
}
