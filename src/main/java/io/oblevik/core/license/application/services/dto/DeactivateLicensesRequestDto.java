/*
 * Holds a list of integer ids, set through Lombok's builder and accessors.
 */
package io.oblevik.core.license.application.services.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class DeactivateLicensesRequestDto {
    private List<Integer> ids;
}
