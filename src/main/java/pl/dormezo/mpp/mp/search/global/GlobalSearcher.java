/*
 * Contract for starting a global search under a job id with a configuration, one or several
 * listeners and a profile code, returning a Future that completes without a value.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.Collection;
import java.util.concurrent.Future;

import pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchConfiguration;

public interface GlobalSearcher {
	Future<Void> search(int globalSearchJobId, GlobalSearchConfiguration globalSearchConfiguration, GlobalSearchListener searchListener, String currentProfileCode);

	Future<Void> search(int globalSearchJobId, GlobalSearchConfiguration globalSearchConfiguration, Collection<GlobalSearchListener> searchListeners, String currentProfileCode);
}
