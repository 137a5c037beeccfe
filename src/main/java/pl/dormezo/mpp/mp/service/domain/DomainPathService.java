/*
 * Declares giving the service a domain cache, then listing domain paths for a profile code.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.Collection;

import io.oblevik.runtime.core.domain.DomainCache;

public interface DomainPathService {

    void setup(DomainCache domainCache);

    Collection<String> getAll(String profileCode);
}
