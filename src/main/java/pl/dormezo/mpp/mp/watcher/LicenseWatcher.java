/*
 * Periodically checks which license the repository reports as active for today, verifies its
 * signature, and keeps ActiveLicenseHolder and registered listeners in step with the result. Each
 * scheduled watch run does work only after start() has set the enabled flag, and stop() clears it
 * again. A run goes through checkActiveLicenses, which fetches via findActiveLicense and now(),
 * then either deactivates, only prints a verification failure, or installs a newly found license.
 * The enabled flag and the listener list are shared between the scheduler thread and callers of
 * start, stop, register and unregister.
 */
package pl.dormezo.mpp.mp.watcher;

import java.sql.Date;
import java.util.Calendar;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;
import pl.dormezo.hyperon.runtime.license.LicenseDateCalculator;
import pl.dormezo.hyperon.runtime.license.LicensePrintUtils;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureService;
import pl.dormezo.hyperon.runtime.license.LicenseSignatureServiceImpl;
import pl.dormezo.mpp.domain.license.db.LicenseConverter;
import pl.dormezo.mpp.mp.dao.license.LicenseRepository;
import pl.dormezo.mpp.mp.manager.ActiveLicenseHolder;

@Service
public class LicenseWatcher {

    private static final Logger log = LoggerFactory.getLogger(LicenseWatcher.class);

    private static final int INITIAL_DELAY_SEC = 10;

    /**
     * 300 s becomes 300000 ms, so runs are about five minutes apart, measured from the end of the
     * previous run.
     */
    private static final int FIXED_DELAY_SEC = 300;

    private LicenseRepository licenseRepository;

    private ActiveLicenseHolder activeLicenseHolder;

    private LicenseConverter licenseConverter;

    private LicenseSignatureService licenseSignatureService;

    private Collection<ActiveLicenseListener> listeners;

    /**
     * Written by start/stop and read on the scheduler thread; volatile makes a change visible to
     * the next run without locking.
     */
    private volatile boolean enabled;

    @Autowired
    public LicenseWatcher(LicenseRepository licenseRepository, ActiveLicenseHolder activeLicenseHolder) {
        this.licenseRepository = licenseRepository;
        this.activeLicenseHolder = activeLicenseHolder;

        licenseConverter = new LicenseConverter();
        // Built here rather than injected; setLicenseSignatureService can replace it afterwards.
        licenseSignatureService = new LicenseSignatureServiceImpl();
        // Copy-on-write lets register/unregister run while a notification loop iterates over its
        // own snapshot.
        listeners = new CopyOnWriteArrayList<>();
    }

    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        try {
            // When disabled the run is skipped, but the schedule keeps firing, so start() takes
            // effect at the next tick.
            if (enabled) {
                log.debug("checking active licenses");
                checkActiveLicenses();
                log.debug("checking active licenses finished");
            }
        } catch (RuntimeException e) {
            // Any runtime failure of a check is logged here instead of propagating out of the
            // scheduled method.
            log.error("", e);
        }
    }

    private void checkActiveLicenses() {
        HyperonLicenseDto foundActiveLicense = findActiveLicense();
        HyperonLicenseDto currentActiveLicense = activeLicenseHolder.getActiveLicense().orElse(null);

        // With no license found, deactivation and listener notification happen on every run, not
        // only on the first run after a change.
        if (foundActiveLicense == null) {
            deactivateLicense();
            LicensePrintUtils.printNoValidLicenseInformation();
        } else if (!licenseSignatureService.verify(foundActiveLicense)) {
            LicensePrintUtils.printLicenseNotVerifiedInformation(foundActiveLicense);
        } else if (isNewActiveLicense(currentActiveLicense, foundActiveLicense)) {
            setNewActiveLicense(foundActiveLicense);
            LicensePrintUtils.printLicenseInformation(foundActiveLicense);
        }
    }

    private HyperonLicenseDto findActiveLicense() {
        // The lookup date is the day from now(), so the repository is queried per day rather than
        // per instant.
        HyperonLicenseDto activeLicense = licenseConverter.toDto(licenseRepository.getActiveLicense(now()));

        if (Objects.isNull(activeLicense)) {
            log.debug("active license not found");
        } else {
            log.debug("found active license with id:{}", activeLicense.getId());
        }

        return activeLicense;
    }

    private Date now() {
        // Passes the current calendar through LicenseDateCalculator.resetTime before turning it
        // into a java.sql.Date.
        Calendar c = LicenseDateCalculator.resetTime(Calendar.getInstance());
        return new Date(c.getTimeInMillis());
    }

    private boolean isNewActiveLicense(HyperonLicenseDto currentActiveLicense, HyperonLicenseDto foundActiveLicense) {
        // What counts as a change depends on how HyperonLicenseDto defines equals; an empty holder
        // always counts as new.
        return currentActiveLicense == null || !currentActiveLicense.equals(foundActiveLicense);
    }

    public void start() {
        enabled = true;
        log.info("license watcher started");
    }

    public void stop() {
        enabled = false;
        log.info("license watcher stopped");
    }

    private void deactivateLicense() {
        // Only the debug log depends on a license being present; deactivation and notifications
        // below run either way.
        activeLicenseHolder.getActiveLicense()
                .ifPresent(activeLicense -> log.debug("deactivating license, id:{}", activeLicense.getId()));
        activeLicenseHolder.deactivateLicense();

        for (ActiveLicenseListener listener : listeners) {
            listener.licenseDeactivated();
        }
    }

    private void setNewActiveLicense(HyperonLicenseDto activeLicense) {
        log.debug("setting new active license, id:{}", activeLicense.getId());
        // The holder is updated before listeners are called, so a listener reading the holder sees
        // the new license.
        activeLicenseHolder.setActiveLicense(activeLicense);

        for (ActiveLicenseListener listener : listeners) {
            listener.licenseActivated(activeLicense);
        }
    }

    public void register(ActiveLicenseListener licenseListener) {
        log.trace("registering listener:{}", licenseListener);
        // No duplicate check: a listener added twice is notified twice, and each unregister
        // removes one occurrence.
        listeners.add(licenseListener);
    }

    public void unregister(ActiveLicenseListener licenseListener) {
        log.trace("unregistering listener:{}", licenseListener);
        listeners.remove(licenseListener);
    }

    public void setLicenseSignatureService(LicenseSignatureService licenseSignatureService) {
        // Takes effect from the next scheduled check onward.
        this.licenseSignatureService = licenseSignatureService;
    }
}
