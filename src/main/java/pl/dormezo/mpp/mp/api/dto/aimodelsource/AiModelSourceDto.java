/*
 * Holds an uploaded model file's bytes, name and upload time together with its parameter.
 */
package pl.dormezo.mpp.mp.api.dto.aimodelsource;

import java.time.LocalDateTime;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public record AiModelSourceDto(ParameterDto parameter, String fileName,
                               LocalDateTime uploadDate, byte[] model) {

    /**
     * The parameter is not checked; only name, date and bytes must be non-null.
     */
    public boolean isFilled() {
        return this.fileName != null && this.uploadDate != null && this.model != null;
    }
}
