/*
 * Presents both license queries as one type by implementing both interfaces and forwarding each
 * call to the query object passed to its constructor, so callers depend on a single object while
 * each lookup stays in its own class.
 */
package io.oblevik.core.license.query;

import io.oblevik.core.license.application.services.dto.LicenseDto;

import javax.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

public class LicenseQueryRepository implements FindByIdQuery, FindAllQuery {

    private final FindByIdQuery findLicenseByIdQuery;
    private final FindAllQuery findAllQuery;

    @Override
    @NotNull
    public Optional<LicenseDto> findById(@NotNull Integer id) {
        return findLicenseByIdQuery.findById(id);
    }

    @Override
    @NotNull
    public List<LicenseDto> findAll() {
        return findAllQuery.findAll();
    }

    public LicenseQueryRepository(FindByIdQuery findLicenseByIdQuery, FindAllQuery findAllQuery) {
        this.findLicenseByIdQuery = findLicenseByIdQuery;
        this.findAllQuery = findAllQuery;
    }
}
