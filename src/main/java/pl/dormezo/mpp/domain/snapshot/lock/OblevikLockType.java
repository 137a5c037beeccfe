package pl.dormezo.mpp.domain.snapshot.lock;

/**
 * Persisted by name in OblevikLock.type; constants must not be renamed.
 */
public enum OblevikLockType {
  IMPORT_SNAPSHOT
}
