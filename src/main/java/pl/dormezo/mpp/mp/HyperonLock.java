package pl.dormezo.mpp.mp;

/**
 * Single global lock object used to synchronize modifications of Hyperon objects between threads.
 */
public enum HyperonLock {
	/**
	 * As a single enum constant, this is one shared monitor object for every caller that
	 * synchronizes on it.
	 */
	LOCK;
}
