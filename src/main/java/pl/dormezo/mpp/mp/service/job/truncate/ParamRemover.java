/*
 * Removes archived parameters and their data in steps that the caller drives. findToRemove lists
 * archived parameters last updated before a safety cutoff. For each of them, the caller can delete
 * the external storage values referenced by its external output levels, then delete its entries in
 * chunks, and finally drop the emptied parameter. Each removal step is marked transactional, so
 * each runs in its own transaction when called through the Spring proxy.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.system.conf.Period;
import pl.dormezo.mpp.system.conf.PeriodType;

@Service
public class ParamRemover {

    private static final Logger log = LoggerFactory.getLogger(ParamRemover.class);

    /**
     * The age a parameter must exceed before it is removed: two days, unless the four-argument
     * constructor supplies another period.
     */
    private final Period safetyPeriod;

    private ParamTruncateDao dao;
    private ExternalStorageRepository externalStorageRepository;
    private ParameterLevelService levelService;

    /**
     * Passed to Printer.print when the found parameters are logged.
     */
    private static final int MAX_DUMP_SIZE = 200;

    @Autowired
    public ParamRemover(ParamTruncateDao dao, ParameterLevelService levelService,
                        ExternalStorageRepository externalStorageRepository) {
        this.dao = dao;
        this.externalStorageRepository = externalStorageRepository;
        this.levelService = levelService;
        this.safetyPeriod = new Period(PeriodType.DAY, 2);
    }

    public ParamRemover(ParamTruncateDao dao, ParameterLevelService levelService,
                        ExternalStorageRepository externalStorageRepository, Period period) {
        this.dao = dao;
        this.externalStorageRepository = externalStorageRepository;
        this.levelService = levelService;
        this.safetyPeriod = period;
    }

    public List<ParameterDto> findToRemove(Date sysdate) {
        Date maxLastUpdate = safetyPeriod.before(sysdate);
        log.debug("finding params to remove, maxLastUpdate={}", maxLastUpdate);
        List<ParameterDto> archived = dao.findArchiveParams(maxLastUpdate);
        // levelService receives the found list before it is returned; removeExternalEntries later
        // reads the levels of the DTO it gets through getLevelCount and getLevel.
        levelService.populateParametersLevels(archived);

        log.debug("found params to remove: {}", Printer.print(archived, "to remove", ParamRemover.MAX_DUMP_SIZE, null));
        return archived;
    }

    @Transactional
    public void removeExternalEntries(final ParameterDto parameter, int count) {
        // The notifier is built with no listener and with count as the total.
        IntegerProgressListener.ProgressNotifier progressNotifier = new IntegerProgressListener.ProgressNotifier(null, count);
        // The DAO hands the parameter's entries to this action batch by batch while it reads them.
        IAfterReadRowsAction action = new RemoveExternalValuesAction(parameter);
        dao.removeParamExternalEntries(parameter, progressNotifier, action);
    }

    @Transactional
    public int removeEntries(int parameterId, int count) {
        // Deletes at most count entries and returns how many went, so a caller can repeat until
        // fewer than count, or zero, come back.
        return dao.removeParamEntries(parameterId, count);
    }

    @Transactional
    public void removeEmptyParam(int pid) {
        log.debug("removing empty parameter: {}", pid);
        // The DAO deletes the parameter's category and level links before the parameter row.
        dao.removeEmptyParameter(pid);
    }

    /**
     * A non-static inner class, so it can use the outer externalStorageRepository. It holds which
     * level positions are external outputs, computed once from the parameter.
     */
    private class RemoveExternalValuesAction implements IAfterReadRowsAction {

        /**
         * Ids are sent to external storage in groups of this size.
         */
        private final int EXTERNAL_ID_BUFFER = 200;

        /**
         * array definition which parameter levels are EXTERNAL
         */
        private boolean[] outputExternalLevels;

        RemoveExternalValuesAction(ParameterDto parameterDto) {
            buildExternalLevelsArray(parameterDto);
        }

        @Override
        public void rowsRead(List<ParameterEntry> buffer) {
            // A fresh buffer is made for each read batch, and ids left below the group size are
            // flushed after the loop, so nothing stays pending between batches.
            List<Integer> externalIdBuffer = new ArrayList<>(EXTERNAL_ID_BUFFER);
            for (ParameterEntry entry : buffer) {
                parseLevel(entry.getLevelValues(), externalIdBuffer);
            }

            if (!externalIdBuffer.isEmpty()) {
                externalStorageRepository.delete(externalIdBuffer);
            }
        }

        private void parseLevel(String[] levelValues, List<Integer> externalIdBuffer) {
            // Stops at the shorter of the entry's values and the level map, so extra positions on
            // either side are ignored.
            for (int i = 0; i < levelValues.length && i < outputExternalLevels.length; i++) {
                String levelValue = levelValues[i];
                if (outputExternalLevels[i]) {
                    externalIdBuffer.add(extractExternalValue(levelValue));
                    // Example: with 450 external ids in a batch, two deletes of 200 happen here
                    // and the last 50 are deleted at the end of rowsRead.
                    if (externalIdBuffer.size() == EXTERNAL_ID_BUFFER) {
                        externalStorageRepository.delete(externalIdBuffer);
                        externalIdBuffer.clear();
                    }
                }
            }
        }

        private Integer extractExternalValue(String externalId) {
            // Drops the first character before parsing; a null or non-numeric rest makes parseInt
            // throw NumberFormatException.
            externalId = StringUtils.substring(externalId, 1);
            return Integer.parseInt(externalId);
        }

        private void buildExternalLevelsArray(ParameterDto parameterDto) {
            int levelsCount = parameterDto.getLevelCount();
            outputExternalLevels = new boolean[levelsCount];
            for (int i = 0; i < outputExternalLevels.length; i++) {
                ParameterLevelDto levelDto = parameterDto.getLevel(i);
                // Only external output levels are marked; every other position stays false.
                if (levelDto instanceof OutputLevelDto && ((OutputLevelDto) levelDto).isExternal()) {
                    outputExternalLevels[i] = true;
                }
            }
        }
    }

}
