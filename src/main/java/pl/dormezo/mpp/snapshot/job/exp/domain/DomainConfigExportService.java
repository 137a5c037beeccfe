/*
 * Supplies the domain element model for one profile code, restricted to a set of tag names.
 */
package pl.dormezo.mpp.snapshot.job.exp.domain;

import java.util.Set;

import pl.dormezo.mpp.snapshot.model.DomainElementsModel;

@FunctionalInterface
public interface DomainConfigExportService {
    DomainElementsModel getDomainConfiguration(String profileCode, Set<String> tagsFilter);
}
