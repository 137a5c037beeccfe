/*
 * Replaces the cells of parameter search results that point into external storage with the values
 * stored there. For each entry whose parameter has external storage, the output columns of
 * external levels are scanned for references written as "@" followed by digits. All distinct ids
 * from all rows are fetched in a single DAO call, and the values are then written back into each
 * row's array in place. Callers see the change through the same entry objects they passed in.
 */
package pl.dormezo.mpp.mp.search.global;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageSearchDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;

@Component
class GlobalSearchExternalStorageResolver {

    private static final Logger log = LoggerFactory.getLogger(GlobalSearchExternalStorageResolver.class);
    private final ParamCacheManager pcm;
    private final ExternalStorageSearchDao externalStorageSearchDao;

    @Autowired
    GlobalSearchExternalStorageResolver(ParamCacheManager pcm,
                                        ExternalStorageSearchDao externalStorageSearchDao) {
        this.pcm = pcm;
        this.externalStorageSearchDao = externalStorageSearchDao;
    }

    /**
     * Only rows with at least one reference are kept, in encounter order. Ids repeated across rows
     * collapse in the set, so the DAO is asked for each id once.
     */
    void resolveExternalCells(Collection<ParameterEntryDto> entries) {
        Map<ParameterEntryDto, List<ExternalCell>> rowsToResolve = new LinkedHashMap<>();
        Set<Integer> externalIds = new HashSet<>();
        for (ParameterEntryDto entry : entries) {
            List<ExternalCell> cells = findExternalCells(entry);
            if (!cells.isEmpty()) {
                rowsToResolve.put(entry, cells);
                cells.forEach(cell -> externalIds.add(cell.externalId()));
            }
        }
        // With no references found, the DAO is never called.
        if (externalIds.isEmpty()) {
            return;
        }
        Map<Integer, String> values = externalStorageSearchDao.findValues(externalIds);
        log.debug("resolving {} external storage cells in {} search result rows",
                externalIds.size(), rowsToResolve.size());
        rowsToResolve.forEach((entry, cells) -> applyResolvedValues(entry, cells, values));
    }

    private List<ExternalCell> findExternalCells(ParameterEntryDto entry) {
        // A null parameter id, or an id the cache does not know, yields no cells.
        ParameterDto parameter = entry.getParameterId() == null ? null : pcm.get(entry.getParameterId());
        if (parameter == null || !parameter.hasExternalStorage()) {
            return List.of();
        }
        String[] columns = entry.getRow();
        List<ExternalCell> cells = new ArrayList<>();
        // Output columns follow the input columns. For example, with 2 input levels and 3 output
        // levels, the outputs sit at indexes 2, 3 and 4.
        int columnIndex = parameter.getInputLevelCount();
        for (OutputLevelDto level : parameter.getOutputLevels()) {
            // Rows shorter than the level list are tolerated; the missing columns are just
            // skipped.
            if (level.isExternal() && columnIndex < columns.length) {
                var externalId = externalId(columns[columnIndex]);
                if (externalId != null) {
                    cells.add(new ExternalCell(columnIndex, externalId));
                }
            }
            // The index advances for every output level, external or not, so it stays aligned with
            // the row.
            columnIndex++;
        }
        return cells;
    }

    private void applyResolvedValues(ParameterEntryDto entry, List<ExternalCell> cells,
                                     Map<Integer, String> values) {
        String[] columns = entry.getRow();
        for (ExternalCell cell : cells) {
            String value = values.get(cell.externalId());
            // An id the DAO returned no value for keeps its original "@" text.
            if (value != null) {
                columns[cell.columnIndex()] = value;
            }
        }
    }

    private Integer externalId(String cell) {
        if (!StringUtils.startsWith(cell, "@")) {
            return null;
        }
        String id = cell.substring("@".length());
        return StringUtils.isNumeric(id) ? Integer.valueOf(id) : null;
    }

    /**
     * Pairs the row position to overwrite with the storage id to look up.
     */
    private record ExternalCell(int columnIndex, int externalId) {
    }
}
