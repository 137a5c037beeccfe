/*
 * Outbound port that removes every stored license whose id is in the given list.
 */
package io.oblevik.core.license.domain.ports.outbound;

import javax.validation.constraints.NotNull;

import java.util.List;

public interface DeleteLicensesByIdRepository {
    void deleteAllById(@NotNull List<Integer> ids);
}
