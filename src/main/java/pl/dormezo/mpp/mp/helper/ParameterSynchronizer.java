/*
 * Copies the state of one Parameter onto another in place. sync first logs both parameters, then
 * copies scalar, external-source and auto-refresh fields from next to curr, and finally replaces
 * curr's input levels, output levels and categories with next's. curr keeps its identity, and only
 * the copied fields and collections change. Both arguments must be non-null because print
 * dereferences them before any copy.
 */
package pl.dormezo.mpp.mp.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.InputLevel;
import pl.dormezo.mpp.domain.mp.OutputLevel;
import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.Tag;

/**
 * Przepisuje stan parametru next (wraz z poziomami i kategoriami) do istniejącego parametru curr.
 */
@Component
public class ParameterSynchronizer {

    private static final Logger log = LoggerFactory.getLogger(ParameterSynchronizer.class);

    public void sync(Parameter curr, Parameter next) {
        log.debug("enter sync");
        print("curr", curr);
        print("next", next);

        // Fields not listed here keep their values on curr.
        curr.setName(next.getName());
        curr.setLabel(next.getLabel());
        curr.setDescription(next.getDescription());
        curr.setSort(next.getSort());
        curr.setNullable(next.isNullable());
        curr.setDictionary(next.isDictionary());
        curr.setCacheable(next.isCacheable());
        curr.setArchive(next.isArchive());
        curr.setLastUpdate(next.getLastUpdate());
        curr.setDigest(next.getDigest());
        curr.setSlave(next.isSlave());
        curr.setMasterName(next.getMasterName());
        curr.setDistinct(next.isDistinct());

        curr.setExternalSource(next.isExternalSource());
        curr.setExternalInMemQuery(next.getExternalInMemQuery());
        curr.setExternalNonMemQuery(next.getExternalNonMemQuery());
        curr.setExternalDataSource(next.getExternalDataSource());
        curr.setAutoRefresh(next.isAutoRefresh());
        curr.setAutoRefreshPeriod(next.getAutoRefreshPeriod());
        rewriteLevels(curr, next);
        rewriteTags(curr, next);

    }

    private void rewriteLevels(Parameter currentParameter, Parameter nextParameter) {
        // The collections are cleared and refilled rather than reassigned, so curr keeps its own
        // collection instances. Each element goes through the add methods, so any extra work they
        // do also runs.
        currentParameter.getInputParameterLevels().clear();
        for (InputLevel level : nextParameter.getInputParameterLevels()) {
            currentParameter.addInputLevel(level);
        }

        currentParameter.getOutputParameterLevels().clear();
        for (OutputLevel level : nextParameter.getOutputParameterLevels()) {
            currentParameter.addOutputLevel(level);
        }
    }

    private void rewriteTags(Parameter currentParameter, Parameter nextParameter) {
        // Same clear-then-add pattern as the levels: next's categories fully replace curr's, so an
        // empty set on next leaves curr with none.
        currentParameter.getCategories().clear();
        for (Tag cat : nextParameter.getCategories()) {
            currentParameter.addCategory(cat);
        }
    }

    private void print(String message, Parameter p) {
        log.debug("{}: \n{}{}", message, p, p.getAllParameterLevels());
    }

}
