/*
 * Result of an entry operation that adds a parameter id and a list of entry ids to the parent's
 * status and messages. The with* methods set a value and return this same object, so calls can be
 * chained in any order. Jackson leaves out a zero id and a null or empty id list, and toString
 * follows the same rule for the list.
 */
package pl.dormezo.mpp.integration.model.parameterentry.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.List;

import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;

public class HyperonParameterEntryApiResult extends HyperonApiResult {

    /**
     * NON_DEFAULT leaves the id out of the JSON when it is 0, which is the value an int field
     * keeps if nothing sets it.
     */
    @JsonInclude(Include.NON_DEFAULT)
    @ApiModelProperty(example = "12345")
    private int parameterId;

    /**
     * NON_EMPTY leaves the property out when the list is null or has no elements.
     */
    @JsonInclude(Include.NON_EMPTY)
    @ApiModelProperty(example = "[123, 456, 789]")
    private List<Integer> entriesIds;


    /**
     * Sets the id and returns this object, so a chain such as
     * withParameterId(12345).withEntries(ids) builds one result.
     */
    public HyperonParameterEntryApiResult withParameterId(int parameterId) {
        this.setParameterId(parameterId);
        return this;
    }

    public HyperonParameterEntryApiResult withEntries(List<Integer> entriesIds) {
        this.setEntriesIds(entriesIds);
        return this;
    }

    /**
     * Each message override calls the parent and returns this type, so a chain can keep calling
     * withEntries after adding a message.
     */
    @Override
    public HyperonParameterEntryApiResult withPositiveMessage(String message) {
        super.withPositiveMessage(message);
        return this;
    }

    @Override
    public HyperonParameterEntryApiResult withWarningMessage(String message) {
        super.withWarningMessage(message);
        return this;
    }

    @Override
    public HyperonParameterEntryApiResult withErrorMessage(String message) {
        super.withErrorMessage(message);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output has the status line, then the messages numbered from 0, then the id, which is
        // always printed even when it is 0.
        sb.append("HyperonApiResult(").append(overallStatus).append(")").append("\n");
        sb.append("messages:\n");
        for(int i = 0; i < messages.size(); i++) {
            sb.append(i).append(": ").append(messages.get(i)).append("\n");
        }
        sb.append("parameterId:").append(parameterId).append("\n");

        // The list is printed only when it is non-empty, matching the JSON rule. For example, ids
        // 1 and 2 add the line "entriesIds:[1, 2]", while null or an empty list adds nothing.
        if(entriesIds!=null && !entriesIds.isEmpty()) {
            sb.append("entriesIds:").append(Arrays.toString(entriesIds.toArray())).append("\n");
        }

        return sb.toString();
    }

    public void setParameterId(int parameterId) {
        this.parameterId = parameterId;
    }

    public void setEntriesIds(List<Integer> entriesIds) {
        this.entriesIds = entriesIds;
    }

    public int getParameterId() {
        return parameterId;
    }

    public List<Integer> getEntriesIds() {
        return entriesIds;
    }
}
