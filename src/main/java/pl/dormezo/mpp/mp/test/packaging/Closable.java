/*
 * Lets implementers close a possibly null resource without throwing; close failures are only
 * logged at debug level.
 */
package pl.dormezo.mpp.mp.test.packaging;

import java.io.Closeable;

import org.slf4j.Logger;

public interface Closable {
	default void closeQuietly(Closeable closeable, Logger log) {
		// Catching Exception also swallows runtime exceptions from close, not just IOException.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception ex) {
			log.debug("Error to close resource", ex);
		}
	}
}
