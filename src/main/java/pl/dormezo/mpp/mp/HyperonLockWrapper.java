/*
 * Static helper that runs a Lockable action while holding the global HyperonLock, so actions run
 * through it never overlap across threads.
 */
package pl.dormezo.mpp.mp;

import java.util.function.Consumer;

import pl.dormezo.mpp.mp.watcher.Lockable;

public class HyperonLockWrapper {

	private HyperonLockWrapper() {
		throw new UnsupportedOperationException();
	}

	public static void executeWithLock(Lockable lockable, Consumer<RuntimeException> errorHandler) {
		try {
			synchronized (HyperonLock.LOCK) {
				lockable.executeAction();
			}
		} catch (RuntimeException e) {
			errorHandler.accept(e);
		}
	}
}
