/*
 * Result of a service call, made of a status code (SUCCESS 1 or ERROR 0) and a message text. Both
 * are set at construction and exposed through getters only.
 */
package pl.dormezo.mpp.integration.model.objects;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;

@Getter
public class MpServiceResult {

    public static final int SUCCESS = 1, ERROR = 0;

    private int result;

    @ApiModelProperty(example = "everything imported successfully")
    private String messages;

    /**
     * Leaves result at 0, which equals ERROR, and messages at null.
     */
    public MpServiceResult() {
    }

    public MpServiceResult(int result, String messages) {
        this.result = result;
        this.messages = messages;
    }
}
