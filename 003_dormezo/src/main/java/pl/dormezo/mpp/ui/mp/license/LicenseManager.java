package pl.dormezo.mpp.ui.mp.license;

import java.util.Collection;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

/**
 * Stores, reads, deletes and encodes licenses; save builds one from its key.
 */
public interface LicenseManager {
    HyperonLicenseDto save(String licenseKey);

    HyperonLicenseDto get(int licenseId);

    Collection<HyperonLicenseDto> getAll();

    void delete(int licenseId);

    void delete(Collection<Integer> licensesIds);

    String generateLicenseCode(int licenseId);
}
