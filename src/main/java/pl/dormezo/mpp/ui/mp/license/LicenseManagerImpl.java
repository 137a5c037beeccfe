/*
 * Adapts the license module to the LicenseManager calls made by the license screens. Calls that
 * change or encode a license wrap their argument in a request DTO built with its builder, pass it
 * to LicenseService and unwrap one field of the response. Reads go straight to
 * LicenseQueryRepository. Apart from the three injected collaborators no state is kept, so calls
 * need no particular order.
 */
package pl.dormezo.mpp.ui.mp.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import io.oblevik.core.license.application.services.LicenseService;
import io.oblevik.core.license.application.services.dto.ActivateLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.DeactivateLicensesRequestDto;
import io.oblevik.core.license.application.services.dto.EncodeLicenseRequestDto;
import io.oblevik.core.license.application.services.dto.LicenseDto;
import io.oblevik.core.license.domain.events.LicenseDomainEvent;
import io.oblevik.core.license.query.LicenseQueryRepository;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Runs the license screens on the license module: its use cases change licenses, its query
 * repository reads them. Every license event (activated, deactivated, active license failing
 * verification) refreshes the license info.
 */
@Service
public class LicenseManagerImpl implements LicenseManager {

    private static final Logger log = LoggerFactory.getLogger(LicenseManagerImpl.class);

    private final LicenseService licenseService;
    private final LicenseQueryRepository licenseQueryRepository;
    private final EventBusGlobal eventBus;

    @Autowired
    public LicenseManagerImpl(LicenseService licenseService,
                              LicenseQueryRepository licenseQueryRepository,
                              EventBusGlobal eventBus) {
        this.licenseService = licenseService;
        this.licenseQueryRepository = licenseQueryRepository;
        this.eventBus = eventBus;
    }

    /**
     * Only a key that decodes and passes signature verification is stored; any other key is refused
     * with an exception and nothing is saved.
     */
    @Override
    public LicenseDto save(String licenseKey) {
        log.debug("creating license from key:{}", licenseKey);
        // The activate response is unwrapped to its LicenseDto, and that result is what the caller
        // gets back.
        LicenseDto license = licenseService.activate(ActivateLicenseRequestDto.builder().license(licenseKey).build()).getLicenseDto();
        log.debug("created license from key:{} is:{}", licenseKey, license);
        return license;
    }

    /**
     * Returns null for an unknown id.
     */
    @Override
    public LicenseDto get(int licenseId) {
        return licenseQueryRepository.findById(licenseId).orElse(null);
    }

    @Override
    public Collection<LicenseDto> getAll() {
        // The repository's collection is returned as is, without copying or sorting.
        return licenseQueryRepository.findAll();
    }

    @Override
    public void delete(int licenseId) {
        // A single id becomes a one-element list, so both delete paths send the same kind of
        // deactivate request.
        delete(Collections.singletonList(licenseId));
    }

    @Override
    public void delete(Collection<Integer> licensesIds) {
        // Deleting is a deactivate request. The ids are copied into a new ArrayList, so any
        // Collection can be passed and later changes to the caller's collection do not reach the
        // request.
        licenseService.deactivate(DeactivateLicensesRequestDto.builder().ids(new ArrayList<>(licensesIds)).build());
    }

    @Override
    public String generateLicenseCode(int licenseId) {
        // The encode response is unwrapped to its encoded license string.
        return licenseService.encode(EncodeLicenseRequestDto.builder().licenseId(licenseId).build()).getEncodedLicense();
    }

    @EventListener
    public void onLicenseEvent(LicenseDomainEvent event) {
        // The event's details are not read; every event becomes the same refresh event on the UI
        // bus.
        this.eventBus.fireEvent(Event.refreshLicenseInfo());
    }
}
