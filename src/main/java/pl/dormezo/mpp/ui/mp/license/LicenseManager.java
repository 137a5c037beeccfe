/*
 * Declares licence operations keyed by integer id: save from a licence key, fetch one or all,
 * delete one or many, and generate a code.
 */
package pl.dormezo.mpp.ui.mp.license;

import java.util.Collection;

import io.oblevik.core.license.application.services.dto.LicenseDto;

public interface LicenseManager {
    LicenseDto save(String licenseKey);

    LicenseDto get(int licenseId);

    Collection<LicenseDto> getAll();

    void delete(int licenseId);

    void delete(Collection<Integer> licensesIds);

    String generateLicenseCode(int licenseId);
}
