/*
 * Runs the parameter truncate job in phases over one shared ParamTruncateJobSetup. analyze builds
 * the setup and collects archive candidates per code group, archive hands them to the archiver,
 * and findToTruncate asks the remover for entries to delete and queues them. Each of the two
 * truncate methods advances one queue by a single step, working on the queue's current head, so
 * the caller is expected to call them repeatedly while the setup reports remaining work. Open work
 * sessions are read once, at analyze time, and excluded from archive selection.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.worksession.WorkSessionJPA;
import pl.dormezo.mpp.domain.mp.worksession.WorkSessionStatus;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.WorkSessionDao;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.ParameterGroup;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRule;
import pl.dormezo.mpp.mp.service.job.config.ParamTruncateRules;
import pl.dormezo.mpp.system.SystemFacade;

@Service
public class ParamTruncateService {

    private static final Logger log = LoggerFactory.getLogger(ParamTruncateService.class);

    /**
     * Used as the row limit per delete call, and also to detect completion: a call that removes
     * fewer rows than this means the parameter is finished.
     */
    private static final int DELETE_BATCH_SIZE = 300;

    @Autowired
    private ParamCacheManager paramCacheManager;
    @Autowired
    private WorkSessionDao workSessionDao;
    @Autowired
    private SystemFacade facade;
    @Autowired
    private ParamRemover remover;
    @Autowired
    private ParamArchiver archiver;

    // service methods --------------------------------------------------------------------------------------------------
    /**
     * Prepares setup instance, scans all ParameterDto data for eligible to be removed or archived
     */
    public ParamTruncateJobSetup analyze() {
        // One timestamp is taken for the whole run, so every group's age threshold is measured
        // from the same instant.
        Date sysdate = new Date();
        Set<Integer> open = getOpenSessionIds();
        ParamTruncateRules rules = facade.getParamTruncateConfiguration();
        ParamTruncateJobSetup setup = new ParamTruncateJobSetup(sysdate, open, rules);

        log.info("preparing to analyze with setup: \n{}", setup.getSetupReport());

        List<ParameterGroup> groups = getAllGroups();

        log.info("found {} code groups", groups.size());
        for (ParameterGroup group : groups) {
            checkParameterGroup(group, setup);
        }

        log.info("leave analyze - setup report: \n{}", setup.getAnylyzeReport());

        return setup;
    }

    public void archive(ParamTruncateJobSetup setup) {
        if (setup.hasToArchive()) {
            archiver.archive(setup);
        }
    }

    public void findToTruncate(ParamTruncateJobSetup setup) {
        // The delete list comes from the remover based on sysdate, not from the candidate or
        // archive lists built by analyze.
        List<ParameterDto> toRemove = remover.findToRemove(setup.getSysdate());
        log.info("found {} params to remove", toRemove.size());
        setup.toTruncate(toRemove);

        // Entries with external storage also go into a second queue, so one entry can be in both
        // queues.
        List<ParameterDto> toTruncateExt = filterToRemoveExt(toRemove);
        log.info("found {} params with external values to remove", toTruncateExt.size());
        setup.toTruncateExt(toTruncateExt);
    }

    private List<ParameterDto> filterToRemoveExt(List<ParameterDto> toRemove) {
        List<ParameterDto> list = new ArrayList<>();
        for (ParameterDto parameterDto : toRemove) {
            if (parameterDto.hasExternalStorage()) {
                list.add(parameterDto);
            }
        }

        return list;
    }

    public void truncateNextBatch(ParamTruncateJobSetup setup) {
        int batchSize = DELETE_BATCH_SIZE;
        // The queue must be non-empty, because a null head would fail on getId; callers should
        // check hasToTruncate first.
        ParameterDto p = setup.currentParamToTruncate();
        int pid = p.getId();

        int cnt = remover.removeEntries(pid, batchSize);
        log.debug("removed {} entries from pid={}", cnt, pid);
        // With a batch of 300, removing 300 rows keeps the entry current for another call, while
        // removing 120 finishes it. When the row count is an exact multiple, the next call removes
        // 0 rows and finishes it.
        if (cnt < batchSize) {
            setup.markCurrentParamTruncated();
            remover.removeEmptyParam(pid);
        }
    }

    public void truncateParametersExternalStorageValues(ParamTruncateJobSetup setup) {
        ParameterDto param = setup.currentParamToTruncateExt();

        // Does nothing on an empty queue. Each call makes one remover call per entry and then
        // marks that entry done, whatever the number of rows.
        if (param != null) {
            remover.removeExternalEntries(param, DELETE_BATCH_SIZE);
            setup.markCurrentParamExtTruncated();
        }
    }

    // helper methods ---------------------------------------------------------------------------------------------------
    private void checkParameterGroup(ParameterGroup group, ParamTruncateJobSetup setup) {
        String code = group.getCode();
        Date sysdate = setup.getSysdate();
        Set<Integer> openSessions = setup.getOpenSessions();
        ParamTruncateRule rule = setup.getRule(code);

        // Groups whose code has no rule are skipped entirely.
        if (rule == null) {
            log.trace("no rule found for: {}", code);
            return;
        }

        log.trace("checking {} with rule:  {}", code, rule);
        ParamTruncateHelper helper = new ParamTruncateHelper(group, sysdate, rule, openSessions);
        List<ParameterDto> candidates = helper.findParamsToArchive();
        if (!candidates.isEmpty()) {

            if (log.isTraceEnabled()) {
                log.trace("archiving group: {}", group);
                log.trace("{}", Printer.print(candidates, "params qualified to archive"));
            }

            // Every candidate is recorded for the analyze report, but candidates are queued for
            // archiving only when the rule asks for it.
            setup.toCandidate(candidates);

            if (rule.isArchive()) {
                setup.toArchive(candidates);
            }
        }
    }

    private List<ParameterGroup> getAllGroups() {
        List<ParameterGroup> groups = paramCacheManager.getCodeGroups();
        // Sorts the returned list in place by code, ignoring case, so groups are checked and
        // logged in a stable order.
        groups.sort((o1, o2) -> o1.getCode().compareToIgnoreCase(o2.getCode()));
        return groups;
    }

    private Set<Integer> getOpenSessionIds() {
        // Only sessions in OPEN status go into the set; their entries are kept out of the archive
        // candidates.
        List<WorkSessionJPA> open = workSessionDao.getWorkSessions(WorkSessionStatus.OPEN);
        Set<Integer> set = new HashSet<>();
        for (WorkSessionJPA ws : open) {
            set.add(ws.getId());
        }
        return set;
    }

    /**
     * Replaces the injected remover with the given instance.
     */
    public void setRemover(ParamRemover remover) {
        this.remover = remover;
    }

}
