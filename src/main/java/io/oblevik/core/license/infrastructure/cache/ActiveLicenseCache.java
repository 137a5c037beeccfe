/*
 * Holds at most one signed license in memory, with a single lock guarding every read, write and
 * invalidation so they never interleave. The save proxy fills it and the find-active proxy reads
 * it before it asks the store. The entry is cleared when a deleted id or a failed-verification
 * event matches the cached license's id.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.events.ActiveLicenseVerificationFailedEvent;
import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NoArgsConstructor;

import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@NoArgsConstructor
class ActiveLicenseCache {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Null means nothing is cached.
     */
    private SignedLicense license;

    Optional<SignedLicense> get() {
        lock.lock();
        try {
            return Optional.ofNullable(license);
        } finally {
            lock.unlock();
        }
    }

    void set(SignedLicense license) {
        lock.lock();
        try {
            this.license = license;
        } finally {
            lock.unlock();
        }
    }

    public void invalidate(List<Integer> ids) {
        lock.lock();
        try {
            ids.forEach(this::tryInvalidCache);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs in the before-commit phase, so the entry is dropped while the transaction that reported
     * the failed verification is still open.
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onActiveLicenseVerificationFailed(ActiveLicenseVerificationFailedEvent event) {
        lock.lock();
        try {
            tryInvalidCache(event.getLicenseId());
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller must hold the lock. An empty cache returns early, but a null id would throw on
     * equals. Example: with cached id 5, ids [3, 5] clear the entry at the second element.
     */
    private void tryInvalidCache(Integer licenseId) {
        if (license == null) return;

        if (licenseId.equals(license.getId())) {
            license = null;
        }
    }
}
