/*
 * Collects result messages tagged OK, WARN or ERROR and tracks one overall status that only
 * escalates, from OK to WARN to ERROR, as messages or other results are added. Each add method
 * first updates the overall status and then appends the message, and the with variants return this
 * so calls can be chained. Other results are merged through add. The filtered message views and
 * the status checks are worked out on demand from the one shared message list.
 */
package pl.dormezo.mpp.integration.model.objects.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import static pl.dormezo.mpp.integration.model.objects.result.ResultStatus.OK;
import static pl.dormezo.mpp.integration.model.objects.result.ResultStatus.WARN;

public class HyperonApiResult {

    /**
     * Empty message lists are left out of the JSON output.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    protected List<ResultInfo> messages = new ArrayList<>();
    /**
     * Starts as OK, so a result with no messages counts as positive.
     */
    protected ResultStatus overallStatus = OK;

    public HyperonApiResult withPositiveMessage(String message) {
        addPositiveMessage(message);
        return this;
    }

    public void addPositiveMessage(String message) {
        resolveOverallResultStatus(OK);
        messages.add(new ResultInfo(OK, message));
    }

    public HyperonApiResult withWarningMessage(String message) {
        addWarningMessage(message);
        return this;
    }

    public void addWarningMessage(String message) {
        resolveOverallResultStatus(WARN);
        messages.add(new ResultInfo(WARN, message));
    }

    public HyperonApiResult withErrorMessage(String message) {
        addErrorMessage(message);
        return this;
    }

    public void addErrorMessage(String message) {
        resolveOverallResultStatus(ResultStatus.ERROR);
        messages.add(new ResultInfo(ResultStatus.ERROR, message));
    }

    /**
     * Escalation rule: OK never changes the status, WARN replaces anything but ERROR, and ERROR
     * always wins. For example, warning, error, warning leaves ERROR. Any other value throws, and
     * a null status fails on the switch.
     */
    private void resolveOverallResultStatus(ResultStatus status) {
        switch (status) {
            case OK:
                break;
            case WARN:
                if (overallStatus == ResultStatus.ERROR) {
                    break;
                } else {
                    overallStatus = status;
                }
                break;
            case ERROR:
                overallStatus = status;
                break;
            default:
                throw new IllegalArgumentException(status + " not implemented!");
        }
    }

    /**
     * Appends the other result's messages after this one's. It then escalates this status once by
     * the other's overall status, not message by message.
     */
    public HyperonApiResult add(HyperonApiResult resultToAdd) {
        this.messages.addAll(resultToAdd.getMessages());
        this.resolveOverallResultStatus(resultToAdd.getOverallStatus());
        return this;
    }

    @JsonIgnore
    public List<ResultInfo> getWarningMessages() {
        return findMessages(WARN);
    }

    @JsonIgnore
    public List<ResultInfo> getPositiveMessages() {
        return findMessages(OK);
    }

    @JsonIgnore
    public List<ResultInfo> getErrorMessages() {
        return findMessages(ResultStatus.ERROR);
    }

    /**
     * Builds a new list on each call and keeps insertion order, so changing the returned list does
     * not touch the stored messages.
     */
    private List<ResultInfo> findMessages(ResultStatus status) {
        List<ResultInfo> foundResults = new ArrayList<>();
        for (ResultInfo message : messages) {
            if (message.getStatus() == status) {
                foundResults.add(message);
            }
        }
        return foundResults;
    }

    @JsonIgnore
    public boolean isPositiveResult() {
        return overallStatus == OK;
    }

    @JsonIgnore
    public boolean isWarningResult() {
        return overallStatus == WARN;
    }

    @JsonIgnore
    public boolean isErrorResult() {
        return overallStatus == ResultStatus.ERROR;

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HyperonApiResult{").append(overallStatus).append(")").append("\n");
        sb.append("messages:\n");
        for (int i = 0; i < messages.size(); i++) {
            sb.append(i).append(": ").append(messages.get(i)).append("\n");
        }
        return sb.toString();
    }

    public ResultStatus getOverallStatus() {
        return overallStatus;
    }

    public List<ResultInfo> getMessages() {
        return messages;
    }
}
