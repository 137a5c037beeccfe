package pl.dormezo.mpp.ui.mp.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.hyperon.runtime.license.LicenseDateCalculator;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureService;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureServiceImpl;
import pl.dormezo.hyperon.runtime.license.VerificationException;
import pl.dormezo.mpp.domain.license.LicenseExtractor;
import pl.dormezo.mpp.domain.license.LicenseUtil;
import pl.dormezo.mpp.domain.license.MalformedLicenseException;
import pl.dormezo.mpp.domain.license.db.License;
import pl.dormezo.mpp.domain.license.db.LicenseConverter;
import pl.dormezo.mpp.mp.dao.license.LicenseRepository;
import pl.dormezo.mpp.mp.manager.ActiveLicenseHolder;
import pl.dormezo.mpp.mp.watcher.ActiveLicenseListener;
import pl.dormezo.mpp.mp.watcher.LicenseWatcher;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.event.Event;

/**
 * Also registers as a watcher listener, so activation changes made by the watcher refresh the
 * license info too.
 */
@Service
public class LicenseManagerImpl implements LicenseManager, ActiveLicenseListener {

    private static final Logger log = LoggerFactory.getLogger(LicenseManagerImpl.class);

    private final LicenseRepository licenseRepository;
    private final ActiveLicenseHolder activeLicenseHolder;
    private final EventBusGlobal eventBus;
    private final LicenseWatcher licenseWatcher;
    private final LicenseSignatureService licenseSignatureService;
    private final LicenseConverter converter;

    @Autowired
    public LicenseManagerImpl(LicenseRepository licenseRepository,
                              ActiveLicenseHolder activeLicenseHolder,
                              EventBusGlobal eventBus,
                              LicenseWatcher licenseWatcher) {
        this.licenseRepository = licenseRepository;
        this.activeLicenseHolder = activeLicenseHolder;
        this.eventBus = eventBus;
        this.licenseWatcher = licenseWatcher;
        this.licenseSignatureService = new LicenseSignatureServiceImpl();
        this.converter = new LicenseConverter();
    }

    @PostConstruct
    public void init() {
        // Registers only after injection completes, so the watcher never calls back into a
        // half-built bean.
        this.licenseWatcher.register(this);
    }

    @Override
    public HyperonLicenseDto save(String licenseKey) {
        log.debug("creating license from key:{}", licenseKey);
        LicenseExtractor licenseExtractor = new LicenseExtractor();
        HyperonLicenseDto license = licenseExtractor.extract(licenseKey);

        if (license == null) {
            log.debug("could not convert key to license, key:{}", licenseKey);
            throw new MalformedLicenseException("could not extract license from key:" + licenseKey);
        }

        // Only licenses that pass signature verification are stored. A key that extracts to null
        // throws MalformedLicenseException, and a key that fails verification throws
        // VerificationException; neither is saved.
        if (this.licenseSignatureService.verify(license)) {
            License licenseModel = converter.toModel(license);
            // Converts the entity returned by save, so the result reflects what the repository
            // stored.
            license = converter.toDto(licenseRepository.save(licenseModel));
            // A license whose date range is not currently active is saved but does not replace the
            // active license.
            if (LicenseDateCalculator.isActive(license.getValidFrom(), license.getValidTo())) {
                this.setActiveLicense(license);
            }

            log.debug("created license from key:{} is:{}", licenseKey, license);
            return license;
        }

        log.debug("negative verification status, license Key:{}", licenseKey);
        throw new VerificationException("negative verification status. license key:" + licenseKey);
    }

    private void setActiveLicense(HyperonLicenseDto license) {
        this.activeLicenseHolder.setActiveLicense(license);
        this.fireRefreshEvent();
    }

    @Override
    public HyperonLicenseDto get(int licenseId) {
        // Returns null for an unknown id.
        return licenseRepository.findById(licenseId)
                .map(converter::toDto)
                .orElse(null);
    }

    @Override
    public Collection<HyperonLicenseDto> getAll() {
        Collection<HyperonLicenseDto> licenseDtos = new ArrayList<>();
        for (License license : licenseRepository.findAll()) {
            licenseDtos.add(converter.toDto(license));
        }
        return licenseDtos;
    }

    @Override
    public void delete(int licenseId) {
        delete(Collections.singletonList(licenseId));
    }

    @Override
    public void delete(Collection<Integer> licensesIds) {
        // Clears the active license before its row is deleted, so the holder never keeps a license
        // that is gone.
        this.activeLicenseHolder.getActiveLicense()
                .filter(license -> licensesIds.contains(license.getId()))
                .ifPresent(license -> this.deactivateLicense());
        licenseRepository.deleteByIdIn(new ArrayList<>(licensesIds));
    }

    @Override
    public String generateLicenseCode(int licenseId) {
        // A JAXBException is only logged, and the method then returns null.
        HyperonLicenseDto license = this.get(licenseId);
        try {
            return LicenseUtil.encodeToBase64(license);
        } catch (JAXBException e) {
            log.error("", e);
        }
        return null;
    }

    private void deactivateLicense() {
        this.activeLicenseHolder.deactivateLicense();
        this.fireRefreshEvent();
    }

    /**
     * These callbacks only fire the refresh event; the holder is not changed here.
     */
    @Override
    public void licenseActivated(HyperonLicenseDto license) {
        this.fireRefreshEvent();
    }

    @Override
    public void licenseDeactivated() {
        this.fireRefreshEvent();
    }

    private void fireRefreshEvent() {
        this.eventBus.fireEvent(Event.refreshLicenseInfo());
    }
}
